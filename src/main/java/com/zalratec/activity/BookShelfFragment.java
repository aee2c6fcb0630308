/*
 * Shows the user's bookshelf as a pull-to-refresh list or grid and handles the slide-out menu's
 * actions, the secret-books password and the first-run guides. Every load goes through
 * loadBookshelf, which starts at most one task at a time on the shared control.BookshelfController
 * singleton and remaps the load type using the pending flags. The load's callback clears loadTask,
 * hides the loading dialog and hands the result to showUpdateResult. showUpdateResult pushes the
 * shelf into the view-side helper, writes the update count into the refresh header and switches
 * between the list and the empty view. onResume starts a reload when needReload is set or no shelf
 * is held, and the helper's edit-mode events turn pull-to-refresh and the bottom bar off and back
 * on.
 */
package com.zalratec.activity;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.ReaderApplication;
import com.zalratec.activity.booklist.BookListManagerActivity;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.GuideManager;
import com.zalratec.dialog.CachePathDialog;
import com.zalratec.dialog.CategoryPickerDialog;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.localreader.LocalBookBrowseActivity;
import com.zalratec.modal.Bookshelf;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.StringUtils;
import com.zalratec.view.MenuController;
import com.zalratec.widget.FloatingPanel;
import com.zalratec.widget.GridView;
import com.zalratec.widget.PasswordWindow;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshListGridView;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;
import com.utils.config.UrlConfigManager;

/**
 * Hosts the bookshelf list. It reacts to edit-mode changes from the bookshelf view controller and to
 * pull-to-refresh on the list.
 */
public class BookShelfFragment extends Fragment implements com.zalratec.bookshelf.BookshelfController.ShelfStateListener, PullToRefreshBase.OnRefreshListener<GridView> {

    /**
     * Host activity, cast once in onCreate; used for event reports, toasts, starting screens and
     * the destroyed check in showGuide.
     */
    private BaseActivity activity = null;
    private View rootView = null;
    private ViewGroup leftPanel;
    private ViewGroup rightPanel;
    private View menuButton = null;

    private PasswordWindow passwordDialog = null;

    private FloatingPanel guideOverlay = null;

    private View menuIndicator = null;

    /**
     * True until the first loadBookshelf call of this fragment instance; it decides isFirstRefresh
     * and whether the cache-path dialog check runs.
     */
    private boolean firstLoad = true;
    /**
     * Non-null while a load is running, so loadBookshelf skips new requests; each callback path
     * resets it to null, and onStop cancels it when it is not done.
     */
    private AsyncTask loadTask = null;
    private LoadingDialog loadingDialog = null;

    private View emptyView = null;
    private PullToRefreshListGridView listView = null;
    private View addBookButton = null;

    private MenuController drawerMenu;

    /**
     * Set by requestReload, so the check in onResume() reloads even when a non-empty shelf is already
     * held.
     */
    private boolean needReload = true;

    /**
     * View-side helper that owns list/grid layout, edit mode and directories; distinct from the
     * control.BookshelfController singleton that loads the data.
     */
    private com.zalratec.bookshelf.BookshelfController bookshelfHelper = null;

    private Bookshelf bookshelf = null;

    /**
     * Set by the sync menu item just before it triggers a refresh, so the next type 1 load becomes
     * type 3; cleared after every started load.
     */
    private boolean syncRequested = false;
    /**
     * Set 300 ms after a first reload that found no books, so the following type 1 load becomes
     * type 2 and shows the first-refresh dialog.
     */
    private boolean pendingFirstRefresh = false;

    /**
     * Query applied with filterBooks after the next load that is not the first refresh, then
     * cleared.
     */
    private String pendingQuery = null;
    private View noticeView = null;
    private View changeButton = null;

    /**
     * May run before or after onCreateView: before, the stored panels go into the helper's
     * constructor; after, they are rebound here. The menu listener is created once and reused on
     * later calls.
     */
    public void setPanels(ViewGroup leftPanel, ViewGroup rightPanel, MenuController drawerMenu) {
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.drawerMenu = drawerMenu;

        if (bookshelfHelper != null) {
            bookshelfHelper.bindViews(leftPanel, rightPanel);
        }
        if (this.drawerMenu != null) {
            if (menuListener == null) {
                menuListener = new MenuClickListener();
            }
            this.drawerMenu.setItemClickListener(menuListener);
        }
    }

    /**
     * Created lazily by setPanels and shared across calls to it.
     */
    MenuClickListener menuListener = null;

    private class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (drawerMenu != null) {
                switch (v.getId()) {
                    // Flips the list/grid setting and relays the helper. The reported value is
                    // AppConfig.useGridView as read after the toggle.
                    case R.id.menu_list_bookshelf:
                        drawerMenu.setBehindEnabled(true);
                        ConfigManager.setUseGridView(!AppConfig.useGridView);
                        setupEditMode();
                        activity.reportEventWithValue("menu009", AppConfig.useGridView ? "on" : "off", 1);
                        break;
                    case R.id.menu_download_manager:
                        TaskUtils.startActivity(getActivity(), CacheManagerActivity.class);//启动缓存管理
                        activity.reportEvent("menu004");
                        break;
                    case R.id.menu_import_localbook:
                        TaskUtils.startActivity(activity, LocalBookBrowseActivity.class);
                        activity.reportEvent("menu006");
                        break;
                    case R.id.menu_sync_bookshelf:
                        // A sync starts only when listView.isRefreshing() is false. Otherwise, or with no
                        // list, the user just gets the refreshing hint.
                        if (listView != null) {
                            // listView.setRefreshing() leads to a type 1 load, which syncRequested
                            // turns into type 3.
                            if (!listView.isRefreshing()) {
                                drawerMenu.setBehindEnabled(true);
                                syncRequested = true;
                                listView.setRefreshing();
                            } else {
                                showToast(R.string.bookshelf_is_refreshing);
                            }
                        } else {
                            showToast(R.string.bookshelf_is_refreshing);
                        }
                        activity.reportEvent("menu008");
                        break;
                    case R.id.menu_read_record:
                        TaskUtils.startActivity(getActivity(), ReadRecordActivity.class);
                        activity.reportEvent("menu003");
                        break;
                    case R.id.menu_booklist_manager:
                        TaskUtils.startActivity(getActivity(), BookListManagerActivity.class);
                        activity.reportEvent("menu012");
                        break;
                    case R.id.menu_share:
                        WebViewActivity.start(getActivity(), UrlConfigManager.getInstance().getUrl("COMMUNITY_ACTIVITY"));
                        activity.reportEvent("menu013");
                        break;
                    case R.id.menu_more:
                        activity.openActivityClass(SettingActivity.class);
                        break;
                    // Toggles the night theme, then reads the new value back. The loading view is
                    // shown when the night theme is now on and hidden when it is off.
                    case R.id.layout_night_mode:
                        ReadSetting.getInstance().setNightTheme(!ReadSetting.getInstance().isNightTheme());
                        boolean isNightMode = ReadSetting.getInstance().isNightTheme();
                        if (isNightMode) {
                            activity.showLoadingViewWithAnim(true);
                            activity.reportEventWithValue("menu011", "off", 1);
                        } else {
                            activity.hideLoadingViewWithAnim(true);
                            activity.reportEventWithValue("menu011", "on", 1);
                        }
                        break;
                    case R.id.layout_secret:
                        // lock is true when secret books are currently visible. Locking hides them
                        // at once; unlocking goes through the password window.
                        boolean lock = !ConfigManager.isSecretHidden();
                        togglePasswordLock(lock);
                        activity.reportEventWithValue("menu010", lock ? "on" : "off", 1);
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BaseActivity) getActivity();

        // Password window bound to the stored spds value: an empty stored value never matches, and
        // isPwdSetted shows the first-set hint and returns false when none is stored.
        passwordDialog = new PasswordWindow(activity) {
            @Override
            protected boolean isPasswordValid(String pwd) {
                String spds = ConfigManager.getSpds();
                return !StringUtils.isEmpty((CharSequence) spds) && spds.equals(pwd);
            }

            @Override
            protected void setPassword(String newPwd) {
                showToast(R.string.bookshelf_password_set_succ_hint);
                ConfigManager.setSpds(newPwd);
            }

            @Override
            protected boolean isPwdSetted() {
                if (StringUtils.isEmpty((CharSequence) ConfigManager.getSpds())) {
                    showToast(R.string.bookshelf_password_first_set_hint);
                    return false;
                } else {
                    return true;
                }
            }
        };
        // Failure only closes the menu. Success also unhides secret books and reloads the shelf.
        passwordDialog.setCallback(new PasswordWindow.PasswordCallback() {
            @Override
            public void failure() {
                if (drawerMenu != null && drawerMenu.isMenuOpen()) {
                    drawerMenu.showContent();
                }
            }

            @Override
            public void success() {
                showToast(R.string.bookshelf_password_login_succ_hint);
                ConfigManager.setSecretHidden(false);
                refreshBookshelf();
                if (drawerMenu != null && drawerMenu.isMenuOpen()) {
                    drawerMenu.showContent();
                }
            }
        });
        LogUtils.Logger.debug("BookShelfFragment", "bs recent onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView and the helper are built once per fragment instance. On later calls the kept
        // view is detached from its old parent so it can be returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_book_shelf, container, false);

            emptyView = rootView.findViewById(R.id.layout_bookshelf_empty);
            addBookButton = rootView.findViewById(R.id.btn_add_new_book);
            addBookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is created on first tap and reused; confirming categories reloads
                    // the shelf.
                    if (addBookDialog == null) {
                        addBookDialog = new CategoryPickerDialog(getActivity());
                        addBookDialog.setListener(new CategoryPickerDialog.OnCategoriesConfirmedListener() {
                            @Override
                            public void onConfirmed() {
                                refreshBookshelf();
                            }
                        });
                    }
                    addBookDialog.show();
                }
            });

            rootView.findViewById(R.id.actionbar_imagebutton_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskUtils.startActivity(activity, SearchActivity.class);
                }
            });

            menuButton = rootView.findViewById(R.id.actionbar_imagebutton_menu);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawerMenu != null) {
                        drawerMenu.setSlidingEnabled(true);
                        activity.reportEvent("menu001");
                    }
                }
            });
            menuIndicator = rootView.findViewById(R.id.menu_indicator);

            listView = (PullToRefreshListGridView) rootView.findViewById(R.id.grid_view_book_list);
            ViewGroup editHead = (ViewGroup) rootView.findViewById(R.id.edit_head);

            // leftPanel and rightPanel are still null here if setPanels has not run yet; setPanels
            // binds them later.
            bookshelfHelper = new com.zalratec.bookshelf.BookshelfController(getActivity(), listView, leftPanel, rightPanel, editHead);
            bookshelfHelper.setListener(this);
            listView.setOnRefreshListener(this);

            noticeView = rootView.findViewById(R.id.layout_notice);
            noticeView.setVisibility(View.GONE);
            changeButton = rootView.findViewById(R.id.tv_tochange);
            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawerMenu != null && !drawerMenu.isMenuOpen()) {
                        drawerMenu.setAboveEnabled(true);
                    }
                    hideNotice();
                }
            });

            setupEditMode();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // Runs on every onCreateView, including when the kept view is reused.
        showGuide();
        LogUtils.Logger.debug("BookShelfFragment", "bs recent onCreateView");
        return rootView;
    }

    private CategoryPickerDialog addBookDialog = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed but kept, so showLoading can reuse it.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        hideNotice();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        LogUtils.Logger.debug("BookShelfFragment", "on resume");
        super.onResume();

        // Example: on the first resume needReload is true, so the shelf loads and the flag clears;
        // later resumes reload only after requestReload or while the shelf is null or empty.
        if (needReload || bookshelf == null || bookshelf.isEmpty()) {
            refreshBookshelf();
            needReload = false;
        }

        // Pull-to-refresh stays disabled while the helper is in edit mode.
        if (bookshelfHelper == null || !bookshelfHelper.isEditMode()) {
            enableRefresh();
        }

        if (AppConfig.showMenuIndicator) {
            menuIndicator.setVisibility(View.VISIBLE);
        } else {
            menuIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-runs the guide check once the fragment is attached, since earlier setMenuVisibility
        // calls fail the isAdded() test.
        setMenuVisibility(isMenuVisible());
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // show user guide (once); a page made primary before it is attached shows it in onActivityCreated
        if (menuVisible && isAdded()) {
            // Circles menuButton with 22 dp of padding. Clicking the guide enables the above view
            // and dismisses it, and dismissal marks the guide as shown.
            GuideManager guideManager = GuideManager.getInstance();
            if (guideManager.shouldShow(GuideManager.BOOKSHELF_MENU_GUIDE)) {
                ImageView iv = new ImageView(getActivity());
                iv.setImageResource(R.drawable.ic_bookshelf_guide);
                guideOverlay = FloatingPanel.GuideBuilder.with(getActivity()).setTarget(menuButton)
                        .setGuideView(iv)
                        .setPosition(FloatingPanel.GuidePosition.BOTTOM)
                        .setShape(FloatingPanel.GuideShape.CIRCULAR)
                        .setHighlightPadding(TaskUtils.dpToPx(22.0F, getActivity()))
                        .setShadowColor(getResources().getColor(R.color.shadow))
                        .setCallback(new FloatingPanel.GuideCallback() {
                            @Override
                            public void onGuideClicked() {
                                if (drawerMenu != null) {
                                    drawerMenu.setAboveEnabled(true);
                                }
                                if (guideOverlay != null) {
                                    guideOverlay.dismiss();
                                }
                            }

                            @Override
                            public void onGuideDismissed() {
                                GuideManager.getInstance().markShown(GuideManager.BOOKSHELF_MENU_GUIDE);
                            }
                        })
                        .build();
                guideOverlay.show();
            }
        }
    }

    @Override
    public void onStop() {
        // Stops an unfinished load when the fragment leaves the screen.
        if (!TaskUtils.isTaskDone(loadTask)) {
            loadTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the helper free what it holds once the fragment is destroyed.
        if (bookshelfHelper != null) {
            bookshelfHelper.release();
        }
    }

    /**
     * Only sets the flag; the reload happens on the next run of onResume().
     */
    public void requestReload() {
        needReload = true;
    }

    /**
     * Dereferences bookshelfHelper, which exists only after onCreateView has run.
     */
    private void setupEditMode() {
        // List/Grid mode
        bookshelfHelper.refreshLayout();
    }

    /**
     * Locking hides the books and reloads immediately. Unlocking only opens the password window,
     * and the unhide happens in its success callback.
     */
    private void togglePasswordLock(boolean isLock) {
        if (!isLock) {
            passwordDialog.show();
        } else {
            ConfigManager.setSecretHidden(true);
            refreshBookshelf();
            if (drawerMenu != null && drawerMenu.isMenuOpen()) {
                drawerMenu.showContent();
            }
        }
    }

    private void refreshBookshelf() {
        // Type 0 is a plain reload that shows the loading dialog.
        loadBookshelf(0);
    }

    // type: 0 reload, 1 pull-to-refresh
    private void loadBookshelf(final int type) {
        // isFirstRefresh holds only for a type 0 load on the very first call, while wasFirstLoad
        // holds for the first call of any type. Example: if the first call is type 1,
        // isFirstRefresh is false and wasFirstLoad is true.
        final boolean isFirstRefresh = (type == 0) & firstLoad;
        final boolean wasFirstLoad = firstLoad;
        // Cleared before the loadTask check, so a first call that is skipped because a load is
        // running still uses up the first-load state.
        firstLoad = false;

        BookshelfController.BookshelfCallback callback = new BookshelfController.BookshelfCallback() {
            @Override
            public void onError(String error) {
                loadTask = null;
                hideLoading();
                // A cancelled load only runs listView.onRefreshComplete(): no toast, no view update and no notice.
                if (error.equals("cancelled"))
                {
                    if (listView != null) {
                        listView.onRefreshComplete();
                    }
                } else {
                    Toast.makeText(ReaderApplication.getAppContext(), ReaderApplication.getAppContext().getString(R.string.err_read_bookshelf_from_net) + "(" + error + ")", Toast.LENGTH_SHORT).show();
                    showUpdateResult(isFirstRefresh, 0);
                    checkNoticeDialog(wasFirstLoad);
                }
            }

            @Override
            public void onLoaded(Bookshelf bs) {
                loadTask = null;
                hideLoading();
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                bookshelf = bs;
                int updateNum = 0;
                // A null shelf or a zero update count both leave updateNum at 0.
                if (bookshelf != null && bookshelf.getUpdateNum() != 0) {
                    updateNum = bookshelf.getUpdateNum();
                }
                showUpdateResult(isFirstRefresh, updateNum);
                checkNoticeDialog(wasFirstLoad);
            }

            @Override
            public void onEmpty() {
                loadTask = null;
                hideLoading();
                bookshelf = null;
                // For type 0 the switch to the empty view is left to showUpdateResult; other types
                // switch at once.
                if (type != 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                showUpdateResult(isFirstRefresh, 0);
                checkNoticeDialog(wasFirstLoad);
            }
        };

        // While a load runs, the call returns without starting one, and its callback and the flags
        // are left unused.
        if (loadTask == null) {
            int type0 = type;
            // Load types: 0 reload, 1 plain pull, 2 pull after an empty first load, 3 sync from
            // the menu. pendingFirstRefresh wins when both flags are set.
            if (type0 == 1) {
                if (pendingFirstRefresh) {
                    type0 = 2;
                } else if (syncRequested) {
                    type0 = 3;
                }
            }

            loadTask = BookshelfController.getInstance().loadBookshelf(callback, type0, ConfigManager.isSecretHidden());
            syncRequested = false;
            pendingFirstRefresh = false;

            LogUtils.Logger.debug("BookShelfFragment", "get bookshelf");
            // Only types 0 and 2 show the loading dialog; types 1 and 3 rely on the pull header.
            if (type0 == 0) {
                showLoading(getActivity().getString(R.string.bookshelf_is_refreshing));
            } else if (type0 == 2) {
                showLoading(getActivity().getString(R.string.bookshelf_is_first_refreshing));
            }
        }
    }

    private void checkNoticeDialog(boolean wasFirstLoad) {
        // Runs only for the result of the first load. The cache-path dialog appears at most once
        // per 3 days: 3*24*60*60*1000 = 259,200,000 ms. Example: a last request 2 days ago returns
        // early. The timestamp is saved before the dialog is shown.
        if (wasFirstLoad && activity != null && !activity.isFinishing()) {
            GuideManager guideManager = GuideManager.getInstance();
            if (guideManager.shouldShow(GuideManager.CACHE_PATH_GUIDE)) {
                long lastRequest = ConfigManager.getLastCacheDialogRequest();
                long now = System.currentTimeMillis();
                if (now - lastRequest <= 3 * 24 * 60 * 60 * 1000l) {
                    return;
                }
                ConfigManager.setLastCacheDialogRequest(now);
                new CachePathDialog(activity).show();
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> view) {
        // Uses type 1, which loadBookshelf may remap to type 2 or 3.
        loadBookshelf(1);
    }

    private void showUpdateResult(boolean isFirstRefresh, int updateCount) {
        // The helper always receives the latest shelf, even a null one after an empty load.
        bookshelfHelper.setBookshelf(bookshelf);
        bookshelfHelper.notifyDataChanged();

        // When listView.isRefreshing() is true, the header shows the result for 1000 ms. Then listView.onRefreshComplete()
        // runs, followed by any pending helper action.
        if (listView.isRefreshing()) {
            // The header text is formatted with AppConfig.locale: a count of 3 yields the
            // updated-books message with 3, and 0 yields the no-update message.
            String updateText = updateCount != 0 ? String.format(AppConfig.locale, "有%d本书更新", updateCount) : "没有更新";
            listView.getLoadingLayoutProxy().setHeaderText(updateText);
            listView.getLoadingLayoutProxy().hideDrawable();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    listView.onRefreshComplete();

                    // The ad loads only after the header has closed.
                    if (bookshelfHelper.shouldLoadAd()) {
                        bookshelfHelper.loadAd();
                    }
                }
            }, 1000);
        } else if (isFirstRefresh) {
            // After an empty first load, the flag makes the next pull-to-refresh load use type 2.
            // listView.setRefreshing() runs 300 ms later.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Checked when the Runnable runs, so a shelf filled within the 300 ms does not
                    // set the flag.
                    if (bookshelf == null || bookshelf.isEmpty()) {
                        pendingFirstRefresh = true;
                    }

                    listView.setRefreshing();
                }
            }, 300);
        }

        // A first refresh skips these steps, because the automatic refresh that follows it handles
        // the query and the empty view.
        if (!isFirstRefresh) {
            if (!TextUtils.isEmpty(pendingQuery)) {
                filterBooks(pendingQuery);
                pendingQuery = null;
            }

            if (bookshelf == null || bookshelf.isEmpty()) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showToast(int resId) {
        Toast.makeText(activity, activity.getString(resId), Toast.LENGTH_SHORT).show();
    }

    private void showLoading(String loadingText) {
        // Created once and reused; each call replaces the message.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
        }

        loadingDialog.setMessage(loadingText);
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            // Hidden rather than dismissed, so the same dialog can be shown again.
            loadingDialog.hide();
        }
    }

    @Override
    public void onEditStarted() {
        if (listView != null) {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        if (drawerMenu != null) {
            drawerMenu.setTouchModeAbove(2);
        }

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBottomBarVisible(false);
        }
    }

    /**
     * Shared by onResume and onEditEnded; the bottom bar is toggled only when the host is
     * MainActivity.
     */
    private void enableRefresh() {
        if (listView != null) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBottomBarVisible(true);
        }
    }

    @Override
    public void onEditEnded() {
        enableRefresh();

        if (drawerMenu != null) {
            drawerMenu.setTouchModeAbove(1);
        }
    }

    @Override
    public void onBooksEmptied() {
        // Both views are null before onCreateView, so the switch is skipped then.
        if (listView != null && emptyView != null) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void filterBooks(String query) {
        // Scrolls the helper to the matching book; does nothing before onCreateView.
        if (bookshelfHelper != null) {
            bookshelfHelper.scrollToBook(query);
        }
    }

    public void setPendingQuery(String pendingQuery) {
        this.pendingQuery = pendingQuery;
    }

    /**
     * Closes an open directory first, otherwise leaves edit mode. The return value tells the host
     * whether the back press was consumed.
     */
    public boolean handleBackPressed() {
        boolean handled = false;
        if (bookshelfHelper != null) {
            if (bookshelfHelper.isInDir()) {
                bookshelfHelper.closeDir();
                handled = true;
            } else if (bookshelfHelper.isEditMode()) {
                bookshelfHelper.exitEditMode();
                handled = true;
            }
        }

        return handled;
    }

    private void showGuide() {
       // In night theme the notice shows for 4000 ms, then hides unless the activity is destroyed.
       // Tapping the change button hides it sooner.
       if(ReadSetting.getInstance().isNightTheme()){
           noticeView.setVisibility(View.VISIBLE);
           new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   if(!activity.destroyed){
                       hideNotice();
                   }
               }
           }, 4000);
       }
    }

    private void hideNotice() {
        if (noticeView != null)
            noticeView.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The add-book dialog is updated only if it was ever opened.
        super.onConfigurationChanged(newConfig);
        if (addBookDialog != null) {
            addBookDialog.onContentChanged();
        }
    }
}
