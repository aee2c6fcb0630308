/*
 * Base reading screen that owns one page view, rebuilds it for the chosen page style and swaps it
 * for auto-scroll or auto-speak views on request. applySettings runs on creation, on a new intent
 * and on a theme change: it forces a page view rebuild, applies orientation and shows the
 * first-run guide. switchPageView is the single path that picks, wires and attaches a page view,
 * and the auto modes rely on its non-forced call leaving an active auto view in place. Lifecycle
 * callbacks pause and resume auto scrolling, hold the screen awake through a timer and keep the
 * drawer at the usable screen height. Subclasses supply chapter loading, configuration handling
 * and page-count display through the abstract hooks.
 */
package com.zalratec.activity.readview;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.activity.BaseActivity;
import com.zalratec.control.ThemeManager;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.PageLayouter;
import com.zalratec.util.ScreenUtils;
import com.zalratec.view.AutoRefreshDialog;
import com.zalratec.view.AutoSpeakDialog;
import com.zalratec.view.PageControl;
import com.zalratec.view.PageView;
import com.zalratec.view.ReaderPageView;
import com.zalratec.view.ReadPageView;
import com.zalratec.view.ReadPageView2;
import com.zalratec.view.ThemeSupport;
import com.zalratec.view.VerticalReadView;
import com.zalratec.view.WebReadView;
import com.utils.log.Log.LogUtils;
import com.utils.ScreenTimer;
import com.utils.TaskUtils;

public abstract class BaseReadViewActivity extends BaseActivity implements ThemeSupport.ThemeAware,
		AutoRefreshDialog.AutoRefreshListener, AutoSpeakDialog.AutoSpeakListener, PageControl.MenuRequestListener, PageControl.PageController {
	protected static final String TAG = BaseReadViewActivity.class.getSimpleName();

	/**
	 * Callback installed on every page view by switchPageView; it gets the page count and the
	 * zero-or-greater current index after a page turn.
	 */
	public static interface PageChangeListener {
		public void onPageChanged(final int totalPagesCount, final int currentPageIndex);
	}

	public static enum ReadAction {
		GO_TO_CHAPTER_LIST, GO_TO_ANOTHER_SOURCE, FIRST_LOAD, GO_TO_LAST_CHAPTER, GO_TO_NEXT_CHAPTER, GO_TO_LAST_PAGE, GO_TO_NEXT_PAGE, GO_TO_BOOKMARK
	}

	protected ViewGroup rootView;
    protected PageControl pageView;
    protected FrameLayout pageContainer;

	/**
	 * Holds a ReadAction value for subclasses; this class never reads or writes it.
	 */
	protected ReadAction action;
	protected int savedPosition;
	/**
	 * Must be set before onResume and onConfigurationChanged run, because both call updateSize on
	 * it without a null check.
	 */
	protected PageLayouter screenHelper;
	protected DisplayMetrics displayMetrics;
	private AutoRefreshDialog autoRefreshDialog = null;
	private AutoSpeakDialog autoSpeakDialog = null;
    protected DrawerLayout drawerLayout;
    private ImageView clickGuideView = null;
    protected boolean guideShowing = false;
	private ScreenTimer sleepTimer;

	/**
	 * Called from onThemeChanged only when canLoadChapter returns true.
	 */
	abstract protected void reloadChapter();
	
	abstract public void refreshView();
	
	abstract protected boolean canLoadChapter();

    /**
     * Called at the end of onConfigurationChanged, after the display metrics and screenHelper have
     * been refreshed, so implementations see the new size.
     */
    abstract protected void applyConfiguration(Configuration newConfig);

    /**
     * Runs first in applySettings, before any page view is built or attached.
     */
    abstract protected void initLoadingView();

    /**
     * Receives the page change from the listener that switchPageView installs, right after the
     * sleep timer is reset.
     */
    abstract protected void refreshPages(final int totalPagesCount, final int currentPageIndex);

    /**
     * Hook that runs after the click guide is removed, whether by a tap or by the back key; the
     * default does nothing.
     */
    protected void onGuideDismissed() {

    }

    /**
     * Shared by onCreate, onNewIntent and onThemeChanged. pageContainer must already be non-null
     * here, since switchPageView adds the view to it. The dialogs are dismissed and dropped so the
     * next menu request builds them again with the current settings.
     */
    private void applySettings(){
		displayMetrics = this.getResources().getDisplayMetrics();

        initLoadingView();

		this.switchPageView(true, getPageStyle());

        // An unlocked rotation follows the sensor; a locked one restores the orientation stored in
        // settings.
        if(!ReadSetting.getInstance().getIsLockRotaion()){
            TaskUtils.applyAutoRotation(this);
        }else{
            TaskUtils.applyOrientation(this, ReadSetting.getInstance().getOrientation());
        }

        showClickGuide();

		if (autoRefreshDialog != null) {
			autoRefreshDialog.dismiss();
		}
		autoRefreshDialog = null;
		if (autoSpeakDialog != null) {
			autoSpeakDialog.dismiss();
		}
		autoSpeakDialog = null;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before applySettings, because every page change calls resetSleepTimer, which
		// uses this timer without a null check.
		sleepTimer = new ScreenTimer(this.getApplicationContext(), this.getClass().getName());

		applySettings();

		// With notifyForDescendants false, only a change to the auto-rotate setting itself
		// triggers rotationObserver. onDestroy unregisters it.
		getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false,
				rotationObserver);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The speaking view's notification is hidden while the screen is visible and shown again
		// from onStop.
		if (this.pageView instanceof ReadPageView2) {
			((ReadPageView2) pageView).hideNotification();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.pageView != null && this.pageView instanceof ReadPageView2) {
			((ReadPageView2) this.pageView).showNotification();
		}
	}

	/**
	 * The non-forced switch keeps an active auto view, so resuming doesn't cancel auto scroll or
	 * auto speak. Auto scroll restarts only when its settings dialog isn't open; onPause stopped
	 * it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		resetSleepTimer();
		applyFullScreenSetting();

		displayMetrics = this.getResources().getDisplayMetrics();
		screenHelper.updateSize(this);
		this.switchPageView(false, getPageStyle());

		updateScreenOrientation();

		if (this.pageView != null) {
            if(pageView instanceof ReadPageView){
                if(autoRefreshDialog == null || !autoRefreshDialog.isShowing()) {
                    this.onDialogStop();
                }
            }
            this.pageView.relayout();
		}


        // Sizes the drawer to the usable screen height. When it has no layout params yet, new ones
        // are made with full width. onThemeChanged and onConfigurationChanged repeat this block.
        if(drawerLayout != null) {
            ViewGroup.LayoutParams lp = drawerLayout.getLayoutParams();
            Point point = ScreenUtils.getUsableSize(this);
            if (lp != null) {
                lp.height = point.y;
            } else {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, point.y);
            }
            drawerLayout.setLayoutParams(lp);
        }

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        applySettings();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the wake hold taken by resetSleepTimer; onResume takes it again.
		sleepTimer.release();
		if (this.pageView != null && this.pageView instanceof ReadPageView) {
			this.onDialogShow();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.pageView != null) {
			pageView.unregisterBatteryReceiver();
		}
		if (autoRefreshDialog != null) {
			autoRefreshDialog.dismiss();
		}
		if (autoSpeakDialog != null) {
			autoSpeakDialog.dismiss();
		}
		if (rotationObserver != null) {
			getContentResolver().unregisterContentObserver(rotationObserver);
		}
        // Only drops the reference; the dialog is not dismissed here.
        if(loadingDialog != null){
            loadingDialog = null;
        }
	}

	@Override
	public boolean shouldApplyTheme(ThemeManager.ThemeType themeType) {
		return true;
	}

	/**
	 * Rebuilds the page view through applySettings so it picks up the new theme, then reloads the
	 * chapter when the subclass allows it. Always returns true.
	 */
	public boolean onThemeChanged(ThemeManager.ThemeType themeType) {
		applySettings();

		if (canLoadChapter()) {
			reloadChapter();
		}
		autoRefreshDialog = null;
		autoSpeakDialog = null;

        if(drawerLayout != null) {
            ViewGroup.LayoutParams lp = drawerLayout.getLayoutParams();
            Point point = ScreenUtils.getUsableSize(this);
            if (lp != null) {
                lp.height = point.y;
            } else {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, point.y);
            }
            drawerLayout.setLayoutParams(lp);
        }

        if(loadingDialog != null){
            loadingDialog.updateBackground();
        }

		return true;
	}

    protected ReadSetting.AnimationType getPageStyle(){
        return ReadSetting.getInstance().getAnimationType();
    }

	/**
	 * On the first call, builds the view for the given style. After that, a forced call or one
	 * made outside auto mode replaces the view only when it isn't already an instance of the
	 * style's class; most replacements pass the old view to the new constructor. A non-forced call
	 * during auto mode keeps the current view, which is how startAutoRefresh and startAutoSpeak
	 * install their views. Every path then re-wires the listeners and re-attaches the view.
	 */
	protected void switchPageView(boolean force, ReadSetting.AnimationType style) {
		if (this.pageView == null) {
			switch (style) {
			case Shangxia:
				pageView = new VerticalReadView(this);
				break;
			case WebView:
				pageView = new WebReadView(this);
				break;
			case None:
				pageView = new ReaderPageView(this);
				break;
			default:
				pageView = new PageView(this);
				break;
			}
		} else {
			if (force || !isAutoModeActive()) {
				switch (style) {
				case Shangxia:
					if (!(pageView instanceof VerticalReadView)) {
						pageView = new VerticalReadView(this, pageView);
					}
					break;
				case WebView:
					if (!(pageView instanceof WebReadView)) {
                        // Only this branch builds the new view without the old one, so the old
                        // view's battery receiver is unregistered here first.
                        pageView.unregisterBatteryReceiver();
						pageView = new WebReadView(this);
					}
					break;
				case None:
					if (!(pageView instanceof ReaderPageView)) {
						pageView = new ReaderPageView(this, pageView);
					}
					break;
				default:
					if (!(pageView instanceof PageView)) {
						pageView = new PageView(this, pageView);
					}
					break;
				}
			}
		}
		pageView.setMenuRequestListener(this);
		pageView.setOnPageChangedListener(new PageChangeListener() {
			@Override
			public void onPageChanged(final int totalPagesCount,
									  final int currentPageIndex) {
				BaseReadViewActivity.this.resetSleepTimer();
				BaseReadViewActivity.this.refreshPages(totalPagesCount, currentPageIndex);
			}
		});
		pageView.setPageController(this);
		// Clears the view's current parent, which must be a ViewGroup, so addView below does not
		// fail on a view that already has a parent.
		if (((View) pageView).getParent() != null) {
			((ViewGroup) ((View) pageView).getParent()).removeAllViews();
		}
		this.pageContainer.removeAllViews();
		this.pageContainer.addView((View) pageView);
		pageView.refresh();
	}

	protected void stopAutoMode() {
		if (this.pageView != null) {
			if (pageView instanceof ReadPageView) {
				onExitClicked();
			} else if (pageView instanceof ReadPageView2) {
				onExit();
			}
		}
	}

	/**
	 * Auto mode means the current view is the auto-scroll view (ReadPageView) or the auto-speak
	 * view (ReadPageView2).
	 */
	protected boolean isAutoModeActive() {
		return this.pageView != null
				&& (this.pageView instanceof ReadPageView || this.pageView instanceof ReadPageView2);
	}

	@Override
	public void onPause2() {
		if (this.pageView != null && this.pageView instanceof ReadPageView2) {
			((ReadPageView2) pageView).onVoiceSettingsChanged();
		}
	}

	@Override
	public void onShow() {
		if (this.pageView != null && this.pageView instanceof ReadPageView2) {
			((ReadPageView2) pageView).pauseSpeech();
		}
	}

	/**
	 * Runs only when a chapter is loaded and speech isn't already active. The speaking view wraps
	 * the current one, and the non-forced switch keeps it because auto mode is now active.
	 */
	public void startAutoSpeak() {
		if (this.pageView != null && !(pageView instanceof ReadPageView2) && this.pageView.getCurChapter() != null) {
			reportEvent("yuedu020");
			this.pageView = new ReadPageView2(this, this.pageView);
			this.switchPageView(false, getPageStyle());
			showToast(R.string.enter_auto_speek);
		}
	}

	@Override
	public void onExit() {
		if (this.pageView != null && this.pageView instanceof ReadPageView2) {
			reportEvent("yuedu024");
			// Forcing bypasses the auto-mode guard in switchPageView, so the view for the
			// configured style replaces the speaking view.
			this.switchPageView(true, getPageStyle());
			if (autoSpeakDialog != null && autoSpeakDialog.isShowing()) {
				autoSpeakDialog.dismiss();
			}
			showToast(R.string.exit_auto_speek);
		}
	}

	@Override
	public void onDialogStop() {
		if (this.pageView != null && this.pageView instanceof ReadPageView) {
			((ReadPageView) pageView).startScroll();
		}
	}

	@Override
	public void onDialogShow() {
		if (this.pageView != null && this.pageView instanceof ReadPageView) {
			((ReadPageView) pageView).stopScroll();
		}
	}

	/**
	 * Follows the same pattern as startAutoSpeak, without the loaded-chapter check. It also runs
	 * while auto speak is active, and then the auto-scroll view wraps the speaking view.
	 */
	public void startAutoRefresh() {
		if (this.pageView != null && !(this.pageView instanceof ReadPageView)) {
			reportEvent("yuedu015");
			this.pageView = new ReadPageView(this, this.pageView);
			this.switchPageView(false, getPageStyle());
			showToast(R.string.enter_auto_refresh);
		}
	}

	@Override
	public void onExitClicked() {
		if (this.pageView != null && this.pageView instanceof ReadPageView) {
			reportEvent("yuedu018");
			// Forced for the same reason as in onExit.
			this.switchPageView(true, getPageStyle());
			if (autoRefreshDialog != null && autoRefreshDialog.isShowing()) {
				autoRefreshDialog.dismiss();
			}
			showToast(R.string.exit_auto_refresh);
		}
	}


    /**
     * A positive setting limits the wake hold to that many minutes; for example, 5 becomes 300000
     * ms. Zero or a negative value calls keepScreenOn with no argument.
     */
    protected void resetSleepTimer() {
        
        int sleepMinutes = ReadSetting.getInstance().getScreenOffTime();
		if ( sleepMinutes > 0) {
            sleepTimer.keepScreenOn(sleepMinutes * 60000L);
		} else {
            sleepTimer.keepScreenOn();
		}
	}
	
    /**
     * Font size levels range from 0 to 11. A step past either end returns before anything is saved
     * or reloaded. Otherwise the chapter is laid out again with the new size.
     */
    protected void adjustFontSize(boolean up) {
        int curSize = ReadSetting.getInstance().getReaderFontSizeLevel();
        if(up && curSize == 11){
            return;
        }
        if(!up && curSize == 0){
            return;
        }
        ReadSetting.getInstance().setReaderFontSizeLevel(up ? curSize + 1 : curSize - 1);
        pageView.reloadChapter();
    }

    /**
     * Line spacing levels range from 0 to 4 and are clamped the same way. A statistics event is
     * reported only when the level actually changes.
     */
    protected void adjustLineSpacing(boolean up) {
        int curSpaceSize = ReadSetting.getInstance().getLineSpaceLevel();
        if(up && curSpaceSize == 4){
            return;
        }
        if(!up && curSpaceSize == 0){
            return;
        }
        ReadSetting.getInstance().setLineSpaceLevel(up ? curSpaceSize+1 : curSpaceSize - 1);
        pageView.reloadChapter();

        if(up){
            QHStatAgent.onEvent(this, "shezhi016");
        }else{
            QHStatAgent.onEvent(this, "shezhi015");
        }
    }

    /**
     * Volume keys turn pages only when the setting allows it and no auto mode is running.
     */
    protected boolean canTurnPage() {
        return (pageView == null || !isAutoModeActive()) && ReadSetting.getInstance().isUseVolumeKeys();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtils.Logger.debug(TAG, "onKeyDown");
        // Back first closes the click guide. If no guide is shown, it leaves the active auto mode.
        // Only in plain reading does it finish the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(clickGuideView != null){
                rootView.removeView(clickGuideView);
                clickGuideView = null;
                guideShowing = false;
                onGuideDismissed();
            } else {
                if (isAutoModeActive()) {
                    if (this.pageView instanceof ReadPageView) {
                        onExitClicked();
                    } else if (this.pageView instanceof ReadPageView2) {
                        onExit();
                    }
                } else {
                    finish();
                }
            }
        }else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && canTurnPage()) {
            nextPage2();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && canTurnPage()) {
            prevPage();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

	/**
	 * Volume key-ups are consumed whenever the matching key-down turned a page, so they never
	 * reach super. When paging is off, VOLUME_UP falls through to the VOLUME_DOWN case, fails the
	 * same check and reaches the default branch.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        resetSleepTimer();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (canTurnPage()) {
                    return true;
                }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (canTurnPage()) {
                    return true;
                }
            default:
                return super.onKeyUp(keyCode, event);
        }
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		LogUtils.Logger.debug(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		if(drawerLayout != null) {
            ViewGroup.LayoutParams lp = drawerLayout.getLayoutParams();
            Point point = ScreenUtils.getUsableSize(this);
            if (lp != null) {
                lp.height = point.y;
            } else {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, point.y);
            }
            drawerLayout.setLayoutParams(lp);
        }
		displayMetrics = this.getResources().getDisplayMetrics();
		screenHelper.updateSize(this);
		applyConfiguration(newConfig);

		// Scrolling and web views only need a relayout. Both auto modes are stopped instead, by a
		// forced switch back to the style's view. The paged views get no extra handling here
		// beyond applyConfiguration.
		if (this.pageView instanceof VerticalReadView
				|| this.pageView instanceof WebReadView) {
			this.pageView.relayout();
		} else if (this.pageView instanceof ReadPageView) {
			this.onExitClicked();
		} else if (this.pageView instanceof ReadPageView2) {
			this.onExit();
		}

        // With auto-rotate on, the orientation the device has now is saved as the reader's
        // preference.
        if(ScreenUtils.isAutoRotateOn()) {
            ReadSetting.getInstance().setIsPortrait(ScreenUtils.isPortrait());
        }
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The low-profile UI flag is set again each time the window regains focus.
        if (hasFocus && drawerLayout != null && Build.VERSION.SDK_INT >= 11)
            drawerLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
    protected void applyFullScreenSetting() {
        boolean isReqExit = ReadSetting.getInstance().isFullScreen();
        setFullScreen(isReqExit);
    }

	/**
	 * Keeps one Toast per resource id in toastCache and reuses it on repeat calls, rather than
	 * making a new one each time.
	 */
	public void showToast(final int id) {
		Toast toast = this.toastCache.get(id);
		if (toast == null) {
			toast = Toast.makeText(this.getApplicationContext(), id,
					Toast.LENGTH_SHORT);
			this.toastCache.put(id, toast);
		}
		toast.show();
	}

	@Override
	public void showToastText(final String text) {
		// Same caching as showToast, but keyed by the message text.
		Toast toast = this.toastCache.get(text);
		if (toast == null) {
			toast = Toast.makeText(this.getApplicationContext(), text,
					Toast.LENGTH_SHORT);
			this.toastCache.put(text, toast);
		}
		toast.show();
	}

    /**
     * Shows the guide at most once: the setting is cleared as soon as the overlay is added. A
     * landscape start skips it and leaves the setting on for a later launch. rootView must be
     * non-null when the guide is shown.
     */
    private void showClickGuide(){
        if(ReadSetting.getInstance().isShowClickGuide()

                //横屏状态下不显示引导页
                && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {

            guideShowing = true;
            clickGuideView = new ImageView(this);
            clickGuideView.setImageResource(R.drawable.novel_click_guide);
            clickGuideView.setBackgroundColor(this.getResources().getColor(R.color.translucent));
            clickGuideView.setScaleType(ImageView.ScaleType.FIT_XY);
            clickGuideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootView.removeView(v);
                    clickGuideView = null;
                    guideShowing = false;
                    onGuideDismissed();
                }
            });
            rootView.addView(clickGuideView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            ReadSetting.getInstance().setShowClickGuide(false);
        }
    }

    public void onReaderShown(){

    }

    public void onReaderHidden(){

    }

    @Override
	public boolean onMenuRequest(PageControl.MenuRequestListener.MenuAction action) {
		switch (action) {
		case AUTO_REFRESH:
			if (autoRefreshDialog == null){
                autoRefreshDialog = new AutoRefreshDialog(this);
                autoRefreshDialog.setListener(this);
            }
			if (autoRefreshDialog.isShowing()) {
				autoRefreshDialog.dismiss();
			} else {
				autoRefreshDialog.show();
			}
			break;
		case AUTO_SPEEK:
			if (autoSpeakDialog == null){
                autoSpeakDialog = new AutoSpeakDialog(this);
                autoSpeakDialog.setListener(this);
            }
			if (autoSpeakDialog.isShowing()) {
				autoSpeakDialog.dismiss();
			} else {
				autoSpeakDialog.show();
			}
			break;
		case EXIT_AUTO_SPEEK:
			onExit();
			break;
		default:
			return false;
		}
		return true;
	}

    // Re-applies the screen orientation when the system auto-rotate setting changes
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        // The Handler is bound to the looper of the thread that builds the activity, so the
        // orientation update runs there.
        @Override
        public void onChange(boolean selfChange) {
            updateScreenOrientation();
        }
    };

    /**
     * Maps each known colour mode to its own statistics event. Any other mode keeps the default
     * event name.
     */
    protected void reportReadStyle() {
        ReadSetting.ColorMode readMode = ReadSetting.getInstance().getColorMode();
        String event = "shezhi007";
        if (readMode == ReadSetting.ColorMode.SAFE_EYE) {
            event = "shezhi004";
        } else if (readMode == ReadSetting.ColorMode.LIGHT) {
            event = "shezhi005";
        } else if(readMode == ReadSetting.ColorMode.SOFT) {
            event = "shezhi003";
        } else if(readMode == ReadSetting.ColorMode.CLEAN) {
            event = "shezhi006";
        } else if(readMode == ReadSetting.ColorMode.CUSTOM) {
            event = "shezhi013";
        }
        QHStatAgent.onEvent(this, event);
    }


}
