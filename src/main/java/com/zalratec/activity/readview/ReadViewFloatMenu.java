/*
 * Drives the reading-screen menu in floating mode. attachTo binds a top bar, a bottom bar and
 * float buttons that already exist in a container given by the caller, then creates a
 * WapToolbarDialog to hold the lower panels. Most panel-interface calls are forwarded to that
 * dialog, which shows one panel at a time: the settings toolbar, the download-choice panel or the
 * download-progress panel. The two download panels are inflated from ViewStubs on first use.
 * Clicks and brightness changes go to the owning activity, and attachTo must run before the title,
 * height and toolbar calls, because it assigns the fields they read.
 */
package com.zalratec.activity.readview;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.WapContentActivity;
import com.zalratec.dialog.AnimatedDialog;
import com.zalratec.setting.ReadSetting;
import com.zalratec.modal.CacheJob;

public class ReadViewFloatMenu implements ReadViewPanel {

    /**
     * Receives every click and seek-bar callback wired below, so it must implement those listener
     * interfaces; it is also the dialog's context.
     */
    WapContentActivity activity;
    private ViewGroup topBar;
    private ViewGroup bottomBar;
    private ViewGroup floatButtons;
    /**
     * Null until attachTo runs; hide, setSelected, clear and onResume check for null, while the
     * other forwarding methods assume it exists.
     */
    WapToolbarDialog toolbar;
    private ImageView backButton;
    private TextView titleView;
    private View menuButton;
    private View refreshButton;
    private HorizontalScrollView scrollView;
    private ImageView bookshelfButton;

    public ReadViewFloatMenu(WapContentActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the title bar's current text, or an empty string while attachTo has not run and the
     * title view is still null.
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
    public void hide() {
        // Only a showing dialog is dismissed, and the dialog's dismiss override defers the close
        // through dismissDelayed(100).
        if (this.toolbar != null && this.toolbar.isShowing()) {
            this.toolbar.dismiss();
        }
    }

    /**
     * Animates only on a real visibility change, so calling it twice with the same value does
     * nothing the second time; it reuses the dialog's bottom slide animations for the float
     * buttons.
     */
    @Override
    public void setSelected(boolean selected) {
        if (this.floatButtons != null) {
            if (selected && floatButtons.getVisibility() != View.VISIBLE) {
                this.floatButtons.setVisibility(View.VISIBLE);
                if (toolbar != null) {
                    this.floatButtons.startAnimation(toolbar.getShowAnimation());
                }
            }
            if (!selected && floatButtons.getVisibility() == View.VISIBLE) {
                this.floatButtons.setVisibility(View.GONE);
                if (toolbar != null) {
                    this.floatButtons.startAnimation(toolbar.getHideAnimation());
                }
            }
        }
    }

    /**
     * Does nothing here; this variant opens its panels through reset, release and onDetach
     * instead.
     */
    @Override
    public void show() {
    }

    @Override
    public void clear() {
        // Reapplies the full-screen window flags to the dialog window from the current reading
        // setting.
        if (this.toolbar != null) {
            this.toolbar.refreshWindowFlags();
        }
    }

    @Override
    public void setTitle(String title) {
        // Requires attachTo to have run, since the title view is assigned in initTopBar.
        this.titleView.setText(title);
    }

    @Override
    public void setChecked(boolean checked) {
        this.toolbar.setSystemBrightness(checked);
    }

    /**
     * reset, release and onDetach each open the dialog with a single panel: the settings toolbar,
     * the download choices and the download progress, respectively.
     */
    @Override
    public void reset() {
        this.toolbar.showContentToolbar();
    }

    @Override
    public void release() {
        this.toolbar.showPrepareDownload();
    }

    @Override
    public void onDetach() {
        this.toolbar.showDownloading();
    }

    @Override
    public void onPause() {
        // Acts only while the progress panel is visible; it then hides every panel and dismisses
        // the dialog.
        this.toolbar.hideDownloading();
    }

    /**
     * Has no visible effect until the progress panel has been inflated by onDetach.
     */
    @Override
    public void updateStatus(int progress, CacheJob.Status status) {
        this.toolbar.updateDownloadProgress(progress, status);
    }

    /**
     * initTopBar must come first, because it assigns backButton, which is configured further down.
     * Each icon picks its night or day drawable from the theme setting read at this moment, and
     * nothing else in the class updates those drawables.
     */
    @Override
    public void attachTo(ViewGroup container) {
        initTopBar(container);
        initBottomBar(container);
        // The constructor only passes the context on; the layout and controls are built in
        // initContent.
        toolbar = new WapToolbarDialog(activity);
        this.floatButtons = (ViewGroup) container.findViewById(R.id.layout_float_buttons);
        ImageView floatModeIcon = (ImageView) container.findViewById(R.id.img_button_trans);
        floatModeIcon.setOnClickListener(activity);
        floatModeIcon.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable.ic_mode_wap_night
                : R.drawable.ic_mode_wap);
        ImageView nightModeIcon = (ImageView) container.findViewById(R.id.img_button_night);
        nightModeIcon.setOnClickListener(activity);
        nightModeIcon.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable.content_float_mode_icon_night
                : R.drawable.content_float_mode_icon_day);

        backButton.setOnClickListener(activity);
        backButton.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable.ic_to_trans_night
                : R.drawable.ic_to_trans);
        bookshelfButton = (ImageView) container.findViewById(R.id.img_button_bookshelf);
        bookshelfButton.setOnClickListener(activity);
        bookshelfButton.setImageResource(ReadSetting.getInstance().isNightTheme() ?
                R.drawable.ic_add_bookshelf_night
                : R.drawable.ic_add_bookshelf);
    }

    @Override
    public void onResume() {
        if (toolbar != null) {
            // Closes the dialog at once, bypassing the delayed dismiss, and unbinds its rotation
            // helper.
            this.toolbar.dismissAndReset();
        }
    }

    @Override
    public int getProgress() {
        return 0;
    }

    /**
     * Measured heights are 0 until the bar has been through a measure pass.
     */
    public int getBottomBarHeight() {
        return this.bottomBar.getMeasuredHeight();
    }

    public int getTopBarHeight() {
        return this.topBar.getMeasuredHeight();
    }

    /**
     * Looks up the bar and its controls inside the container; menu and refresh clicks go to the
     * activity, while the back button gets its listener later, in attachTo.
     */
    void initTopBar(ViewGroup container) {
        topBar = (ViewGroup) container.findViewById(R.id.layout_top_actionbar);
        titleView = (TextView) topBar.findViewById(R.id.text_view_title_on_actionbar);
        backButton = (ImageView) topBar.findViewById(R.id.btn_back_actionbar);
        menuButton = topBar.findViewById(R.id.btn_menu_actionbar);
        menuButton.setOnClickListener(activity);
        refreshButton = topBar.findViewById(R.id.btn_refresh_or_stop);
        refreshButton.setOnClickListener(activity);
        scrollView = (HorizontalScrollView) topBar.findViewById(R.id.scroll);
        scrollView.setEnabled(false);
        // Consume touches so they do not reach the page below the bar
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * The chapter, list, source, setting and download buttons report clicks to the activity; the
     * float-mode icon is hidden in this mode.
     */
    void initBottomBar(ViewGroup container) {
        bottomBar = (ViewGroup) container.findViewById(R.id.layout_bottom_actionbar);
        bottomBar.findViewById(R.id.button_pre_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_next_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_chapter_list).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_change_source).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_setting).setOnClickListener(activity);
        bottomBar.findViewById(R.id.btn_download).setOnClickListener(activity);
        bottomBar.findViewById(R.id.float_mode_icon).setVisibility(View.GONE);
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Dialog that holds the lower panels. It uses bottomInAnimation, bottomOutAnimation and
     * dismissDelayed from AnimatedDialog, and routes clicks to the outer class's activity.
     */
    class WapToolbarDialog extends AnimatedDialog {

        WapToolbarDialog(Context context) {
            super(context);
        }

        /**
         * Exposed so the outer class can animate its float buttons with the same slide as the
         * panels.
         */
        public Animation getShowAnimation() {
            return this.bottomInAnimation;
        }

        public Animation getHideAnimation() {
            return this.bottomOutAnimation;
        }

        /**
         * Non-private entry point used by ReadViewFloatMenu.clear.
         */
        protected void refreshWindowFlags() {
            updateWindowFlags();
        }

        /**
         * Adds or clears both flags together, so the dialog window follows the full-screen setting
         * in either direction; it runs in initContent and on every clear.
         */
        private void updateWindowFlags() {
            if (ReadSetting.getInstance().isFullScreen()) { // 全屏显示，隐藏statusbar
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            } else {
                Window window = this.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            }
        }

        @Override
        protected void initContent() {
            // The content view must be set before initControls, because every findViewById there
            // searches it.
            setContentView(R.layout.wap_content_wap_toolbar);
            initControls();
            updateWindowFlags();
        }
        

        /**
         * Touches on the settings toolbar are consumed. The brightness bar runs from 0 to 242 and
         * starts at the stored brightness. The read-mode group, the custom background button and
         * the padding buttons are hidden in this variant, though listeners are still attached to
         * some of them below.
         */
        private void initControls() {
            contentToolbar = findViewById(R.id.layout_content_toolbar);
            contentToolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
            SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar_brightness);
            seekBar.setOnClickListener(activity);
            seekBar.setOnSeekBarChangeListener(activity);
            seekBar.setMax(242);
            seekBar.setProgress(ReadSetting.getInstance().getBrightness());
            findViewById(R.id.read_mode_radio_group).setVisibility(View.GONE);
            findViewById(R.id.button_custom_bg).setVisibility(View.GONE);
            findViewById(R.id.button_inc_padding).setVisibility(View.GONE);
            findViewById(R.id.button_dec_padding).setVisibility(View.GONE);

            systemBrightnessButton = (TextView) findViewById(R.id.button_system_brightness);
            systemBrightnessButton.setOnClickListener(activity);
            systemBrightnessButton.setSelected(ReadSetting.getInstance().isUseSystemBrightness());

            findViewById(R.id.button_rotation).setOnClickListener(activity);
            // Bound here and unbound in dismissAndReset.
            rotationHelper = new RotationSettingHelper();
            rotationHelper.bind(findViewById(R.id.button_rotation), activity);

            findViewById(R.id.button_inc_font).setOnClickListener(activity);
            findViewById(R.id.button_dec_font).setOnClickListener(activity);
            findViewById(R.id.button_custom_bg).setOnClickListener(activity);
            findViewById(R.id.button_dec_padding).setOnClickListener(activity);
            findViewById(R.id.button_inc_padding).setOnClickListener(activity);
            findViewById(R.id.button_read_setting).setOnClickListener(activity);
        }

        /**
         * Null until initControls runs, so setSystemBrightness is a no-op before then.
         */
        private TextView systemBrightnessButton = null;

        public void setSystemBrightness(boolean checked) {
            // Writes the setting only on an actual change; for example, passing true while the
            // button is already selected does nothing.
            if (systemBrightnessButton != null && checked != systemBrightnessButton.isSelected()) {
                systemBrightnessButton.setSelected(checked);
                ReadSetting.getInstance().setUseSystemBrightness(checked);
            }
        }
        
        /**
         * Calls the inherited dismiss directly, so the close skips the 100 delay of the override
         * below.
         */
        public void dismissAndReset() {
        	super.dismiss();
            if (this.rotationHelper != null) {
                rotationHelper.unbind();
            }        	
        }

        @Override
        public void dismiss() {
        	// Every ordinary dismiss, including the one from ReadViewFloatMenu.hide, goes through
        	// dismissDelayed(100).
        	this.dismissDelayed(100);
        }
        


		/**
		 * Slides out each visible panel, then dismisses with a delay of 250 rather than the 100
		 * used by dismiss.
		 */
		@Override
        public void hide() {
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
            this.dismissDelayed(250);
        }

        /**
         * Hides every panel without animation, so the panel shown next is the only visible one.
         */
        private void hideAllBars() {
            if (prepareDownloadView != null) {
                prepareDownloadView.setVisibility(View.GONE);
            }
            if (downloadingView != null) {
                downloadingView.setVisibility(View.GONE);
            }
            if (contentToolbar != null) {
                contentToolbar.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the dialog, clears the other panels, then slides the settings toolbar in.
         */
        public void showContentToolbar() {
        	super.show();
            hideAllBars();
            if (this.contentToolbar != null) {
                this.contentToolbar.setVisibility(View.VISIBLE);
                this.contentToolbar.startAnimation(bottomInAnimation);
            }
        }

        /**
         * A ViewStub can be inflated only once and leaves the hierarchy afterwards, so the
         * inflated view is cached here; later calls only make it visible again before the
         * slide-in.
         */
        public void showDownloading() {
        	super.show();
            hideAllBars();
            if (downloadingView == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.stub_downloading);
                downloadingView = stub.inflate();
            } else if (downloadingView.getVisibility() == View.GONE) {
                downloadingView.setVisibility(View.VISIBLE);
            }
            downloadingView.startAnimation(bottomInAnimation);
        }

        public void hideDownloading() {
            if (this.downloadingView != null && this.downloadingView.getVisibility() != View.GONE) {
                this.hide();
            }
        }

        /**
         * Returns early before the first inflation. For example, progress 40 with PAUSE sets the
         * bar to 40, the percent text to "40%" and the paused label; any status other than WAITING
         * or PAUSE keeps the downloading label.
         */
        public void updateDownloadProgress(int progress, CacheJob.Status status) {
            if (null == downloadingView) {
                return;
            }
            ProgressBar progressView = (ProgressBar) downloadingView.findViewById(R.id.progress_bar_book_downloading);
            progressView.setProgress(progress);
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
         * Uses the same one-time stub inflation as showDownloading; the two buttons and the tip
         * are re-bound and re-labelled on every call.
         */
        public void showPrepareDownload() {
        	super.show();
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

        View contentToolbar;
        private RotationSettingHelper rotationHelper;
        /**
         * Both download panels stay null until their stubs are first inflated.
         */
        View prepareDownloadView = null;
        View downloadingView = null;
    }

    /**
     * Shows or hides the bookshelf button; the call does nothing before attachTo has assigned it.
     */
    @Override
    public void setLoading(boolean show) {
        if (bookshelfButton != null) {
            bookshelfButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public void hideFloatIcon() {
        // Acts only when the button is currently visible.
        if (bookshelfButton != null && bookshelfButton.getVisibility() == View.VISIBLE) {
            setLoading(false);
        }
    }
}
