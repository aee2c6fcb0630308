/*
 * Shows a full-screen, transparent reading menu over the ContentActivity: a top action bar plus
 * one bottom panel at a time (the main bottom bar, a content toolbar, download progress, or
 * download choices). show() hides everything, then after 150 ms slides the top bar and bottom bar
 * in. The show* methods swap the visible bottom panel only while the dialog is showing. hide()
 * fades out the visible panels and slides the top bar out; that animation's end calls dismiss(),
 * which closes the window 100 ms later. Most buttons forward their events to the activity.
 * TopBarController handles the top bar and reads the current book and read record from
 * Global.sUserInfo.
 */
package com.zalratec.view;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.BookIntroPage;
import com.zalratec.activity.ContentActivity;
import com.zalratec.activity.WebViewActivity;
import com.zalratec.activity.readview.PluginDownloadHelper;
import com.zalratec.activity.readview.ReadViewClickHelper;
import com.zalratec.activity.readview.RotationSettingHelper;
import com.zalratec.control.BookGetter;
import com.zalratec.dialog.BaseDialog;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.modal.Book;
import com.zalratec.modal.CacheJob;
import com.zalratec.Global;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.ScreenUtils;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

public class ReaderMenu extends BaseDialog {
    /**
     * Host activity. It receives the clicks, seek-bar changes and radio-group changes of most
     * controls wired up here.
     */
    ContentActivity activity;

    View toolbar;
    View bottomBar;

    TopBarController topBar;

    /**
     * Both download panels are inflated from ViewStubs on first use and stay null until then.
     */
    View prepareDownloadView = null;
    View downloadingView = null;

    /**
     * Created lazily by disableFocusBriefly.
     */
    HideHandler hideHandler = null;

    View guideView = null;

    private TextView systemBrightnessButton = null;

    /**
     * Applied to pointIndicator only the next time the top bar is shown.
     */
    private boolean pointVisible = false;

    public ReaderMenu(ContentActivity a) {
        super(a, R.style.CustomDialog);
        this.activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must precede initBottomBar because that method looks views up by id.
        // initAnimations must run first because TopBarController.hide and show use the animations.
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_content_bar);

        initAnimations();
        initBottomBar();

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Stretches the window over the whole screen with no dimming, so the reading page stays
        // fully visible around the bars.
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        lp.dimAmount = 0.0f;
        this.onWindowAttributesChanged(lp);
        window.setBackgroundDrawableResource(R.color.transparent);
    }

    /**
     * On message 50 it sets FLAG_DIM_BEHIND again, undoing disableFocusBriefly.
     */
    private class HideHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 50) {
                Window window = ReaderMenu.this.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                ReaderMenu.this.onWindowAttributesChanged(lp);
            }
        }
    }

    /**
     * Clears FLAG_DIM_BEHIND now and queues its restoration 800 ms later. Removing any pending
     * message first means repeated calls restart the 800 ms wait instead of stacking restorations.
     */
    public void disableFocusBriefly() {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        this.onWindowAttributesChanged(lp);
        if (hideHandler == null) {
            hideHandler = new HideHandler();
        }
        hideHandler.removeMessages(50);
        hideHandler.sendEmptyMessageDelayed(50, 800);
    }

    private View pointIndicator;
    private Animation topInAnim;
    private Animation topOutAnim;

    private Animation bottomInAnim;

    /**
     * 底部视图淡出动画
     */
    private Animation fadeOutAnim;

    /**
     * Drives the top action bar: the collapsible local/update mode radio group, the title, the
     * clear-cache and recache buttons, and the overflow OptionsPopup.
     */
    class TopBarController implements View.OnClickListener, IRadioGroup.OnCheckedChangeListener {

        /**
         * 在线离线
         */
        private IRadioGroup localModeGroup;
        /**
         * 点击菜单按钮时弹出的选项
         */
        private OptionsPopup menuPopup;
        /**
         * book名字
         */
        private TextView titleView;
        /**
         * 顶部模块 有离线，在线，，
         */
        private View actionBar;
        /**
         * 顶部 ,返回
         */
        private ImageView backButton;

        /**
         * The order matters: OptionsPopup gives item i the id i, and onItemSelected switches on 0
         * to 3 in this same order.
         */
        private int[] menuItems = new int[]{R.string.intro_page_name,
                R.string.source,
                R.string.wap_content_more_menu_share, R.string.community};

        /**
         * Asks for confirmation first. On confirm it toggles the mode group, and if the book is
         * stored it resets its local state, marks the cached chapter range as empty with -1, and
         * checks update mode. The cleaned toast and hide happen even when nothing was stored.
         */
        private void clearCache() {
            WarningDialog dlg = new WarningDialog(activity);
            dlg.setTitle(activity.getString(R.string.alert_title));
            dlg.setMessage(activity.getString(R.string.clean_cache_check_message));
            dlg.setFinishButton(activity.getString(R.string.confirm), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleModeGroup();
                    if (BookGetter.getInstance().isBookStored(Global.sUserInfo.mCurBookId)) {
                        BookGetter.getInstance().resetBookLocalState(Global.sUserInfo.mCurBookId);
                        Global.sUserInfo.getChapterList().mCachedStart = -1;
                        Global.sUserInfo.getChapterList().mCachedEnd = -1;
                        selectMode(false);
                    }
                    activity.showToastText(activity.getString(R.string.cache_has_cleaned));
                    ReaderMenu.this.hide();
                }
            });
            dlg.setSecondButton(activity.getString(R.string.cancel), null);
            dlg.show();
        }

        /**
         * Reloads book info asynchronously behind a loading indicator. An error, a null result or
         * an empty chapter list shows the failure toast and hides the menu. On success it stores
         * the new info, switches the read record out of local mode, checks the update button and
         * starts a download with no message.
         */
        private void recacheBook() {
            activity.showLoading();
            BookGetter.ResultCallback<Book.BookInfo> c = new BookGetter.ResultCallback<Book.BookInfo>() {
                @Override
                public void onError(int errorCode) {
                    activity.hideLoading();
                    activity.showToastText(activity.getString(R.string.recached_failed_as_network));
                    ReaderMenu.this.hide();
                }

                @Override
                public void onSuccess(Book.BookInfo result, boolean isNew, int err) {
                    activity.hideLoading();
                    if (result == null || result.isChapterListEmpty()) {
                        activity.showToastText(activity.getString(R.string.recached_failed_as_network));
                        ReaderMenu.this.hide();
                        return;
                    }
                    Global.sUserInfo.updateBookInfo(result);
                    Global.sUserInfo.getReadRecord().updateLocalMode(false);
                    selectMode(false);
                    activity.startDownload(null);
                }
            };
            BookGetter.getInstance().asyncLoadBookInfoForRecordDefault(Global.sUserInfo.getReadRecord(), Global.sUserInfo.getBookInfo(),
                    c);
        }

        public void hide() {
            // The bar is set GONE before the slide-out starts. topOutAnim's end listener dismisses
            // the whole dialog, so every call ends the menu.
            actionBar.setVisibility(View.GONE);
            actionBar.startAnimation(topOutAnim);
            // Collapses an open mode group so the next show starts collapsed.
            if (localModeGroup.getVisibility() == View.VISIBLE) {
                toggleModeGroup();
            }
        }

        public void setTitle(CharSequence title) {
            titleView.setText(title);
        }

        public TopBarController(View actionbar) {
            this.actionBar = actionbar;
            titleView = (TextView) actionbar.findViewById(R.id.text_view_title_on_actionbar);

            localModeGroup = (IRadioGroup) actionbar.findViewById(R.id.local_mode_radio_group);
            localModeGroup.setOnCheckedChangeListener(this);

            actionbar.findViewById(R.id.btn_back_actionbar).setOnClickListener(this);
            actionbar.findViewById(R.id.btn_menu_actionbar).setOnClickListener(this);
            actionbar.findViewById(R.id.btn_clean_cached_data).setOnClickListener(this);
            actionbar.findViewById(R.id.btn_recache_book).setOnClickListener(this);

            // The two helpers are stored in outer-class fields so that dismissAll can unbind them.
            autoRefreshController = new ReadViewClickHelper();
            autoRefreshController.bind(actionbar.findViewById(R.id.btn_auto_refresh), activity);

            autoSpeakController = new PluginDownloadHelper();
            autoSpeakController.bind(actionbar.findViewById(R.id.btn_auto_speak), activity);

            backButton = (ImageView) actionbar.findViewById(R.id.btn_back_actionbar);

            menuPopup = null;
        }

        /**
         * Only a stored book gets the down arrow on its title and a clickable title that toggles
         * the mode group. The reading guide appears only then, only in portrait, and only while
         * the setting allows it. guideView is assigned in initBottomBar, which runs before any
         * show.
         */
        public void show() {
            selectMode(Global.sUserInfo.getReadRecord().isLocalMode());
            actionBar.startAnimation(topInAnim);
            if (BookGetter.getInstance().isBookStored(Global.sUserInfo.mCurBookId)) {
                Drawable d = activity.getResources().getDrawable(R.drawable.actionbar_down);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5.0F));
                titleView.setOnClickListener(this);

                // 竖屏时显示引导
                if (ReadSetting.getInstance().isShowReadGuideView() && getContext().getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT) {
                    guideView.setVisibility(View.VISIBLE);
                }
            } else {
                titleView.setCompoundDrawables(null, null, null, null);
                titleView.setOnClickListener(null);
            }

            if (pointVisible) {
                pointIndicator.setVisibility(View.VISIBLE);
            } else {
                pointIndicator.setVisibility(View.GONE);
            }

            // 按夜间模式切换返回按钮图标
            backButton.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable
                    .ic_trans_night : R.drawable.ic_trans);

            actionBar.setVisibility(View.VISIBLE);
        }

        public void selectMode(boolean isLocal) {
            int id = isLocal ? R.id.rb_local_mode : R.id.rb_update_mode;
            ((RadioButton) localModeGroup.findViewById(id)).setChecked(true);
        }

        @Override
        public void onClick(View v) {
            // Both the bar itself and the title toggle the mode group. Cache actions also report
            // an analytics event.
            if (v == actionBar) {
                toggleModeGroup();
            } else {
                switch (v.getId()) {
                    case R.id.btn_back_actionbar:
                        activity.showToastText("当前模式不支持查看源网页");
                        break;
                    case R.id.btn_menu_actionbar:
                        showMenu();
                        break;
                    case R.id.text_view_title_on_actionbar:
                        toggleModeGroup();
                        break;
                    case R.id.btn_clean_cached_data:
                        clearCache();
                        com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "yuedu012");
                        break;
                    case R.id.btn_recache_book:
                        recacheBook();
                        com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "yuedu013");
                        break;
                }
            }
        }

        private void showMenu() {
            // The popup is built once and reused. It is 130 dp wide, anchored top-end, 15 dp from
            // the edge, and placed 2 dp above the bottom of the action bar. Its dim flag is
            // cleared.
            if (menuPopup == null) {
                menuPopup = new OptionsPopup(activity, menuItems);
                menuPopup.setTypeLocked(true);

                WindowManager.LayoutParams lp = menuPopup.getWindow().getAttributes();
                lp.width = TaskUtils.dpToPx(130.0F);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.TOP | Gravity.END;
                lp.x = TaskUtils.dpToPx(15.0F);
                lp.y = activity.getResources().getDimensionPixelSize(R.dimen.actionbar_height) - TaskUtils
                        .dpToPx(2.0F);
                lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                menuPopup.setOnItemSelectListener(new OptionsPopup.OnItemSelectListener() {

                    @Override
                    public void onItemSelected(int id) {
                        // The reading menu is hidden before any option runs.
                        ReaderMenu.this.hide();
                        switch (id) {
                            case 0:
                                BookIntroPage.start(activity, Global.sUserInfo.mCurBookId, "content");
                                break;
                            case 1:
                                Book.ChapterMeta meta = activity.getChapterManager().getCurrentChapterMeta();
                                // Without a current chapter the source option does nothing.
                                if (meta != null) {
                                    String source = meta.url;
                                    activity.showSourceNotice(source);
                                }
                                break;
                            case 2:
                                DialogHelper.showProgress(activity);
                                break;
                            case 3:
                                WebViewActivity.start(activity,
                                        UrlConfigManager.getInstance().formatUrl
                                                ("BOOKREVIEW_URL", new Object[]{Global.sUserInfo
                                                .mCurBookId}));
                                activity.reportEvent("yuedu006");
                                break;
                        }
                    }
                });
            }
            menuPopup.show();
        }

        /**
         * Flips the group's visibility and swaps the title arrow: up while the group is open, down
         * while it is closed. Each toggle reports an analytics event.
         */
        private void toggleModeGroup() {
            Drawable d;
            if (localModeGroup.getVisibility() == View.GONE) {
                d = activity.getResources().getDrawable(R.drawable.actionbar_up);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5.0F));
                localModeGroup.setVisibility(View.VISIBLE);
            } else {
                d = activity.getResources().getDrawable(R.drawable.actionbar_down);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5.0F));
                localModeGroup.setVisibility(View.GONE);
            }
            com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "yuedu010");
        }


        @Override
        public void onCheckedChanged(IRadioGroup group, int checkedId) {
            // Each case acts only when the checked mode differs from the read record, so checking
            // the mode that is already current does nothing here. Choosing local mode for a book
            // that is not stored starts a download instead and leaves the record unchanged.
            switch (checkedId) {
                case R.id.rb_local_mode:
                    if (!Global.sUserInfo.getReadRecord().isLocalMode()) {
                        if (!BookGetter.getInstance().isBookStored(Global.sUserInfo.mCurBookId)) {
                            ReaderMenu.this.hide();
                            activity.startDownload(activity.getString(R.string.download_before_go_to_local_mode));
                        } else {
                            Global.sUserInfo.getReadRecord().updateLocalMode(true);
                            activity.showToastText(activity.getString(R.string.in_local_mode));
                            activity.reloadBook();
                            ReaderMenu.this.hide();
                        }
                        com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "yuedu011", "tooffline", 1);
                    }
                    break;
                case R.id.rb_update_mode:
                    if (Global.sUserInfo.getReadRecord().isLocalMode()) {
                        Global.sUserInfo.getReadRecord().updateLocalMode(false);
                        activity.showToastText(activity.getString(R.string.in_update_mode));
                        activity.reloadBook();
                        ReaderMenu.this.hide();
                        com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "yuedu011", "toonline", 1);
                    }
                    break;
            }

        }
    }


    private void initAnimations() {
        // All three slides last 150 ms. topInAnim starts 1.1 bar heights above, slightly beyond
        // fully hidden. topOutAnim ends exactly one height above.
        topInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.1f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        topInAnim.setDuration(150);

        topOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        topOutAnim.setDuration(150);
        topOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // This makes the end of the top bar's slide-out the point at which the menu
                // closes.
                ReaderMenu.this.dismiss();
            }
        });

        bottomInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        bottomInAnim.setDuration(150);

        // Fade used by hide for whichever bottom panels are visible.
        fadeOutAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
    }

    /**
     * Must run after setContentView. It also creates topBar and, through initToolbar, the content
     * toolbar.
     */
    private void initBottomBar() {
        bottomBar = findViewById(R.id.layout_bottom_actionbar);

        bottomBar.findViewById(R.id.button_pre_chapter).setOnClickListener(activity);

        bottomBar.findViewById(R.id.button_next_chapter).setOnClickListener(activity);

        bottomBar.findViewById(R.id.button_chapter_list).setOnClickListener(activity);

        bottomBar.findViewById(R.id.button_change_source).setOnClickListener(activity);

        bottomBar.findViewById(R.id.button_setting).setOnClickListener(activity);

        bottomBar.findViewById(R.id.btn_download).setOnClickListener(activity);

        pointIndicator = bottomBar.findViewById(R.id.point_indicator);

        ImageView floatBtn = (ImageView) bottomBar.findViewById(R.id.float_mode_icon);
        floatBtn.setOnClickListener(activity);
        floatBtn.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable
                .content_float_mode_icon_night : R.drawable.content_float_mode_icon_day);

        ImageView webBtn = (ImageView) bottomBar.findViewById(R.id.float_mode_icon_left);
        webBtn.setOnClickListener(activity);
        webBtn.setImageResource(ReadSetting.getInstance().isNightTheme() ? R.drawable
                .ic_mode_wap_night : R.drawable.ic_mode_wap);

        // Consumes every touch on the bar, so taps on its empty space do not reach the dialog_bars
        // container, whose click hides the menu.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        View actionbar = findViewById(R.id.layout_top_actionbar);
        // Needs topOutAnim and topInAnim, which initAnimations creates beforehand.
        topBar = new TopBarController(actionbar);

        actionbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Tapping anywhere outside the bars hides the menu.
        findViewById(R.id.dialog_bars).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    hide();
                }
            }
        });

        initToolbar();

        guideView = findViewById(R.id.guide_view);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing the guide also turns the setting off, so it is never shown again.
                guideView.setVisibility(View.GONE);
                ReadSetting.getInstance().setShowReadGuideView(false);
            }
        });
    }

    /**
     * Hides every bottom panel at once without animation. The top bar is left as it is.
     */
    private void hideAllViews() {
        if (prepareDownloadView != null) {
            prepareDownloadView.setVisibility(View.GONE);
        }
        if (downloadingView != null) {
            downloadingView.setVisibility(View.GONE);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        // The first super.show triggers onCreate, so topBar exists from here on.
        super.show();

        if (topBar.actionBar != null)
            topBar.actionBar.setVisibility(View.GONE);

        // The panels start hidden, so each show comes back to the main bottom bar even if another
        // panel was visible last time.
        hideAllViews();

        Handler mainHandler = new Handler();
        // After 150 ms the top bar and main bottom bar slide in. The title is set only when the
        // book meta is valid.
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                topBar.show();

                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.startAnimation(bottomInAnim);

                if (Global.sUserInfo.isBookMetaValid()) {
                    if (topBar != null) {
                        topBar.setTitle(Global.sUserInfo.getBookMeta().getName());
                    }
                }
            }
        }, 150);
    }

    /**
     * Replaces the current bottom panel with the content toolbar. Does nothing while the dialog is
     * not showing.
     */
    public void showContentToolbar() {
        if (isShowing()) {
            hideAllViews();

            toolbar.setVisibility(View.VISIBLE);
            toolbar.startAnimation(bottomInAnim);
        }
    }

    public void showDownloading() {
        if (isShowing()) {
            hideAllViews();
            // The first call inflates the stub, and the inflated view is visible. Later calls only
            // make it visible again.
            if (downloadingView == null) {
                ViewStub vs = (ViewStub) findViewById(R.id.stub_downloading);
                downloadingView = vs.inflate();
            } else if (downloadingView.getVisibility() == View.GONE) {
                downloadingView.setVisibility(View.VISIBLE);
            }
            downloadingView.startAnimation(bottomInAnim);
        }
    }

    /**
     * Hides the whole menu, but only while the downloading panel is on screen.
     */
    public void hideDownloadingBar() {
        if (downloadingView != null) {
            if (downloadingView.getVisibility() != View.GONE) {
                hide();
            }
        }
    }

    /**
     * Updates the panel even while it is hidden, as long as it has been inflated. Before the first
     * showDownloading it is a no-op. A progress of 42 shows "42%".
     */
    public void updateDownloadProgress(int progress, CacheJob.Status status) {
        if (downloadingView != null) {
            ((ProgressBar) downloadingView
                    .findViewById(R.id.progress_bar_book_downloading)).setProgress(progress);
            ((TextView) downloadingView.findViewById(R.id.text_view_downloading_percent))
                    .setText(progress + "%");
            String text = getContext().getString(R.string.book_downloading);
            // WAITING and PAUSE get their own label. Every other status keeps the downloading
            // text.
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
            ((TextView) downloadingView
                    .findViewById(R.id.text_view_book_downloading)).setText(text);
        }
    }

    /**
     * cachedSize must have at least two entries: [0] is the size for the whole book and [1] the
     * size from the current chapter on. A null tipMessage hides the tip line.
     */
    public void showPrepareDownload(long[] cachedSize, String tipMessage) {
        if (isShowing()) {
            hideAllViews();
            if (prepareDownloadView == null) {
                ViewStub vs = (ViewStub) findViewById(R.id.stub_prepare_downloading);
                prepareDownloadView = vs.inflate();
            } else if (prepareDownloadView.getVisibility() == View.GONE) {
                prepareDownloadView.setVisibility(View.VISIBLE);
            }

            Animation anim = bottomInAnim;
            prepareDownloadView.startAnimation(anim);

            TextView cacheAllButton = (TextView) prepareDownloadView
                    .findViewById(R.id.button_download_all);
            cacheAllButton.setOnClickListener(activity);
            cacheAllButton.setText(String.format("%s(%s)", activity
                            .getString(R.string.download_all_book),
                    activity.getString(R.string.total)
                            + TaskUtils.formatFileSize(cachedSize[0])));

            TextView cacheAfter = (TextView) prepareDownloadView
                    .findViewById(R.id.button_download_after);
            // A zero size for the rest of the book labels the button as already cached, and a
            // click only shows a toast.
            if (cachedSize[1] != 0) {
                cacheAfter.setText(String.format(
                        "%s(%s)",
                        activity.getString(R.string.download_book_from_this_chapter),
                        activity.getString(R.string.total)
                                + TaskUtils.formatFileSize(cachedSize[1])));
                cacheAfter.setOnClickListener(activity);
            } else {
                cacheAfter
                        .setText(String.format("%s(%s)",
                                activity.getString(R.string.download_book_from_this_chapter),
                                activity.getString(R.string.book_has_cached)));
                cacheAfter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showToastText(activity.getString(R.string.book_has_cached));
                    }
                });
            }

            TextView tipView = (TextView) prepareDownloadView
                    .findViewById(R.id.text_view_tip);
            if (tipMessage == null) {
                tipView.setVisibility(View.GONE);
            } else {
                tipView.setText(tipMessage);
                tipView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void dismissAll() {
        // Closes the window at once, bypassing the delayed dismiss below, and unbinds the three
        // helpers.
        super.dismiss();
        if (rotationController != null) {
            rotationController.unbind();
        }

        if (autoRefreshController != null) {
            autoRefreshController.unbind();
        }

        if (autoSpeakController != null) {
            autoSpeakController.unbind();
        }
    }

    @Override
    public void dismiss() {
        // Closes the window only after 100 ms. The top bar's slide-out end calls this.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ReaderMenu.super.dismiss();
            }
        }, 100);
    }

    @Override
    public void hide() {
        // Only panels not already GONE get the fade, so hidden panels do not flash. The window is
        // not hidden here: topBar.hide's slide-out ends in dismiss.
        if (bottomBar != null && bottomBar.getVisibility() != View.GONE) {
            bottomBar.setVisibility(View.GONE);
            bottomBar.startAnimation(fadeOutAnim);
        }

        if (toolbar != null && toolbar.getVisibility() != View.GONE) {
            toolbar.setVisibility(View.GONE);
            toolbar.startAnimation(fadeOutAnim);
        }
        if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
            downloadingView.setVisibility(View.GONE);
            downloadingView.startAnimation(fadeOutAnim);
        }
        if (prepareDownloadView != null && prepareDownloadView.getVisibility() != View.GONE) {
            prepareDownloadView.setVisibility(View.GONE);
            prepareDownloadView.startAnimation(fadeOutAnim);
        }

        if (topBar != null) {
            topBar.hide();
        }
    }

    private RotationSettingHelper rotationController;
    private PluginDownloadHelper autoSpeakController;
    private ReadViewClickHelper autoRefreshController;

    private void initToolbar() {
        // Every control forwards to the activity. The rotation button also gets its own helper,
        // which dismissAll unbinds.
        toolbar = findViewById(R.id.layout_content_toolbar);

        toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
        rotationController = new RotationSettingHelper();
        rotationController.bind(findViewById(R.id.button_rotation), activity);

        SeekBar brightness = (SeekBar) findViewById(R.id.seek_bar_brightness);
        brightness.setOnClickListener(activity);
        brightness.setOnSeekBarChangeListener(activity);
        // The seek range is 0 to 242, and setProgress clamps a stored value outside it.
        brightness.setMax(242);
        brightness.setProgress(ReadSetting.getInstance().getBrightness());

        systemBrightnessButton = (TextView) findViewById(R.id.button_system_brightness);
        systemBrightnessButton.setOnClickListener(activity);
        systemBrightnessButton.setSelected(ReadSetting.getInstance().isUseSystemBrightness());

        int appW = ReadSetting.getInstance().getBrightness();
        if (appW >= 0) {
            brightness.setProgress(appW);
        }

        IRadioGroup actionsGroup = (IRadioGroup) this.findViewById(R.id.read_mode_radio_group);
        // Selects the radio button whose id matches the current colour mode.
        actionsGroup.check(ReadSetting.getInstance().getColorMode().id);
        actionsGroup.setOnCheckedChangeListener(activity);
        actionsGroup.setSameCheckedEnable(true);
    }

    public void setSystemBrightness(boolean b) {
        if (systemBrightnessButton != null) {
            // Writes the setting only when the state actually changes.
            if (b != systemBrightnessButton.isSelected()) {
                systemBrightnessButton.setSelected(b);
                ReadSetting.getInstance().setUseSystemBrightness(b);
            }
        }
    }

    public void setPointVisible(boolean visible) {
        // Takes effect the next time the top bar is shown.
        pointVisible = visible;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the activity instead of the dialog's own handling. Other keys use
        // the default behaviour.
        if (activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
            return activity.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
