/*
 * Implements the reading panel as a full-window dialog. initContent inflates one layout that holds
 * a top action bar, a bottom action bar, a settings toolbar and two ViewStubs for download panels.
 * show slides both action bars in after a short delay. While the dialog is showing, reset, release
 * and onDetach replace whatever is visible with the settings toolbar, the download choices or the
 * download progress. Clicks, seek-bar changes and radio-group changes go to the owning activity.
 * The title and float-icon state are kept in fields, so calls made before the views exist take
 * effect once the views are built.
 */
package com.zalratec.activity.readview;

import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.WapContentActivity;
import com.zalratec.dialog.AnimatedDialog;
import com.zalratec.setting.ReadSetting;
import com.zalratec.modal.CacheJob;
import com.zalratec.view.IRadioGroup;

public class ReadViewMenu extends AnimatedDialog implements ReadViewPanel {
    WapContentActivity activity;

    /**
     * These view fields stay null until initContent runs, which is why most methods check them for
     * null.
     */
    private View topBar;
    private ImageView backButton;
    private TextView titleView;
    private ImageView floatModeIconMid;
    
    View bottomBar;
    View contentToolbar;
    View prepareDownloadView = null;
    View downloadingView = null;
    
    public ReadViewMenu(WapContentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Hides the bars at once, then 150 ms later slides the top bar down and the bottom bar up and
     * applies the stored title. A Handler created with no arguments binds to the calling thread's
     * Looper, so show must run on a thread that has one.
     */
    @Override
    public void show() {
        super.show();
        if (this.topBar != null) {
            this.topBar.setVisibility(View.GONE);
        }
        hideAllBars();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (topBar != null) {
                    topBar.setVisibility(View.VISIBLE);
                    topBar.startAnimation(topInAnimation);
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBar.startAnimation(bottomInAnimation);
                    titleView.setText(title);
                }
            }
        }, 150);
    }

    /**
     * Slides out every visible bar and panel, and always the top bar, but leaves the dialog itself
     * open.
     */
    @Override
    public void hide() {
        if (this.bottomBar != null && this.bottomBar.getVisibility() != View.GONE) {
            this.bottomBar.setVisibility(View.GONE);
            this.bottomBar.startAnimation(bottomOutAnimation);
        }

        if (this.contentToolbar != null && this.contentToolbar.getVisibility() != View.GONE) {
            this.contentToolbar.setVisibility(View.GONE);
            this.contentToolbar.startAnimation(bottomOutAnimation);
        }

        if (this.downloadingView != null && this.downloadingView.getVisibility() != View.GONE) {
            this.downloadingView.setVisibility(View.GONE);
            this.downloadingView.startAnimation(bottomOutAnimation);
        }

        if (this.prepareDownloadView != null && this.prepareDownloadView.getVisibility() != View.GONE) {
            this.prepareDownloadView.setVisibility(View.GONE);
            this.prepareDownloadView.startAnimation(bottomOutAnimation);
        }

        if (this.topBar != null) {
            topBar.setVisibility(View.GONE);
            topBar.startAnimation(topOutAnimation);
        }
    }

    private String title;

    /**
     * The title is stored so that show can reapply it; the text changes immediately only once the
     * views exist.
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
        if (this.titleView != null) {
            this.titleView.setText(this.title);
        }
    }

    /**
     * Returns the title text, or an empty string before initContent has assigned the title view.
     */
    @Override
    public String getTag() {
        String tag = "";
        if (this.titleView != null) {
            tag = this.titleView.getText().toString();

            if (TextUtils.isEmpty(tag)) {
                tag = "";
            }
        }
        return tag;
    }

    @Override
    public void clear() {
    }

    /**
     * Hides the download panels, the bottom bar and the settings toolbar without animation, and
     * leaves the top bar as it is.
     */
    private void hideAllBars() {
        if (prepareDownloadView != null) {
            prepareDownloadView.setVisibility(View.GONE);
        }

        if (downloadingView != null) {
            downloadingView.setVisibility(View.GONE);
        }

        if (bottomBar != null) {
            this.bottomBar.setVisibility(View.GONE);
        }
        if (this.contentToolbar != null) {
            this.contentToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Closes 100 ms later. The qualified super call is needed because an unqualified dismiss
     * inside the Runnable would re-enter this override and post again.
     */
    @Override
    public void dismiss() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ReadViewMenu.super.dismiss();
            }
        }, 100);
    }

    /**
     * The order matters: initBottomBar sets the back button's drawable, and initTopBar is where
     * that button is assigned.
     */
    @Override
    public void initContent() {
        setContentView(R.layout.wap_content_trans_toolbar);
        initTopBar();
        initBottomBar();
        initContentToolbar();
    }

    private void initTopBar() {
        topBar = findViewById(R.id.layout_top_actionbar);
        titleView = (TextView) topBar.findViewById(R.id.text_view_title_on_actionbar);
        backButton = (ImageView) topBar.findViewById(R.id.btn_back_actionbar);
        backButton.setOnClickListener(activity);
        topBar.findViewById(R.id.btn_menu_actionbar).setOnClickListener(activity);
        // Both helpers are unbound in onResume along with the rotation helper.
        autoRefreshHelper = new ReadViewClickHelper();
        autoRefreshHelper.bind(topBar.findViewById(R.id.btn_auto_refresh), activity);
        autoSpeakHelper = new PluginDownloadHelper();
        autoSpeakHelper.bind(topBar.findViewById(R.id.btn_auto_speak), activity);
        // Consume touches so they do not reach the page below the bar
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    private void initBottomBar() {
        bottomBar = findViewById(R.id.layout_bottom_actionbar);
        bottomBar.findViewById(R.id.button_pre_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_next_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_chapter_list).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_change_source).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_setting).setOnClickListener(activity);
        bottomBar.findViewById(R.id.btn_download).setOnClickListener(activity);
        floatModeIconMid = (ImageView) bottomBar.findViewById(R.id.float_mode_icon_mid);
        floatModeIconMid.setOnClickListener(activity);
        floatModeIconMid.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable.ic_add_bookshelf_night
                : R.drawable.ic_add_bookshelf);
        // Applies a float-icon state that setLoading recorded before this view existed.
        setLoading(floatIconShown);
        ImageView floatModeIcon = (ImageView) bottomBar.findViewById(R.id.float_mode_icon);
        floatModeIcon.setOnClickListener(activity);
        floatModeIcon.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable.content_float_mode_icon_night
                : R.drawable.content_float_mode_icon_day);

        ImageView floatModeIconLeft = (ImageView) bottomBar.findViewById(R.id.float_mode_icon_left);
        floatModeIconLeft.setOnClickListener(activity);
        floatModeIconLeft.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable.ic_mode_wap_night
                : R.drawable.ic_mode_wap);

        backButton.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable.ic_trans_night
                : R.drawable.ic_trans);
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void attachTo(ViewGroup container) {
    }

    /**
     * Closes immediately through the inherited dismiss, skipping the delayed override, then
     * unbinds the three helpers bound during initContent.
     */
    @Override
    public void onResume() {
        super.dismiss();
        if (this.rotationHelper != null) {
            rotationHelper.unbind();
        }
        
    	if (this.autoRefreshHelper != null) {
    		this.autoRefreshHelper.unbind();
    	}
        
        if (this.autoSpeakHelper != null) {
        	this.autoSpeakHelper.unbind();
        }
    }

    private RotationSettingHelper rotationHelper;
    /**
     * Consumes touches on the toolbar and wires the font, background, padding, rotation and
     * setting buttons to the activity. The brightness bar runs from 0 to 242, and the read-mode
     * group starts checked at the id of the stored color mode.
     */
    private void initContentToolbar() {
        contentToolbar = findViewById(R.id.layout_content_toolbar);
        contentToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.button_inc_font).setOnClickListener(activity);
        findViewById(R.id.button_dec_font).setOnClickListener(activity);
        findViewById(R.id.button_custom_bg).setOnClickListener(activity);
        findViewById(R.id.button_dec_padding).setOnClickListener(activity);
        findViewById(R.id.button_inc_padding).setOnClickListener(activity);
        findViewById(R.id.button_rotation).setOnClickListener(activity);
        findViewById(R.id.button_read_setting).setOnClickListener(activity);
        rotationHelper = new RotationSettingHelper();
        rotationHelper.bind(findViewById(R.id.button_rotation), activity);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar_brightness);
        seekBar.setOnClickListener(activity);
        seekBar.setOnSeekBarChangeListener(activity);
        seekBar.setMax(242);
        seekBar.setProgress(ReadSetting.getInstance().getBrightness());
        systemBrightnessButton = (TextView) findViewById(R.id.button_system_brightness);
        systemBrightnessButton.setOnClickListener(activity);
        systemBrightnessButton.setSelected(ReadSetting.getInstance().isUseSystemBrightness());
        int progress = ReadSetting.getInstance().getBrightness();
        if (progress >= 0) {
            seekBar.setProgress(progress);
        }
        IRadioGroup radioGroup = (IRadioGroup) findViewById(R.id.read_mode_radio_group);
        radioGroup.check(ReadSetting.getInstance().getColorMode().id);
        radioGroup.setOnCheckedChangeListener(activity);
        radioGroup.setSameCheckedEnable(true);
    }

    /**
     * Null until initContentToolbar runs, so setChecked is a no-op before then.
     */
    private TextView systemBrightnessButton = null;

    @Override
    public void setChecked(boolean checked) {
        // Writes the setting only when the value actually changes.
        if (systemBrightnessButton != null && checked != systemBrightnessButton.isSelected()) {
            systemBrightnessButton.setSelected(checked);
            ReadSetting.getInstance().setUseSystemBrightness(checked);
        }
    }

    /**
     * Back goes to the activity's key handler while the bottom bar is visible; back with the bar
     * hidden, and every other key, gets the dialog's default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
                return this.activity.onKeyDown(keyCode, event);
            }

            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ignored while the dialog is not showing; otherwise it replaces every panel with the settings
     * toolbar.
     */
    @Override
    public void reset() {
        if(isShowing()) {
        	hideAllBars();
	        this.contentToolbar.setVisibility(View.VISIBLE);
	        this.contentToolbar.startAnimation(bottomInAnimation);
        }
    }

    @Override
    public int getProgress() {
        return 1;
    }

    @Override
    public void setSelected(boolean selected) {
    }

    /**
     * Ignored while the dialog is not showing. A ViewStub inflates only once, so the resulting
     * view is cached, and later calls only make it visible again before the slide-in.
     */
    @Override
    public void onDetach() {
    	if(isShowing()) {
    		hideAllBars();
	        if (downloadingView == null) {
	            ViewStub stub = (ViewStub) findViewById(R.id.stub_downloading);
	            downloadingView = stub.inflate();
	        } else if (downloadingView.getVisibility() == View.GONE) {
	            downloadingView.setVisibility(View.VISIBLE);
	        }
	        downloadingView.startAnimation(bottomInAnimation);
    	}
    }

    /**
     * Acts only while the progress panel is visible; unlike the floating variant, hide here leaves
     * the dialog open.
     */
    @Override
    public void onPause() {
        if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
            hide();
        }
    }

    /**
     * Returns early before the progress panel exists. For example, progress 0 with WAITING gives
     * an empty bar, "0%" and the waiting label; any status other than WAITING or PAUSE shows the
     * downloading label.
     */
    @Override
    public void updateStatus(int progress, CacheJob.Status status) {
        if (null == downloadingView) {
            return;
        }
        ProgressBar progressBar = (ProgressBar) downloadingView.findViewById(R.id.progress_bar_book_downloading);
        progressBar.setProgress(progress);
        TextView textView = (TextView) downloadingView.findViewById(R.id.text_view_downloading_percent);
        textView.setText(progress + "%");
        String text = getContext().getString(R.string.book_downloading);
        switch (status) {
        case WAITING:
            text = getContext().getString(R.string.book_waiting);
            break;
        case PAUSE:
            text = getContext().getString(R.string.book_paused);
            break;
        default:
            break;
        }
        textView = (TextView) downloadingView.findViewById(R.id.text_view_book_downloading);
        textView.setText(text);
    }

    /**
     * Runs only while the dialog is showing, uses the same one-time stub inflation, and re-binds
     * and re-labels the buttons and tip on every call.
     */
    @Override
    public void release() {
        if(isShowing()) {
	        hideAllBars();
	        if (prepareDownloadView == null) {
	            ViewStub stub = (ViewStub) findViewById(R.id.stub_prepare_downloading);
	            prepareDownloadView = stub.inflate();
	        } else if (prepareDownloadView.getVisibility() == View.GONE) {
	            prepareDownloadView.setVisibility(View.VISIBLE);
	        }
	        prepareDownloadView.startAnimation(bottomInAnimation);
	
	        TextView textView = null;
	        textView = (TextView) prepareDownloadView.findViewById(R.id.button_download_all);
	        textView.setOnClickListener(activity);
	        textView.setText(activity.getString(R.string.download_all_book));
	
	        textView = (TextView) prepareDownloadView.findViewById(R.id.button_download_after);
	        textView.setText(activity.getString(R.string.download_book_from_this_chapter));
	        textView.setOnClickListener(activity);
	
	        textView = (TextView) prepareDownloadView.findViewById(R.id.text_view_tip);
	        textView.setVisibility(View.VISIBLE);
	        textView.setText(R.string.wap_cache_tips);
        }
    }

    /**
     * The last value passed to setLoading; initBottomBar reads it when the bottom bar is built.
     */
    private boolean floatIconShown;

    @Override
    public void setLoading(boolean show) {
        this.floatIconShown = show;
        if (floatModeIconMid != null) {
            floatModeIconMid.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public void hideFloatIcon() {
        // Before the icon exists, it still records false so the icon starts hidden once built;
        // after that, it acts only when the icon is visible.
        if (floatModeIconMid == null || floatModeIconMid.getVisibility() == View.VISIBLE) {
            setLoading(false);
        }
    }
	
	private ReadViewClickHelper autoRefreshHelper;
	private PluginDownloadHelper autoSpeakHelper;
}
