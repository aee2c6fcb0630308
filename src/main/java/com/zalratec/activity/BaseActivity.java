/*
 * Base class for the app's activities. It adds theming, reflective view binding, cached toasts, a
 * loading dialog and an optional loading overlay view, screen orientation from the reading
 * settings, and analytics calls on resume, pause and custom events. A subclass's setContentView
 * runs setContentLayout, which applies the theme or creates the overlay, inflates the layout,
 * tints the status bar and then fills @AutoFind fields. Whether the overlay exists shapes later
 * behaviour: the loading dialog dims its background, and error messages get a true last flag, only
 * when it is absent. onDestroy dismisses the dialog, removes the overlay and cancels HTTP requests
 * tagged with this activity.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.Global;
import com.zalratec.control.ThemeManager;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.dialog.ShareDialog;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.ScreenUtils;
import com.zalratec.util.StatusBarUtil;
import com.zalratec.view.ThemeSupport.ThemeAware;
import com.utils.HttpClient;
import com.utils.TaskUtils;
import com.utils.log.Log.Logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;

public abstract class BaseActivity extends FragmentActivity {
    private final String logTag = BaseActivity.class.getSimpleName();
    
    /**
     * Keys are either a boxed resource id or a text string. An Integer key never equals a String
     * key, so the two kinds cannot collide, and each later call re-shows the same Toast object.
     */
    protected HashMap<Object, Toast> toastCache = new HashMap<Object, Toast>();
    protected LoadingDialog loadingDialog;
    /**
     * Set in onDestroy and never cleared, so subclasses and callbacks can check whether the
     * activity is gone.
     */
    protected boolean destroyed = false;

    /**
     * Created only for activities that are not ThemeAware (see setContentLayout). It stays null
     * otherwise, which turns the show and hide loading-view methods into no-ops.
     */
    private View loadingView = null;
    private Animation fadeInAnimation = null;
    private Animation fadeOutAnimation = null;
    private ShareDialog popupDialog;
    @Override
    protected void onResume() {
        super.onResume();
        QHStatAgent.onResume(this);
        // Under the night theme the overlay is made visible on every resume, and otherwise it is
        // hidden. Both calls do nothing when no overlay was created.
        if(ReadSetting.getInstance().isNightTheme()) {
             showLoadingView();
        } else {
            hideLoadingView();
        }
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        QHStatAgent.onPause(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
        
        // Cleanup exceptions are swallowed so onDestroy always completes. Request cancelling is
        // keyed by this activity.
        try {
            TaskUtils.removeLoadingView(this, loadingView);
            HttpClient.getInstance().cancelRequests(this);
        } catch (Exception e) {
        }
    }

    public void setContentLayout(int layoutResID, boolean withCustomStatusBar) {
        // ThemeAware activities get the current theme before super.setContentView, because a theme
        // set after inflation does not reach views already inflated. Any other activity gets the
        // loading overlay instead, so the two branches are exclusive.
        if (this instanceof ThemeAware){
            try {
                ThemeManager themeManager = ThemeManager.getInstance();
                ThemeManager.ThemeType themeType = themeManager.getCurrentTheme();
                if(((ThemeAware)this).shouldApplyTheme(themeType)) {
                    // 应用主题
                    this.setTheme(themeManager.getThemeResId(themeType));
                }
            } catch (Exception e) {
                Logger.error(logTag,e.getMessage());
            }
        } else {
            initLoadingView();
        }
        
        super.setContentView(layoutResID);
        if (withCustomStatusBar) {
			// KitKat (API 19) and above
			if (Global.getApiLevel() >= 19) {
				try {
					// Resolves main_color from the theme now in effect, which may have just been
					// set above. It passes the resource id, not a color value, to the status bar
					// helper; on failure the error is logged and the bar is left as is.
					TypedValue value = new TypedValue();
					this.getTheme().resolveAttribute(R.attr.main_color, value,
							true);
					StatusBarUtil.setStatusBarColor(this,value.resourceId);
				} catch (Exception e) {
					Logger.error(logTag, e.getMessage());
				}
			}
		}
        // Runs after inflation so that findViewById can reach the annotated views.
        autoFindViews();
    }

    @Override
    public void setContentView(int layoutResID) {
    	// Every plain setContentView call goes through the themed path with the status bar tint
    	// switched on.
    	setContentLayout(layoutResID, true);
    }
    
    public void autoFindViews() {
        // getDeclaredFields covers only the runtime class, so @AutoFind fields declared in an
        // intermediate superclass are not filled.
        Field[] fields = this.getClass().getDeclaredFields();
        for(Field f : fields) {
            if(f.isAnnotationPresent(AutoFind.class)) {
                int id = f.getAnnotation(AutoFind.class).viewId();
                // viewId defaults to -1, so an annotation without an id is skipped. A failed
                // assignment, such as a field whose type does not match the view, is logged and
                // the loop moves on to the next field.
                if(id > 0) {
                    f.setAccessible(true);
                    try {
                        f.set(this, this.findViewById(id));
                    } catch (Exception e) {
                        Logger.logException(logTag, e);
                    }
                }
            } 
        }
    }
    
    public void showToastById(int id) {
        Toast toast = toastCache.get(id);
        if(toast == null) {
            toast = Toast.makeText(this, id, Toast.LENGTH_SHORT);
            toastCache.put(id, toast);
        }
        toast.show();
    }
    
    public void showToastText(String text) {
        // Each distinct message string adds one cache entry that lives as long as the activity.
        Toast toast = toastCache.get(text);
        if(toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            toastCache.put(text, toast);
        }
        toast.show();
    }

    /**
     * Adds a centred, full-size TextView on top of the existing content instead of replacing it.
     * Each call adds another view.
     */
    protected void showEmptyHint(int resId) {
        TextView hint = new TextView(this);
        hint.setText(resId);
        hint.setGravity(Gravity.CENTER);
        addContentView(hint, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    protected void openActivityClass(Class<?> clz) {
        TaskUtils.startActivityClass(this, clz);
    }
    
    protected void openActivityIntent(Intent intent) {
        TaskUtils.startActivityIntent(this, intent);
    }
    
    public void reportEvent(String s) {
        QHStatAgent.onEvent(this, s);
    }
    
    public void reportEventWithValue(String s, String v, int count) {
        QHStatAgent.onEvent(this, s, v, count);
    }
    
    public void showLoading() {
        showLoadingWithMessage(null);
    }
    
    protected void showLoadingWithMessage(String hint) {
        // The dialog is built once, and its dim setting is fixed at that moment: dimmed only if no
        // overlay existed then.
        if(loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            if(loadingView == null) {
                loadingDialog.setDimBackground(true);
            }
        }
        // A null message, as passed by showLoading, is forwarded unchanged.
        loadingDialog.setMessage(hint);
        loadingDialog.show();
    }
    public void hideLoading() {
        if(loadingDialog != null) {
            // hide keeps the dialog for reuse; it is dismissed only in onDestroy.
            loadingDialog.hide();
        }
    }
    
    protected void showErrorView(String tip, View.OnClickListener listener) {
        // The last argument is true exactly when the activity has no loading overlay, the same
        // rule that decides dimming for the loading dialog.
        DialogHelper.showMessage(this, tip, listener, loadingView == null);
    }
    
    protected void showErrorViewById(int tipId, View.OnClickListener listener) {
        DialogHelper.showMessageRes(this, tipId, listener, loadingView == null);
    }
    
    public void setFullScreen(boolean fullscreen) {
        final Window window = getWindow();
        if(fullscreen == false) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    public void updateScreenOrientation() {
        ReadSetting s = ReadSetting.getInstance();
        // With sensor support, a locked setting picks sensor portrait or sensor landscape, and an
        // unlocked one follows the sensor freely. Without sensor support the lock flag is ignored
        // and fixed portrait or landscape follows the portrait flag.
        if (ScreenUtils.isSensorOrientationSupported()) {
            if (s.getIsLockRotaion()) {
                if (s.getIsPortrait()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else {
            if (s.getIsPortrait()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }
        
    private void initLoadingView() {
        this.loadingView = TaskUtils.createLoadingView((Context) this);
    }
    
    public void showLoadingView() {
        showLoadingViewWithAnim(false);
    }
    public void showLoadingViewWithAnim(boolean withAnim) {
        if(loadingView != null) {
            if(withAnim) {
                // The 300 ms fade is built on first use and reused afterwards. Visibility is set
                // just after, whether or not it animates.
                if(fadeInAnimation == null) {
                    fadeInAnimation = new AlphaAnimation(0, 1);
                    fadeInAnimation.setDuration(300);
                }
                loadingView.startAnimation(fadeInAnimation);
            }
            loadingView.setVisibility(View.VISIBLE);
        }
    }
    public void hideLoadingView() {
        hideLoadingViewWithAnim(false);
    }
    public void hideLoadingViewWithAnim(boolean withAnim) {
        if(loadingView != null) {
            if(withAnim) {
                if(fadeOutAnimation == null) {
                    fadeOutAnimation = new AlphaAnimation(1, 0);
                    fadeOutAnimation.setDuration(300);
                }
                loadingView.startAnimation(fadeOutAnimation);
            }
            // INVISIBLE rather than GONE, so the hidden overlay keeps its layout space.
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    public void showDefaultPopup() {
        showPopupDialog("", "");
    }

    public void showPopupDialog(String title, String content) {
        // One share dialog per activity, created lazily with this activity as owner. Later calls
        // only replace its title and content.
        if (popupDialog == null) {
            popupDialog = new ShareDialog(this);
            popupDialog.setOwnerActivity(this);
        }
        popupDialog.setShareContent(title, content);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the share dialog. Nothing is forwarded before the
        // dialog exists.
        if (popupDialog != null) {
            popupDialog.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * RUNTIME retention is needed because autoFindViews reads the annotation by reflection, and
     * the target limits it to fields.
     */
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME) 
    public @interface AutoFind {
        
        int viewId() default -1;
    }
}
