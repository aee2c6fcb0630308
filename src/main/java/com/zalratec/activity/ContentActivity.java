/*
 * Runs the reading screen for one book whose id arrives in the launching intent, drawing pages
 * from chapters that a ChapterController loads and reports back through the listener callbacks.
 * reloadBook replaces the controller and sets the shared action field; every navigation path also
 * sets action before asking the controller for a chapter, and onChapterContentLoaded reads it to
 * pick the landing page and goToPage reads it to pick the turn direction. Loaded content may be
 * purified, is split into pages by PageLayouter and handed to pageView, while load failures show
 * an ErrorView with a refresh button. Menu clicks, the seek bar and the radio group change
 * brightness, font, spacing, color mode and night theme, open the chapter list popup or
 * source-change panel, and start or resume book caching whose progress comes back through a lazily
 * registered DownloadReceiver. The user info comes from Global and is refreshed on every reload or
 * state restore.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.Global;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.activity.readview.EndPage;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.CacheController;
import com.zalratec.control.ChapterController;
import com.zalratec.control.DownloadReceiver;
import com.zalratec.control.MessageThread;
import com.zalratec.control.ThemeManager;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.setting.ReadSetting;
import com.zalratec.modal.Book;
import com.zalratec.modal.CacheBookJob;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.modal.UserInfo;
import com.zalratec.util.PageLayouter;
import com.zalratec.util.StringUtils;
import com.zalratec.view.ChangeSourceDialog;
import com.zalratec.view.IRadioGroup;
import com.zalratec.view.PageControl;
import com.zalratec.view.ReaderMenu;
import com.zalratec.widget.ErrorView;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;

/**
 * Acts as the click handler for menu and notice buttons, the brightness seek bar listener, the
 * chapter list popup's source-list callback, the ChapterController listener and the color-mode
 * radio group listener.
 */
public class ContentActivity extends BaseReadViewActivity implements View.OnClickListener,
		android.widget.SeekBar.OnSeekBarChangeListener,
		ChapterListPopupWindow.OnShowSourceList, ChapterController.ChapterSourceListener,
		IRadioGroup.OnCheckedChangeListener {

	private static final String TAG2 = ContentActivity.class.getName();

	/**
	 * Slides the source notice up from one full height below its final place, built in
	 * initAnimations; fadeOutAnimation2 plays when the notice is hidden.
	 */
	private Animation slideInAnimation;
	private Animation fadeOutAnimation2;
	private TextView chapterSourceView = null;
	private View chapterSourceLayout = null;
	/**
	 * URL last passed to showSourceNotice; the notice's OK button opens it with ACTION_VIEW.
	 */
	private String sourceUrl;
	private ChapterListPopupWindow chapterListPopup;
	private ChangeSourceDialog changeSourcePanel = null;
	private ReaderMenu readerMenu = null;
	/**
	 * True while the source notice is visible; the menu key then goes to the superclass, and a
	 * Menu tap hides the notice instead of showing the reader menu.
	 */
	private boolean chapterSourceShowing = false;
	/**
	 * Last checked color-mode radio id; it starts at 0, so the first checked id always counts as a
	 * change.
	 */
	private int readModeId;

	/**
	 * Captured from Global at construction and fetched again in reloadBook and
	 * onRestoreInstanceState, since the global object may be replaced.
	 */
	private UserInfo userInfo = Global.sUserInfo;

	private String bookId = null;

	/**
	 * Replaced on every reloadBook after the old one is closed; the popup, source panel and end
	 * page are bound to whichever controller is current when they are wired.
	 */
	private ChapterController chapterManager = null;

	/**
	 * Created and registered on the first progress update and unregistered in onDestroy only if it
	 * exists.
	 */
	private DownloadReceiver downloadReceiver = null;

	private ImageView sourceChangeIcon = null;

	private EndPage endPage = null;

    /**
     * Activity contexts start the screen through TaskUtils; any other context calls startActivity
     * directly.
     */
    public static void launch(Context context, String id) {
        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtra("id", id);
        if (context instanceof Activity){
            TaskUtils.launchActivity((Activity)context,intent);
        }else{
            context.startActivity(intent);
        }
    }

	@Override
	protected void initLoadingView() {
		// Inflates the layout before initDrawerAndViews looks up the drawer, content and page
		// views in it; the title is kept visible and auto-read mode is switched off for this
		// screen.
		setContentLayout(R.layout.activity_content, false);
		initDrawerAndViews();
		initAnimations();
		screenHelper = PageLayouter.getInstance(this);
		screenHelper.setTitleHidden(false);
		ReadSetting.getInstance().setAutoReadMode(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.Logger.debug(TAG2, "onCreate()");
        Intent intent = getIntent();
        // The id may be null if the launcher omitted the extra; it is recorded as the last read
        // book before loading starts.
        bookId = intent.getStringExtra("id");

		ReadSetting.getInstance().pushLastReadBookId(bookId);
        reloadBook();
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets a new book id here, and reloadBook then closes the controller
        // that served the previous book.
        bookId = intent.getStringExtra("id");

        ReadSetting.getInstance().pushLastReadBookId(bookId);
        reloadBook();
    }

	public void reloadBook(){
		// Order matters: loading is shown and action set to FIRST_LOAD before the controller opens
		// the book, so the first content callback lands on the page saved in the read record.
		showLoading();
		action = ReadAction.FIRST_LOAD;
		userInfo = Global.sUserInfo;
		userInfo.setCurReadBook(bookId);
		if (chapterManager != null) {
			chapterManager.close();
		}
		chapterManager = new ChapterController(this);
		chapterManager.setListener(this);
		chapterManager.openBook(bookId, null, false);
		// The popup's listeners point at the old controller, so it is dismissed and dropped;
		// ensureChapterListPopup rebuilds it against the new controller on next use.
		if (chapterListPopup != null) {
			chapterListPopup.dismiss();
		}
		chapterListPopup = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so onRestoreInstanceState can recover the book after the activity is recreated.
		outState.putString("id", bookId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.bookId = savedInstanceState.getString("id");
		if(null != this.bookId){
			// If the global user info is gone after recreation, a fresh one is made with this book
			// as current so the fields below have something to read.
			if(null == Global.sUserInfo){
				Global.sUserInfo = new UserInfo();
				Global.sUserInfo.setCurReadBook(this.bookId);
			}

			// Keeps the drawer from being swiped open unless it was already open when the state
			// was restored.
			if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			// A visible end page is rebound to the current controller, and reloaded from index 0
			// only if its drawer is open.
			if (endPage != null && endPage.getVisibility() == View.VISIBLE) {
				endPage.setOnChapterSourceChangedListener(chapterManager);
				if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					endPage.loadBook(0);
				}
			}
			userInfo = Global.sUserInfo;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The controller is closed first; popups are dismissed, the receiver unregistered only if
		// it was registered, and end page tasks cancelled.
		chapterManager.close();
		if (readerMenu != null) {
			readerMenu.dismissAll();
		}
		if (chapterListPopup != null) {
			chapterListPopup.dismiss();
		}
		if(downloadReceiver != null){
			unregisterReceiver(downloadReceiver);
		}
		if(endPage != null){
			endPage.cancelTasks();
		}
	}

	// *********************************************************************************
	// *********************** Init Views **********************************************
	private ErrorView titleBar = null;

	/**
	 * Builds the error view lazily from onChapterContentLoaded: refresh retries through
	 * reloadChapter2, back finishes the screen, and any touch on it opens the reader menu and is
	 * consumed.
	 */
	protected void applySettings() {
		titleBar = new ErrorView(this);
		titleBar.setBackButtonVisibility(true);
		titleBar.setRefreshButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadChapter2();
			}
		});

		titleBar.setBackButtonLisntener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showClickGuide();
				return true;
			}
		});
	}

	private void initChapterSourcePanel() {
		// A ViewStub can be inflated only once, which is why showSourceNotice calls this only
		// while chapterSourceLayout is null and later just toggles visibility.
		chapterSourceLayout = ((ViewStub)this.findViewById(R.id.stub_chapter_source)).inflate();
		chapterSourceLayout.findViewById(R.id.button_ok_copyright_dialog).setOnClickListener(this);
		chapterSourceLayout.findViewById(R.id.button_cancel_copyright_dialog).setOnClickListener(this);
		// Consumes every touch so taps on the notice do not reach the page view beneath it.
		chapterSourceLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		chapterSourceView = (TextView) chapterSourceLayout.findViewById(R.id.text_view_chapter_source);
	}

	private void initDrawerAndViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.layout_parent);
		// The drawer starts locked closed so it cannot be swiped open; the listener unlocks it
		// while open so it can be swiped shut, and relocks it on close. onReaderShown opens it
		// from code.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		});
		rootView = (ViewGroup)findViewById(R.id.layout_content);
		pageContainer = (FrameLayout)findViewById(R.id.view_reader);
		endPage = (EndPage)this.findViewById(R.id.end_page);

		readerMenu = new ReaderMenu(this);
		// Cleared so the source notice and change-source panel are rebuilt lazily against the
		// freshly inflated layout.
		chapterSourceLayout = null;
		changeSourcePanel = null;

		if (sourceChangeIcon == null) {
			sourceChangeIcon = new ImageView(this);
			sourceChangeIcon.setImageResource(R.drawable.content_source_change);
		}

		updatePopupHeight();
	}

	private void ensureChapterListPopup() {
		// Created on first use at full screen height and wired to the current controller; the
		// casts require ChapterController to implement both popup listener interfaces, otherwise a
		// ClassCastException is thrown here.
		if (chapterListPopup == null) {
			chapterListPopup = new ChapterListPopupWindow(this, rootView, ViewGroup.LayoutParams.MATCH_PARENT,
					displayMetrics.heightPixels, 1);
			chapterListPopup.setOnChapterChosenListener((ChapterListPopupWindow.OnChapterChosenListener) chapterManager);
			chapterListPopup.setOnChapterListChangeListener((ChapterListPopupWindow.OnChapterListChangeListener) chapterManager);
			chapterListPopup.setOnShowSourceList(this);
		}
	}

	private void updatePopupHeight(){
		// Called on setup and configuration change; only a popup that exists is resized, and only
		// one that is showing is relaid out and refreshed.
		if (chapterListPopup != null) {
			chapterListPopup.setHeight(displayMetrics.heightPixels);
			if(chapterListPopup.isShowing()){
				chapterListPopup.relayout(false);
				chapterListPopup.refresh(false);
			}
		}
	}

	private void initAnimations() {
		// Arguments are fromX 0, toX 0, fromY 1.0, toY 0.0 of the view's own size, so the view
		// moves straight up by one full height over 300 ms.
		slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		slideInAnimation.setDuration(300);
		fadeOutAnimation2 = AnimationUtils.loadAnimation(this, R.anim.fade_out);
	}

	// *********************************************************************************
	// ********************** Content Page UI operation ********************************
	@Override
	public void onClick(View v) {
		LogUtils.Logger.debug(TAG2, "onClick()");
		// Most branches set action before asking the controller for a chapter, so the later
		// content callback knows where to land; most also log an analytics event.
		switch (v.getId()) {
		case R.id.float_mode_icon:
			toggleNightMode();
			// The label is read after toggleNightMode has flipped the setting, so it reflects the
			// new theme state.
			QHStatAgent.onEvent(this, "shezhi012",
					ReadSetting.getInstance().isNightTheme() ? "todaymode" : "tonightmode", 0);
			break;
		case R.id.float_mode_icon_left:
			finish();
			break;
		case R.id.button_pre_chapter:
			action = ReadAction.GO_TO_LAST_CHAPTER;
			chapterManager.previousChapter();
			QHStatAgent.onEvent(this, "yuedu001");
			break;

		case R.id.button_next_chapter:
			action = ReadAction.GO_TO_NEXT_CHAPTER;
			chapterManager.nextChapter();
			QHStatAgent.onEvent(this, "yuedu002");
			break;

		case R.id.button_chapter_list:
			// The reader menu is hidden before the chapter list popup is shown over it.
			refreshView();
			action = ReadAction.GO_TO_CHAPTER_LIST;
			ensureChapterListPopup();
                chapterListPopup.show();
			QHStatAgent.onEvent(this, "yuedu003");
			break;

		case R.id.button_change_source:
			action = ReadAction.GO_TO_ANOTHER_SOURCE;
			// With -1, showToastById opens the source-change panel for the current chapter.
			showToastById(-1);
			QHStatAgent.onEvent(this, "yuedu004");
			break;

		case R.id.btn_download:
			startDownload(null);
			QHStatAgent.onEvent(this, "yuedu007");
			break;

		case R.id.button_setting:
			openSettingsMenu();
			QHStatAgent.onEvent(this, "yuedu008");
			break;

		case R.id.button_ok_copyright_dialog:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl)));
			break;
		case R.id.button_cancel_copyright_dialog:
			hideSourceNotice();
			break;

		case R.id.button_download_all:
		case R.id.button_download_after:
			// Both download buttons share one path; true means caching from the first chapter,
			// false from the current one.
			fetchLatestChapterListAndCache(v.getId() == R.id.button_download_all);
			break;
		case R.id.button_system_brightness:
			// Selected means system brightness is in use: deselecting reapplies the app's saved
			// level, selecting hands control back to the system.
			if (v.isSelected()) {
				v.setSelected(false);
				int i = ReadSetting.getInstance().getBrightness();
				ReadSetting.getInstance().setUseSystemBrightness(false);
				TaskUtils.setBrightness(this, i);
			} else {
				v.setSelected(true);
				ReadSetting.getInstance().setUseSystemBrightness(true);
				TaskUtils.useSystemBrightness(this);
			}
			QHStatAgent.onEvent(this, "shezhi002");
			break;
		case R.id.button_dec_font:
			adjustFontSize(false);
			QHStatAgent.onEvent(this, "shezhi008");
			break;

		case R.id.button_inc_font:
			adjustFontSize(true);
			QHStatAgent.onEvent(this, "shezhi009");
			break;

		case R.id.button_custom_bg:
			startActivity(new Intent(this, CustomReaderBgActivity.class));
			QHStatAgent.onEvent(this, "shezhi014");
			break;

		case R.id.button_dec_padding:
			adjustLineSpacing(false);
			break;

		case R.id.button_inc_padding:
			adjustLineSpacing(true);
			break;
		case R.id.button_read_setting:
			startActivity(new Intent(this, SettingActivity.class));
			QHStatAgent.onEvent(this, "shezhi011");
			refreshView();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(IRadioGroup group, int checkedId) {
		// change current read mode
		if (readModeId != checkedId) {
			// Maps the radio id to a color mode, with unknown ids falling back to SOFT. The id is
			// stored before mapping, so a rejected THEME choice still counts as the current check.
			readModeId = checkedId;
			ReadSetting.ColorMode readMode;
			switch (checkedId) {
			case R.id.read_mode_clean:
				readMode = ReadSetting.ColorMode.CLEAN;
				break;
			case R.id.read_mode_light:
				readMode = ReadSetting.ColorMode.LIGHT;
				break;
			case R.id.read_mode_theme:
				// THEME needs a saved custom background; without one a message offers the picker
				// (request code 111) and returns without changing the mode.
				if (ReadSetting.getInstance().getCustomBackground() != null) {
					readMode = ReadSetting.ColorMode.CUSTOM;
				} else {
					DialogHelper.showMessageRes(this, R.string.custom_read_bg_alert, new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							startActivityForResult(new Intent(ContentActivity.this, CustomReaderBgActivity.class), 111);
						}
					});
					return;
				}
				break;
			case R.id.read_mode_soft:
				readMode = ReadSetting.ColorMode.SOFT;
				break;
			case R.id.read_mode_safe_eye:
				readMode = ReadSetting.ColorMode.SAFE_EYE;
				break;
			default:
				readMode = ReadSetting.ColorMode.SOFT;
				break;
			}

			ReadSetting.ColorMode oldMode = ReadSetting.getInstance().getColorMode();
			// Applies when the mode differs, or whenever night theme is on; in night theme
			// toggleNightMode leaves it so the chosen mode shows, otherwise pages are redrawn with
			// menu focus briefly disabled.
			if (oldMode != readMode || ReadSetting.getInstance().isNightTheme()) {
				ReadSetting.getInstance().setColorMode(readMode);
				if (!ReadSetting.getInstance().isNightTheme()) // if not in night mode, redraw the pages;
				{
					readerMenu.disableFocusBriefly();
					pageView.refresh();
				} else {
					toggleNightMode();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from request 111, the custom background picker, switches to CUSTOM, then
		// redraws or leaves night theme exactly like onCheckedChanged.
		switch (resultCode) {
			case RESULT_OK:
				if (requestCode == 111){
					ReadSetting.getInstance().setColorMode(ReadSetting.ColorMode.CUSTOM);
					if (!ReadSetting.getInstance().isNightTheme()) // if not in night mode, redraw the pages;
					{
						readerMenu.disableFocusBriefly();
						pageView.refresh();
					} else {
						toggleNightMode();
					}
				}
				break;
			default:
				break;
		}

	}

	// **************************************************************************************************/
	// ************************************** Called by parent class ************************************/
	@Override
	public void prevPage() {
		LogUtils.Logger.info(TAG2, "prePage()");
		// When pageView has no previous page, the previous chapter is requested; GO_TO_LAST_PAGE
		// makes onChapterContentLoaded open it on its last page.
		action = ReadAction.GO_TO_LAST_PAGE;
		if (!pageView.prevPage()) {
			chapterManager.previousChapter();
		}
	}

	@Override
	public void nextPage2() {
		LogUtils.Logger.info(TAG2, "nextPage()");
		action = ReadAction.GO_TO_NEXT_PAGE;
		// The next chapter is asked for only when pageView has no next page; if that also returns
		// false, auto-read mode stops.
		if (!(pageView.nextPage() || chapterManager.nextChapter())) {
			stopAutoMode();
		}
	}

	public void goToPage(int offset) {
		// Direction comes from the last action: GO_TO_LAST_PAGE gives PRE_PAGE, GO_TO_NEXT_PAGE
		// gives NEXT_PAGE, and first loads, chapter jumps and source changes give JUMP_PAGE.
		PageControl.PageTurnDirection direction = PageControl.PageTurnDirection.JUMP_PAGE;
		if (action == ReadAction.GO_TO_LAST_PAGE) {
			direction = PageControl.PageTurnDirection.PRE_PAGE;
		} else if(action == ReadAction.GO_TO_NEXT_PAGE){
			direction = PageControl.PageTurnDirection.NEXT_PAGE;
		}
		pageView.goToPage(offset, direction);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtils.Logger.debug(TAG2, "onKeyDown");
		// Any key press restarts the sleep timer. The menu key opens the reader menu and is
		// consumed unless the source notice is showing; all other keys go to the superclass.
		resetSleepTimer();
		boolean intercept = true;
		if (keyCode == KeyEvent.KEYCODE_MENU && !chapterSourceShowing) {
			showClickGuide();
			reportEventWithValue("yuedu009", "frommenu", 1);
		} else {
			intercept = super.onKeyDown(keyCode, event);
		}
		return intercept;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	// *************************************************************************
	// ******************************* SeekBarChange ***************************
	/*
	 * (non-Javadoc)
	 * @see
	 * android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int,
	 * boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Focus is briefly disabled on every change, but brightness is applied, saved and the
		// system-brightness button cleared only for user drags, so programmatic progress updates
		// do not overwrite the setting.
		readerMenu.disableFocusBriefly();
		if (fromUser) {
			readerMenu.setSystemBrightness(false);
			TaskUtils.setBrightness(this, progress);
			ReadSetting.getInstance().setBrightness(progress);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.
	 * SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		QHStatAgent.onEvent(this, "shezhi001");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	// *************************************************************************************
	// ********************** Popup menu ***************************************************

	public void showClickGuide() {
		// Shows the reader menu; refreshView is the counterpart that hides it.
		if (readerMenu != null) {
			readerMenu.show();
		}
	}

	@Override
	public void refreshView() {
		if (readerMenu != null) {
			readerMenu.hide();
		}
	}

	private void openSettingsMenu() {
		if (readerMenu != null) {
			// Opens the menu's content toolbar, then reports the current reading style.
			readerMenu.showContentToolbar();
		}
		reportReadStyle();
	}

	/**
	 * display notice of the source that current chapter content loadedd from.
	 * @param orgUrl
	 */
	public void showSourceNotice(String orgUrl) {
		this.sourceUrl = orgUrl;
		// The first call inflates the stub and makes the layout visible; later calls only unhide
		// it. The slide-in plays and the text is updated on every call.
		if (chapterSourceLayout == null) {
			initChapterSourcePanel();
		} else if (chapterSourceLayout.getVisibility() == View.GONE) {
			chapterSourceLayout.setVisibility(View.VISIBLE);
		}
		chapterSourceLayout.startAnimation(slideInAnimation);
		chapterSourceView.setText(getString(R.string.content_source) + orgUrl);
		chapterSourceShowing = true;
	}

	private void hideSourceNotice() {
		// Does nothing if the notice was never inflated or is already gone; visibility is set to
		// GONE before the fade-out starts.
		if (chapterSourceLayout != null && chapterSourceLayout.getVisibility() != View.GONE) {
			chapterSourceLayout.setVisibility(View.GONE);
			chapterSourceLayout.startAnimation(fadeOutAnimation2);
			chapterSourceShowing = false;
		}
	}

	/**
	 * Fills caches with estimated byte sizes from the average chapter size, using integer
	 * division: total 1000 over 3 chapters gives 333, so caches[0] is 999 and, at chapter index 1,
	 * caches[1] is 333 * 2 = 666. Negative results clamp to 0, and an empty list leaves the
	 * caller's values untouched.
	 */
	private void computeCacheProgress(long[] caches) {
		if (userInfo.getChapterList() != null && userInfo.getChapterList().size() > 0) {
			long size = userInfo.getChapterList().getTotalChapterSize();
			int count = userInfo.getChapterList().size();
			long chapterSize = size / count;
			caches[0] = count * chapterSize;
			if (caches[0] < 0) {
				caches[0] = 0;
			}
			caches[1] = chapterSize * (count - chapterManager.getChapterIndex());
			if (caches[1] < 0) {
				caches[1] = 0;
			}
		}
	}

	public void startDownload(String msg) {
		// An existing cache job for this book is resumed, and its progress and status feed the
		// download bar when the callback runs; otherwise an estimate is built for the
		// prepare-download panel.
		if (CacheController.getInstance().hasJobForKey(bookId)) {
			CacheJob job = CacheController.getInstance().getJob(bookId);
			if (job != null) {
				CacheController.getInstance().cacheBook(this, (CacheBookJob) job,
						new CacheController.BooleanCallback() {
					@Override
					public void onResult(boolean success) {
						updateDownloadProgress(job.getProgress(), job.getStatus());
					}
				});
			}
		} else {
			long[] caches = new long[]{0, 0};
			computeCacheProgress(caches);
			Book.BookInfo bookInfo = null;
			DBReadRecord record = userInfo.getReadRecord();
			// For a book already on the shelf with a non-negative cached start, the estimate is
			// refined from book info, fetched unless the record is in local mode.
			if (BookshelfController.getInstance().isCachedBook(bookId) && record.getCachedStart() >= 0) {
				if (!userInfo.getReadRecord().isLocalMode()) {
					bookInfo = BookGetter.getInstance().loadBookInfoWithFallback(bookId, false);
				} else {
					bookInfo = userInfo.getBookInfo();
				}

				if (bookInfo != null) {
					// With valid global meta and the newest chapter list, only chapters between
					// the current one and the cached start remain; a reader already past the
					// cached start gets 0.
					if (Global.sUserInfo.isBookMetaValid() && Global.sUserInfo.getBookMeta().getIsGlobal()
							&& userInfo.isChapterListMatchNewest()) {
						if (chapterManager.getChapterIndex() > record.getCachedStart()) {
							caches[1] = 0;
						} else {
							long chapterSize = bookInfo.mChapterList.getTotalChapterSize() / bookInfo.mChapterList.size();
							caches[1] = chapterSize * (record.getCachedStart() - this.chapterManager.getChapterIndex());
						}
					} else {
						// Otherwise chapters the site has beyond the local list are added: 100
						// local chapters of 500000 total bytes average 5000, so site count 110,
						// index 40 and cached start 50 give delta 10 and (10 + 10) * 5000 =
						// 100000, with msg reporting 10 new chapters.
						int chapterCount = bookInfo.mChapterList.size();
						int totalChaterCount = bookInfo.mBookMeta.getSiteChn();
						int delta = 0;
						if (chapterManager.getChapterIndex() < record.getCachedStart()) {
							delta = record.getCachedStart() - this.chapterManager.getChapterIndex();
						}

						if (totalChaterCount > chapterCount) {
							caches[1] = (delta + totalChaterCount - chapterCount) * (bookInfo.mChapterList.getTotalChapterSize() / chapterCount);
							msg = "有" + (totalChaterCount - chapterCount) + "章更新";
						}
						// A zero estimate in this branch is raised to 1.
						if (caches[1] == 0) {
							caches[1] = 1;
						}
					}
				}
			}
			readerMenu.showPrepareDownload(caches, msg);
		}
	}

	private void updateDownloadProgress(int progress, CacheJob.Status status) {
		// The receiver is registered once and accepts broadcasts only for the current non-empty
		// book id; a successful finish reloads the book from scratch, a failure shows a toast.
		if(downloadReceiver == null){
			downloadReceiver = new DownloadReceiver() {
				@Override
				public boolean isBookIdAccepted(String id) {
					return !StringUtils.isEmpty(id) && id.equals(bookId);
				}

				@Override
				public void onProgress(String bID, int percent) {
					readerMenu.updateDownloadProgress(percent, CacheJob.Status.RUNNING);
				}

				@Override
				public void onFinish(String bID, boolean succeed, CacheJob.Status job) {
					readerMenu.hideDownloadingBar();
					if(succeed){
						readerMenu.updateDownloadProgress(100, CacheJob.Status.RUNNING);
						showToast(R.string.download_book_finished_then_in_local_mode);
						reloadBook();
					} else {
						showToast(R.string.download_book_failed);
					}
				}
			};
			registerReceiver(downloadReceiver, DownloadReceiver.getIntentFilter());
		}

		// Runs on every progress update, whether or not the receiver was just registered.
		readerMenu.showDownloading();
		readerMenu.updateDownloadProgress(progress, status);
	}

	private void showRecacheDialog(final Book.BookInfo bookInfo) {
		// Offers three choices: recache the whole book, recache from the current chapter, or
		// cancel with no action.
		WarningDialog recacheDialog = new WarningDialog(this);
		recacheDialog.setTitle(getString(R.string.alert_title));
		recacheDialog.setMessage(getString(R.string.need_to_recache));
		recacheDialog.setFinishButton(R.string.recache_all, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recacheBook(bookInfo, true);
			}
		});
		recacheDialog.setThirdButton(R.string.goforward, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recacheBook(bookInfo, false);
			}
		});
		recacheDialog.setSecondButton(getString(R.string.cancel), null);
		recacheDialog.show();
	}

	private void recacheBook(Book.BookInfo bookInfo, boolean isFetchAll) {
		// Stores the fetched chapter list, resets the record's cache status to 0, then starts
		// caching.
		BookGetter.getInstance().cacheChapterListIfNotEmpty(bookInfo.mBookMeta.getId(), bookInfo.mChapterList);
		userInfo.getReadRecord().updateCacheStatus(0);
		startCaching(isFetchAll);
	}

	private void fetchLatestChapterListAndCache(final boolean isFetchAll) {
		// Does nothing for an empty book id; a book not on the shelf is cached directly without
		// fetching a new list.
		if(!StringUtils.isEmpty(bookId)){
			if(BookshelfController.getInstance().isCachedBook(bookId)){
				Book.BookInfo bookInfo = null;
				if (!userInfo.getReadRecord().isLocalMode()) {
					bookInfo = BookGetter.getInstance().loadBookInfoWithFallback(bookId, false);
				} else {
					bookInfo = userInfo.getBookInfo();
				}

				// isOne is true when there is no usable local list or its last chapter id is
				// empty, and forces a full recache in the callback.
				final boolean isOne = bookInfo == null || bookInfo.isChapterListEmpty()
						|| StringUtils.isEmpty(bookInfo.mChapterList.getLastChapterURLId());

				BookGetter.ResultCallback<Book.BookInfo> resultCallback = new BookGetter.ResultCallback<Book.BookInfo>() {
					@Override
					public void onSuccess(Book.BookInfo targetBook, boolean fromMemory,
							int addToBookshelf) {
						hideLoading();
						if(targetBook == null || targetBook.mChapterList == null){
							showToastText("获取最新目录失败，请稍后重试");
							return;
						}
						// Asks the user only when the list came fresh from the network, is not
						// only the newest part, a partial download was requested and a local list
						// exists; otherwise recaches with the requested scope.
						if (!fromMemory && !targetBook.mChapterList.isOnlyNewest() && !isFetchAll && !isOne) {
							showRecacheDialog(targetBook);
						} else {
							if (isOne) {
								LogUtils.Logger.info(TAG2, "can't split chapter but is first!");
								recacheBook(targetBook, true);
							} else {
								LogUtils.Logger.info(TAG2, "split success");
								recacheBook(targetBook, isFetchAll);
							}
						}
					}
	
					@Override
					public void onError(int error) {
						hideLoading();
						showToastText("获取最新目录失败，请稍后重试");
					}
				};
	
				showLoading();
				showProgressMessage("正在获取最新目录");
				BookGetter.getInstance().asyncFetchChapterListForRecord(
						userInfo.getReadRecord(), userInfo.getBookInfo(), resultCallback);
			} else {
				startCaching(isFetchAll);
			}
		}
	}

	private void startCaching(boolean isUpdateAll) {
		// Starts at chapter 0 for a full update, else at the current chapter; the end comes from
		// the site chapter count, so missing book meta aborts with an error toast.
		int curRealIndex = isUpdateAll ? 0 : this.chapterManager.getChapterIndex();
		if (userInfo.getBookMeta() == null) {
			showToast(R.string.err_download_unkown);
			return;
		}
		CacheController.getInstance().startDownload(this,
				bookId, curRealIndex, userInfo.getBookMeta().getSiteChn(), 0, new CacheController.ProgressListener() {
					@Override
					public void onProgress(int percent, CacheJob.Status job) {
						updateDownloadProgress(percent, job);
					}
		});
	}

	/** show change source panel. */
	@Override
	public void showToastById(int msgRes) {
		// The dialog is reused, but its listener is reset on every call because reloadBook may
		// have replaced the controller since it was built.
		if (changeSourcePanel == null) {
			changeSourcePanel = new ChangeSourceDialog(this);
		}
		changeSourcePanel.setSourceListener(chapterManager);

		// Sources load only when a chapter list and current chapter meta exist, with an empty site
		// id when book meta is missing; the reader menu is hidden whenever the list exists.
		if (userInfo.getChapterList() != null) {
			Book.ChapterMeta cur = chapterManager.getCurrentChapterMeta();
			if (cur != null) {
				String siteId = userInfo.getBookMeta() != null ? userInfo.getBookMeta().getSiteBookId() : "";
				changeSourcePanel.loadSourcesFor(userInfo.mCurBookId, siteId, cur, msgRes);
			}
			refreshView();
		}
	}

	@Override
	public void showProgressMessage(String message) {
		// A no-op when no loading dialog exists.
		if (loadingDialog != null) {
			loadingDialog.setMessage(message);
		}
	}

	// ***************************************************************************
	// ******************************** Chapter loaded ***************************
	@Override
	public void onChapterMetaLoaded(Book.ChapterMeta chapter) {
		// Shows loading and clears the current chapter from the page view as soon as the next
		// chapter's meta arrives, before its content is loaded.
		showLoading();
		pageView.clearChapter();
	}

	@Override
	public void onChapterContentLoaded(Book.ChapterContent chapter, int errCode) {
		// A null chapter with codes 1, 2, 4 or 8 shows the error view with a matching message,
		// clears the page view and returns; other codes render an empty chapter with an empty
		// title instead.
		hideLoading();
		// chapter loaded
		if (chapter == null) {
			// 1: network error, 8: crypt error, 4: client error, 2: server error
			if(errCode == 1 || errCode == 4
					|| errCode == 2 || errCode == 8){
				if(titleBar == null){
					applySettings();
				}
				titleBar.show(0);
				// First loads and source changes keep the saved page in the record; other failed
				// moves reset it to page 0.
				if(action != ReadAction.FIRST_LOAD && action != ReadAction.GO_TO_ANOTHER_SOURCE){
					this.chapterManager.updatePage(0);
				}
				if(errCode == 1){
					titleBar.setText(getString(R.string.network_error_and_refresh));
				} else if(errCode == 8){
					titleBar.setText(getString(R.string.crypt_error));
				} else if(errCode == 4){
					titleBar.setText(getString(R.string.client_error));
				} else {
					titleBar.setText(getString(R.string.server_error));
				}
				pageView.setChapter(null, chapterManager.getChapterCount());
				return;
			} else {
				chapter = new Book.ChapterContent();
				chapter.mTitle = "";
			}
        }
		if (titleBar != null) {
			titleBar.hide();
		}
		// A site's page (type 0) becomes reading text by the site's rule, as in the wap reader.
		if (chapter.mType == 0) {
			// If purifying fails, the raw content is kept and stays type 0.
			qihoo.cn.purify.PurifyResult text = qihoo.cn.purify.PurifyFilter.getInstance().purify(chapter.mUrl, chapter.mContent);
			if (text.success) {
				chapter.mContent = text.text;
				chapter.mType = 1;
			}
		}
		PageLayouter.Chapter chapOut = this.screenHelper.parseChapter2(chapter,
				chapterManager.getChapterIndex());
		pageView.setChapter(chapOut, chapterManager.getChapterCount());
		// Landing page: the saved index for first load or source change, the last page after a
		// backward turn (12 pages gives 11), and page 0 for every other action.
		int pageIndex = 0;
		switch (action) {
			case FIRST_LOAD:
			case GO_TO_ANOTHER_SOURCE:
				pageIndex = userInfo.getReadRecord().getPageIdx();
				break;
			case GO_TO_LAST_PAGE:
				pageIndex = pageView.getTotalPageNum() - 1;
				break;
		}
		goToPage(pageIndex);
		MessageThread.getInstance().sendEvent(MessageThread.Event.TASK_FINISH, 1);
	}

	// ******************************************************************************
	// ************************ Book info loaded ************************************
	@Override
	public void onBookInfoLoaded(Book.BookInfo bookInfo, boolean addToBookshelf) {
		// The update point shows only in local mode when the site has more than 50 chapters beyond
		// the local list: 100 local and 151 on the site shows it, 150 does not.
		if(bookInfo != null && userInfo.getReadRecord().isLocalMode()){
			DBBookMeta bookMeta = userInfo.getBookMeta();
			if(bookMeta != null && !bookInfo.isChapterListEmpty() &&
					bookInfo.mChapterList.size() + 50 < bookMeta.getSiteChn()){
				readerMenu.setPointVisible(true);
			} else {
				readerMenu.setPointVisible(false);
			}
		} else {
			readerMenu.setPointVisible(false);
		}
	}

	private void reloadChapter2() {
		LogUtils.Logger.debug(TAG2, "reloadChapterRequest()");
		// Without a chapter list the whole book is reopened; otherwise only the current chapter is
		// reloaded.
		if (userInfo.getChapterList() == null) {
			chapterManager.openBook(bookId, null, false);
		} else {
			chapterManager.reloadCurrent(true);
		}
	}

	// ************************************************************************
	// ********************** night mode switcher *****************************
	private void toggleNightMode() {
		// Flips the night setting, hides the menu, then reapplies the current theme so the popup
		// is rebuilt too.
		ReadSetting.getInstance().setNightTheme(!ReadSetting.getInstance().isNightTheme());
		refreshView();
		onThemeChanged(ThemeManager.getInstance().getCurrentTheme());
	}

	public ChapterController getChapterManager() {
		return chapterManager;
	}

	@Override
	public boolean onThemeChanged(ThemeManager.ThemeType themeType) {
		// The popup is rebuilt rather than restyled: a showing one is recreated and shown again, a
		// hidden one is dropped for lazy rebuild. Always reports the change as handled.
		super.onThemeChanged(themeType);
		if(chapterListPopup != null){
			if(chapterListPopup.isShowing()){
				chapterListPopup.dismiss();
				chapterListPopup = null;
				ensureChapterListPopup();
				chapterListPopup.show();
			} else {
				chapterListPopup = null;
			}
		}
		return true;
	}

	@Override
	protected void applyConfiguration(Configuration cfg) {
		// Screen size may change with configuration, so the popup height follows displayMetrics.
		updatePopupHeight();
	}

	@Override
	public boolean onMenuRequest(PageControl.MenuRequestListener.MenuAction action) {
		// The superclass gets the first chance; Menu and CHANGE_SOURCE are handled here, and any
		// other action returns false.
		boolean handled = true;
		if(!super.onMenuRequest(action)){
			switch(action){
			case Menu:
				if(!chapterSourceShowing){
					showClickGuide();
					QHStatAgent.onEvent(this, "yuedu009", "fromtouch", 1);
				} else {
					hideSourceNotice();
				}
				break;
			case CHANGE_SOURCE:
				this.action = ReadAction.GO_TO_ANOTHER_SOURCE;
				showToastById(-1);
				QHStatAgent.onEvent(this, "yuedu014");
				break;
			default:
				handled = false;
				break;
			}
		}
		return handled;
	}

	@Override
	protected void reloadChapter() {
		// Shows the error view again only if one was already built.
		if(titleBar != null){
			titleBar.show(0);
		}
	}

	@Override
	protected boolean canLoadChapter() {
		// True only while the error view exists and is visible.
		return titleBar != null && titleBar.getVisibility() == View.VISIBLE;
	}

	@Override
	public void refreshPages(int chapIdx, int pageIdx) {
		// Page updates for any chapter other than the current one are ignored.
		if(chapterManager != null && chapIdx == chapterManager.getChapterIndex()){
			chapterManager.updatePage(pageIdx);
		}
	}

	@Override
	public void onReaderShown() {
		// The end page is rebound to the current controller before the drawer opens and the book
		// loads at index 0.
		this.endPage.setOnChapterSourceChangedListener(chapterManager);
		drawerLayout.openDrawer(Gravity.RIGHT);
		endPage.loadBook(0);
	}

	@Override
	public void onReaderHidden() {
		// Closing fires the drawer listener, which relocks it closed.
		drawerLayout.closeDrawers();
	}
}
