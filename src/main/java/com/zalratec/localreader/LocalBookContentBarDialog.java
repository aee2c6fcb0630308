/*
 * A full-screen, transparent, undimmed dialog over the reader activity that holds a top bar (back,
 * title, bookmark), a bottom bar (chapter navigation, chapter list, settings, day/night icon) and
 * a settings toolbar (font size, rotation, brightness, theme, colour mode). Most controls send
 * their clicks straight to the owning activity, so that activity must implement the click,
 * seek-bar and radio-group listener interfaces. show() reveals the top and bottom bars with
 * slide-in animations after a short delay. hide() slides the bars out, and the end of the top
 * bar's exit animation calls dismiss(), which closes the window 100 ms later. forceDismiss()
 * closes at once and releases the auto-refresh, speech and rotation helpers.
 */
package com.zalratec.localreader;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.activity.readview.AutoRefreshExtends;
import com.zalratec.activity.readview.RotaionExtends;
import com.zalratec.activity.readview.SpeakExtends;
import com.zalratec.setting.ReadSetting;
import com.zalratec.view.IRadioGroup;

public class LocalBookContentBarDialog extends Dialog {
    /**
     * The reader activity that receives most clicks and answers bookmark and book-name queries.
     */
    LocalBookReaderActivity mParent = null;
    View mBottomActionBar = null;
    View mTopActionBar = null;
    /**
     * The settings toolbar, which is made visible only through showSetting().
     */
    View mToolBar = null;

    /**
     * 底部栏动画
     */
    private Animation mFadeInAnimation;
    /**
     * Shared exit animation for both the bottom bar and the settings toolbar.
     */
    private Animation mFadeOutAnimation;
    /**
     * 顶部栏动画
     */
    private Animation mTopActionBarFadeInAnimation;
    /**
     * Exit animation for the top bar; its end is what dismisses the dialog.
     */
    private Animation mTopActionBarFadeOutAnimation;
    /**
     * 顶部栏书签
     */
    private ImageView mBookMarkView;
    /**
     * Helpers that are created in initView()/initToolbar() and released only by forceDismiss().
     */
    private AutoRefreshExtends mRefreshExtends;

    private SpeakExtends mSpeakExtends;
    private RotaionExtends mRotaionExtends;
    private TextView mSystemBrightnessView = null;

    public LocalBookContentBarDialog(LocalBookReaderActivity context) {
        super(context, R.style.CustomDialog);
        mParent = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or the window feature cannot be
        // applied.
        super.onCreate(savedInstanceState);
        //无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //载入视图
        setContentView(R.layout.localbook_dialog_content_bar);

        //加载动画
        initAnimation();
        //初始化视图
        initView();
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        // Matching the parent in both dimensions lets the bars sit at the screen's top and bottom
        // edges, while the transparent background keeps the page between them visible.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        //背景不变暗
        params.dimAmount = 0f;
        // Applies the changed attributes to the window, including the zero dim amount.
        onWindowAttributesChanged(params);
        win.setBackgroundDrawableResource(R.color.transparent);
    }

    @Override
    public void show() {
        super.show();
        // The top bar is hidden here and the other two in allGone(), so all three start out gone
        // before any slide-in begins.
        mTopActionBar.setVisibility(View.GONE);

        allGone();
        // After 200 ms on the calling thread's looper, the bookmark icon is refreshed from the
        // activity's current bookmark and the top and bottom bars slide in. The settings toolbar
        // stays hidden.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mBookMarkView.setImageResource((mParent.findCurrentBookmark() != null) ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
                mTopActionBar.startAnimation(mTopActionBarFadeInAnimation);
                mTopActionBar.setVisibility(View.VISIBLE);
                mBottomActionBar.setVisibility(View.VISIBLE);
                mBottomActionBar.startAnimation(mFadeInAnimation);
            }
        }, 200);
    }

    @Override
    public void hide() {
        // Each bar is set GONE before its exit animation starts. The visibility check keeps
        // already-hidden bars from replaying it. If the top bar is already gone, its exit
        // animation never runs, so this call does not dismiss the dialog.
        if (mBottomActionBar != null && mBottomActionBar.getVisibility() != View.GONE) {
            mBottomActionBar.setVisibility(View.GONE);
            mBottomActionBar.startAnimation(mFadeOutAnimation);
        }
        if (mToolBar != null && mToolBar.getVisibility() != View.GONE) {
            mToolBar.setVisibility(View.GONE);
            mToolBar.startAnimation(mFadeOutAnimation);
        }
        if (mTopActionBar != null && mTopActionBar.getVisibility() != View.GONE) {
            mTopActionBar.setVisibility(View.GONE);
            mTopActionBar.startAnimation(mTopActionBarFadeOutAnimation);
        }
    }

    private void initView() {
        //底部
        mBottomActionBar = findViewById(R.id.layout_bottom_actionbar);
        //上一章
        mBottomActionBar.findViewById(R.id.button_pre_chapter)
                .setOnClickListener(mParent);
        //下一章
        mBottomActionBar.findViewById(R.id.button_next_chapter)
                .setOnClickListener(mParent);
        //目录
        mBottomActionBar.findViewById(R.id.button_chapter_list)
                .setOnClickListener(mParent);
        //设置
        mBottomActionBar.findViewById(R.id.button_setting)
                .setOnClickListener(mParent);
        ImageView floatNightIcon = (ImageView) mBottomActionBar.findViewById(R.id.float_mode_icon);
        floatNightIcon.setOnClickListener(mParent);
        floatNightIcon.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable.content_float_mode_icon_night : R.drawable.content_float_mode_icon_day);

        // Consuming every touch stops taps on the bar from reaching the full-screen dialog_bars
        // view behind it, whose click hides the dialog.
        mBottomActionBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true; // 防止穿透点击
            }
        });

        //top btn_bookmark
        mTopActionBar = findViewById(R.id.layout_top_actionbar);
        //书签
        mBookMarkView = (ImageView) findViewById(R.id.btn_bookmark);
        //返回
        mTopActionBar.findViewById(R.id.btn_back_actionbar)
                .setOnClickListener(mParent);
        ((TextView) mTopActionBar.findViewById(R.id.text_title_on_actionbar)).setText(mParent.getBookName());
        //书签
        mBookMarkView.setOnClickListener(mParent);
        mTopActionBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true; // 防止穿透点击
            }
        });
        mRefreshExtends = new AutoRefreshExtends();
        mRefreshExtends.init(findViewById(R.id.btn_auto_refresh), mParent);
        mSpeakExtends = new SpeakExtends();
        mSpeakExtends.init(findViewById(R.id.btn_auto_speak), mParent);

        // A tap on the empty area around the bars hides them, which in turn dismisses the dialog
        // once the top bar's exit animation ends.
        findViewById(R.id.dialog_bars).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    hide();
                }
            }

        });
        initToolbar();
    }

    public void setBookMarkStatus(boolean hasBookMark) {
        // Lets the activity set the icon directly after it adds or removes a bookmark.
        mBookMarkView.setImageResource((hasBookMark) ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
    }

    /**
     * 加载动画
     */
    private void initAnimation() {
        //顶部栏平移动画
        mTopActionBarFadeInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                , Animation.RELATIVE_TO_SELF, -1.1f, Animation.RELATIVE_TO_SELF, 0.0f);
        // The top bar starts 1.1 of its own height above its resting place, so it begins fully
        // off-screen, and slides down over 300 ms.
        mTopActionBarFadeInAnimation.setDuration(300);
        //顶部栏平移退出动画，结束后关闭对话框
        mTopActionBarFadeOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                , Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        // On exit the top bar moves up exactly one of its own heights.
        mTopActionBarFadeOutAnimation.setDuration(300);

        mTopActionBarFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // This goes through the overridden dismiss(), so the window actually closes 100 ms
                // after the animation ends.
                dismiss();
            }
        });
        // The bottom bar, and later the toolbar, slide up from one of their own heights below
        // their resting places.
        mFadeInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                , Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mFadeInAnimation.setDuration(300);
        mFadeOutAnimation = AnimationUtils.loadAnimation(mParent, R.anim.fade_out);
    }

    public void forceDismiss() {
        // Calls the base dismiss directly to skip the 100 ms delay. The helpers are null-checked
        // because they exist only once onCreate has run.
        super.dismiss();
        if (mRotaionExtends != null) {
            mRotaionExtends.release();
        }
        if (mRefreshExtends != null) {
            mRefreshExtends.release();
        }
        if (mSpeakExtends != null) {
            mSpeakExtends.release();
        }
    }

    @Override
    public void dismiss() {
        // Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalBookContentBarDialog.super.dismiss();
            }
        }, 100);
    }

    private void initToolbar() {
        mToolBar = findViewById(R.id.toolbar_content);
        mToolBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true; // 防止穿透点击
            }
        });
        findViewById(R.id.button_inc_font).setOnClickListener(mParent);
        findViewById(R.id.button_dec_font).setOnClickListener(mParent);
        findViewById(R.id.button_read_setting).setOnClickListener(mParent);
        mRotaionExtends = new RotaionExtends();
        mRotaionExtends.init(findViewById(R.id.button_rotaion), mParent);
        SeekBar seekBar = ((SeekBar) findViewById(R.id.seek_bar_brightness));
        seekBar.setOnClickListener(mParent);
        seekBar.setOnSeekBarChangeListener(mParent);
        // The seek bar's range is fixed at 0 to 242; its position comes from the stored
        // brightness.
        seekBar.setMax(242);
        seekBar.setProgress(ReadSetting.getInstance().getBrightness());
        mSystemBrightnessView = (TextView) findViewById(R.id.button_system_brightness);
        mSystemBrightnessView.setOnClickListener(mParent);
        mSystemBrightnessView.setSelected(ReadSetting.getInstance().isUseSystemBrightness());
        Button nightThemeView = (Button) findViewById(R.id.read_mode_theme);
        nightThemeView.setOnClickListener(mParent);
        if (ReadSetting.getInstance().isNightTheme()) {
            nightThemeView.setText(mParent.getString(R.string.day_mode));
            nightThemeView.setSelected(true);
        } else {
            nightThemeView.setText(mParent.getString(R.string.night_mode));
            nightThemeView.setSelected(false);
        }
        int data = ReadSetting.getInstance().getBrightness();
        // The stored brightness is applied a second time only when it is non-negative.
        if (data >= 0) seekBar.setProgress(data);
        IRadioGroup radioGroup = (IRadioGroup) findViewById(R.id.read_mode_radio_group);
        // Pre-selects the radio button whose id matches the stored colour mode before the listener
        // is attached, so this initial check is not reported to the activity.
        radioGroup.check(ReadSetting.getInstance().getColorMode().id);
        radioGroup.setOnCheckedChangeListener(mParent);
        radioGroup.setSameCheckedEnable(true);
    }

    private void allGone() {
        // Leaves the top bar alone, so the title, back and bookmark controls stay visible while
        // the lower panels are swapped.
        mBottomActionBar.setVisibility(View.GONE);
        mToolBar.setVisibility(View.GONE);
    }

    public void showSetting() {
        // Only while the dialog is showing, the bottom bar is swapped for the settings toolbar,
        // which reuses the bottom bar's slide-in animation.
        if (isShowing()) {
            allGone();
            mToolBar.setVisibility(View.VISIBLE);
            mToolBar.startAnimation(mFadeInAnimation);
        }
    }

    public void showSettingMore() {
        // Clears both lower panels and leaves just the top bar on screen.
        if (isShowing()) {
            allGone();
        }
    }

    public void refreshBookmarkStatus() {
        // Same query as the delayed step in show(), for callers that change bookmarks while the
        // bars are open.
        mBookMarkView.setImageResource((mParent.findCurrentBookmark() != null) ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (mParent != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The back key goes to the activity, whose return value decides whether the key is
                // consumed. Other keys fall back to the dialog's default handling.
                return mParent.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
