/*
 * Hosts the app's four main tabs: bookshelf, discovery, community and personal. Each tab is a
 * fragment in a ViewPager, driven by a TabIndicator, with a sliding side menu attached to the
 * activity. Other screens reach it through startTab and startBook. Both switch tabs in place when
 * the caller is already this activity, and otherwise send an intent whose tabindex and bookid
 * extras are read by onCreate or onNewIntent. Each time the activity resumes, it re-finds the
 * shelf fragment, refreshes the shelf, checks for updates and recomputes the personal tab badge.
 * Update results and REFRESH_ACTION broadcasts both end in refreshPersonalFragment.
 */
package com.zalratec.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.ReaderApplication;
import com.zalratec.control.MessageThread;
import com.zalratec.control.StatisticsReporter;
import com.zalratec.control.UpdateManager;
import com.zalratec.control.UserManager;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.service.MainService;
import com.zalratec.util.StatusBarUtil;
import com.zalratec.util.StringUtils;
import com.zalratec.view.MenuController;
import com.zalratec.widget.ControlledViewPager;
import com.zalratec.widget.FitSystemWindowsRLayout;
import com.zalratec.widget.TabIndicator;
import com.zalratec.widget.slidingmenu.SlidingMenu;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;
import com.utils.log.Log.Logger;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener, FitSystemWindowsRLayout.InsetsListener
{
    /**
     * TAB_TITLES, TAB_HIDDEN and TAB_ICONS are matched by index. Entry i in each array describes
     * the same tab, so all three must change together.
     */
    private static final int[] TAB_TITLES = {
            R.string.main_tab_bookshelf_name, R.string.main_tab_find_name, R.string.main_tab_community,
            R.string.main_tab_person_name
    };

    /**
     * Every entry is false, so buildTabItems includes all four tabs whatever
     * AppConfig.showHiddenTabs is set to.
     */
    private static final boolean[] TAB_HIDDEN = {
            false, false, false, false
    };

    private static final int[] TAB_ICONS = {
            R.drawable.ic_tab_bookshelf, R.drawable.ic_tab_discovery, R.drawable.ic_tab_community,
            R.drawable.ic_tab_personal
    };

    public static final int TABINDEX_DISCOVERY = 1;
    public static final int TABINDEX_PERSONAL = 3;

    private ControlledViewPager viewPager;
    private TabIndicator tabIndicator;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * The shelf fragment that onBackPressed and onResume work with. getItem sets it for a new
     * fragment, and onResume re-reads it from the fragment manager.
     */
    private BookShelfFragment bookShelfFragment;
    private long lastBackPressTime;
    /**
     * A book id waiting for the shelf fragment to be created. getItem hands it over once and then
     * clears it.
     */
    private String pendingBookId = null;

    /**
     * Set after the first update dialog is shown. It blocks any further dialog for the life of
     * this activity instance, and it also controls the last argument passed to checkUpdate.
     */
    private boolean updateDialogShown = false;

    private RefreshReceiver refreshReceiver = null;
    /**
     * Broadcast action that makes RefreshReceiver call refreshPersonalFragment. The static
     * initLoadingView sends it.
     */
    public static String REFRESH_ACTION = "REFRESH_INDICATOR";

    public static void startTab(Context context, int tabIndex)
    {
        // When the caller is this activity, the tab switches directly and no intent is built.
        if (context instanceof com.zalratec.activity.MainActivity)
        {
            // if current instance, do not create a new one
            MainActivity mainActivity = (MainActivity) context;
            mainActivity.selectTab(tabIndex);
        }
        else
        {
            Intent intent = new Intent(context, com.zalratec.activity.MainActivity.class);
            intent.putExtra("tabindex", tabIndex);
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainActivity in the
            // task, so that instance is the one brought back.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public static void startBook(Context context, String bookId)
    {
        if (context instanceof com.zalratec.activity.MainActivity)
        {
            MainActivity mainActivity = (MainActivity) context;
            // Page 0 is the bookshelf, and the book id is passed to the shelf fragment through
            // selectTabAndBook.
            mainActivity.selectTabAndBook(0, bookId);
        }
        else
        {
            Intent intent = new Intent(context, com.zalratec.activity.MainActivity.class);
            intent.putExtra("tabindex", 0);
            intent.putExtra("bookid", bookId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_main, false);
        initSlidingMenu();
        initPagerAdapter();

        StatusBarUtil.setColor(this, R.color.transparent, false);
        ((FitSystemWindowsRLayout) findViewById(R.id.main_layout)).setFitsListener(this);
        viewPager = (ControlledViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        tabIndicator = (TabIndicator) findViewById(R.id.tabindicator);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setTitle(buildTabItems());
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Opens on the tabindex extra, or page 2 when it is absent. A bookid extra is handed to
        // the shelf fragment when the adapter creates it.
        pendingBookId = getIntent().getStringExtra("bookid");
        // A fresh launch without a tabindex extra opens page 2. onNewIntent uses 0 as its default
        // instead.
        viewPager.setCurrentItem(getIntent().getIntExtra("tabindex", 2));
        editPanel = (ViewGroup) findViewById(R.id.edit_pannnel);
        dirPanel = (ViewGroup) findViewById(R.id.dir_pannel);
        statusView = findViewById(R.id.view_status);
        statusBehindView = findViewById(R.id.view_status_behind);

        // The discovery tab (page 1) shows a badge only while DiscoveryFragment reports its cache
        // as enabled.
        setTabBadge(1, DiscoveryFragment.isCacheEnabled());

        StatisticsReporter.getInstance().sendReport();
        QHStatAgent.onError(this);
        QHStatAgent
                .setUserId(this, UserManager.getDeviceKey());
        if (AppConfig.debug)
        {
            QHStatAgent.setLoggingEnabled(true);
        }
        QHStatAgent.onEvent(this, "tab001");

        refreshReceiver = new RefreshReceiver();
        // Registered here and unregistered in onDestroy, so REFRESH_ACTION broadcasts reach only
        // an activity that is still alive.
        registerReceiver(refreshReceiver, refreshReceiver.createFilter());
    }

    private ViewGroup editPanel = null;
    private ViewGroup dirPanel = null;

    /**
     * Wraps the sliding menu made in initSlidingMenu. The shelf fragment receives it through
     * setPanels, and touch mode, back handling and onResume go through it.
     */
    private MenuController slidingMenuController = null;

    public void setScrollEnabled(boolean isEnabled)
    {
        if (viewPager != null)
        {
            viewPager.setScrollble(isEnabled);
        }
    }

    /** Hides the tab bar while the shelf's edit panel shows. */
    public void setBottomBarVisible(boolean visible)
    {
        tabIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void initPagerAdapter()
    {
        // FragmentPagerAdapter calls getItem only when no fragment for that position exists yet in
        // the fragment manager. Fragments restored after recreation therefore skip this code,
        // which is why onResume looks the shelf fragment up again.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager())
        {

            @Override
            public int getCount()
            {
                return 4;
            }

            @Override
            public Fragment getItem(int position)
            {
                Fragment fragment = null;
                switch (position)
                {
                case 0:
                    BookShelfFragment bsf = new BookShelfFragment();
                    fragment = bsf;
                    // The shelf fragment gets the activity's edit panel, directory panel and menu
                    // controller, because those views live in the activity layout and not in the
                    // fragment.
                    bsf.setPanels(editPanel, dirPanel, slidingMenuController);
                    // The pending book id is delivered only once. It is cleared after use, so a
                    // shelf fragment created later does not repeat the query.
                    if (!TextUtils.isEmpty(pendingBookId))
                    {
                        bsf.setPendingQuery(pendingBookId);
                        pendingBookId = null;
                    }
                    // Only the first shelf fragment created is kept here. onResume replaces it
                    // with whatever shelf fragment the manager holds at that point.
                    if (bookShelfFragment == null)
                    {
                        bookShelfFragment = bsf;
                    }
                    break;
                case 1:
                    fragment = new DiscoveryFragment();
                    break;
                case 2:
                    fragment = new CommunityFragment();
                    break;
                case 3:
                    fragment = new PersonalFragment();
                    break;
                }
                return fragment;
            }
        };

    }

    /**
     * Builds the indicator items in array order and leaves out hidden tabs unless
     * AppConfig.showHiddenTabs is set. Item positions match pager pages only while no tab is left
     * out.
     */
    private ArrayList<TabIndicator.TabItem> buildTabItems()
    {
        ArrayList<TabIndicator.TabItem> items = new ArrayList<TabIndicator.TabItem>();

        for (int i = 0; i < TAB_HIDDEN.length; ++i)
        {
            if (AppConfig.showHiddenTabs || !TAB_HIDDEN[i])
            {
                items.add(new TabIndicator.TabItem(TAB_TITLES[i], TAB_ICONS[i]));
            }
        }

        return items;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (refreshReceiver != null)
        {
            unregisterReceiver(refreshReceiver);
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.actionbar_imagebutton_search:
        {
            Intent intent = new Intent(this, SearchActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtra("bundle", bundle);
            startActivity(intent);
            QHStatAgent.onEvent(this, "shujia009");
            break;
        }
        default:
            Logger.warn("MainActivity", "unknown click");
            break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // When no tabindex extra is present, a new intent falls back to page 0 (the bookshelf),
        // unlike onCreate.
        int tabIndex = intent.getIntExtra("tabindex", 0);
        String bookid = intent.getStringExtra("bookid");

        selectTabAndBook(tabIndex, bookid);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Intent msg = new Intent(this, MainService.class);
        // Runs on every start. startService delivers a new start request to MainService each time.
        startService(msg);
    }

    @Override
    protected void onResume()
    {
        Logger.debug("MainActivity", "on resume");
        super.onResume();
        // The fragment manager may hold fragments that getItem never created, such as after a
        // restore. Searching it makes sure the shelf fragment in use is the one being refreshed.
        List<Fragment> fs = getSupportFragmentManager().getFragments();
        if (fs != null)
        {
            for (int i = 0; i < fs.size(); i++)
            {
                if (fs.get(i) instanceof BookShelfFragment)
                {
                    bookShelfFragment = (BookShelfFragment) fs.get(i);
                    break;
                }
            }
        }

        if (bookShelfFragment != null)
        {
            bookShelfFragment.requestReload();
            // The panels are set again on each resume, so a restored shelf fragment also gets the
            // current activity's views.
            bookShelfFragment.setPanels(editPanel, dirPanel, slidingMenuController);
        }

        if (slidingMenuController != null)
        {
            if (slidingMenuController.isMenuOpen())
            {
                slidingMenuController.onOpen();
            }
        }

        if (viewPager != null && slidingMenuController != null)
        {

            // Applies the same touch-mode rule as onPageSelected: one mode on the shelf page and
            // another on every other page. This keeps the menu matching the current page after the
            // activity returns.
            slidingMenuController
                    .setTouchModeAbove(viewPager.getCurrentItem() == 0 ? 1 : 2);
        }
        UserManager.getInstance().checkNotifications();

        // mainStateListener is passed on every resume, and onPause removes it, so update callbacks
        // only reach a resumed activity.
        UpdateManager.getInstance(this).checkUpdate(true, mainStateListener, !updateDialogShown);

        // The personal tab badge shows if either an update entry or a user notification needs
        // attention.
        setTabBadge(3, UpdateManager.getInstance(this).shouldShowTabEntry()
                || UserManager.getInstance().isNeedIndicator());

        MessageThread.getInstance().sendEvent(MessageThread.Event.CHECK_PERSONAL_INFO, null);

    }

    /**
     * Acts on the update type. Type 3 shows a dialog that closes the activity, type 4 shows a
     * cancellable dialog, and type 2 only refreshes the personal badges. Any other type does
     * nothing.
     */
    private UpdateManager.UpdateListener mainStateListener = new UpdateManager.UpdateListener() {

        @Override
        public void onUpdateAvailable(UpdateManager.VersionInfo versionInfo)
        {
            if (versionInfo.updateType == 3)
            {
                showUpdateDialog(versionInfo.desc, false);
            }
            else if (versionInfo.updateType == 2)
            {
                refreshPersonalFragment();
            }
            else if (versionInfo.updateType == 4)
            {
                showUpdateDialog(versionInfo.desc, true);
            }

        }

        @Override
        public void onUpToDate()
        {
        }

        @Override
        public void onError(String errMsg)
        {

        }

    };

    @Override
    protected void onPause()
    {
        super.onPause();
        UpdateManager.getInstance(this).removeListener(mainStateListener);
    }

    @Override
    public void onBackPressed()
    {
        if (viewPager != null)
        {
            // On the shelf page, the shelf fragment handles back first. When it returns true, the
            // press is used up and none of the steps below run.
            if (viewPager.getCurrentItem() == 0)
            {
                if (bookShelfFragment != null)
                {
                    if (bookShelfFragment.handleBackPressed())
                    {
                        // return if isEditmode has been cancelled;
                        return;
                    }

                }
            }
        }

        if (slidingMenuController != null && slidingMenuController.isMenuOpen())
        {
            slidingMenuController.setBehindEnabled(true);
        }
        else if (TaskUtils.isRunning())
        {
            finish();
        }
        else
        {
            long currentBackPressTime = System.currentTimeMillis();
            // A second press within 2000 ms of the toast finishes the activity. For example, a
            // press at t shows the toast, a press at t+1500 finishes, and a press at t+2500 shows
            // the toast again and restarts the window.
            if (currentBackPressTime - lastBackPressTime > 2000)
            {
                Toast.makeText(this, R.string.system_quit_hint, Toast.LENGTH_SHORT).show();
                lastBackPressTime = currentBackPressTime;
            }
            else
            {
                finish();
            }
        }

    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            tabIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position)
        {
            tabIndicator.onPageSelected(position);
            if (slidingMenuController != null)
            {
                slidingMenuController
                        .setTouchModeAbove(position == 0 ? 1 : 2);
            }
            // Maps pages to event names that are not in page order. Page 2 reports "tab004" and
            // page 3 reports "tab003".
            String tab;

            switch (position)
            {
            case 0:
                tab = "tab001";
                break;
            case 1:
                tab = "tab002";
                break;
            case 2:
                tab = "tab004";
                break;
            case 3:
                tab = "tab003";
                break;
            default:
                tab = "tab001";
                break;
            }
            QHStatAgent.onEvent(MainActivity.this, tab);
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            tabIndicator.onPageScrollStateChanged(state);
        }

    };

    /**
     * Finds a personal fragment that already exists and refreshes its badges, then resets the tab
     * 3 badge. Here the badge uses only the user indicator, while onResume also takes the update
     * entry into account.
     */
    private void refreshPersonalFragment()
    {
        List<Fragment> fs = getSupportFragmentManager().getFragments();
        PersonalFragment pf = null;
        if (fs != null)
        {
            for (int i = 0; i < fs.size(); i++)
            {
                if (fs.get(i) instanceof PersonalFragment)
                {
                    pf = (PersonalFragment) fs.get(i);
                    break;
                }
            }
        }

        if (pf != null)
        {
            pf.refreshBadges();
        }

        setTabBadge(3,
                UserManager.getInstance().isNeedIndicator());
    }

    /**
     * Does nothing if called before onCreate has set up the indicator.
     */
    public void setTabBadge(int position, boolean isShowBadge)
    {
        if (tabIndicator != null)
        {
            tabIndicator.showBadge(position, isShowBadge);
        }
    }

    private class RefreshReceiver extends BroadcastReceiver
    {

        public IntentFilter createFilter()
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(REFRESH_ACTION);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (StringUtils.isEmpty(action))
            {
                return;
            }
            if (action.equals(REFRESH_ACTION))
            {
                refreshPersonalFragment();
            }
        }

    }

    /**
     * Static, so any code can trigger a personal badge refresh without a reference to the
     * activity. The broadcast goes out through the application context and is handled by
     * RefreshReceiver if an instance is registered.
     */
    public static void initLoadingView()
    {
        Intent i = new Intent(REFRESH_ACTION);
        ReaderApplication.getAppContext().sendBroadcast(i);
    }

    private void initSlidingMenu()
    {
        SlidingMenu menu = new SlidingMenu(this);
        menu.setMode(0);
        menu.setTouchModeAbove(1);
        menu.setTouchModeBehind(1);
        menu.setShadowWidth(TaskUtils.dpToPx(5.0f, this));
        menu.setShadowDrawable(R.drawable.background_menu);
        menu.setBehindWidth(TaskUtils.dpToPx(250.0f, this));
        menu.setFadeDegree(0.35f);
        // Attaches the menu to the whole activity window, and wraps it in MenuController so the
        // rest of the class never touches SlidingMenu directly.
        menu.attachToActivity(this, 1, true);
        menu.setMenu(R.layout.layout_menu);
        slidingMenuController = new MenuController(menu);
    }

    /**
     * When isSoft is false, tapping OK opens the update screen and finishes this activity, and any
     * dismissal also finishes it, so the user cannot go on without updating. When isSoft is true,
     * the dialog can be cancelled with a second button or by touching outside it.
     */
    private void showUpdateDialog(String desc, final boolean isSoft)
    {
        if (updateDialogShown)
        {
            return;
        }

        WarningDialog dialog = new WarningDialog(this);
        dialog.setTitle(R.string.update_dialog_title);
        dialog.setMessage(desc);

        dialog.setFinishButton(R.string.system_ok, new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MainActivity.this, VersionUpdateActivity.class);
                intent = UpdateManager.getInstance(MainActivity.this).putUpdateExtras(intent);
                TaskUtils.startActivity(MainActivity.this, intent);
                if (!isSoft)
                {
                    finish();
                }

            }
        });

        dialog.setCanceledOnTouchOutside(isSoft);
        if (isSoft)
        {
            dialog.setSecondButton(R.string.system_cancel, null);
        }
        else
        {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {

                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    finish();

                }
            });
        }

        dialog.show();

        // Set only after show(), so a call that returns early at the top never marks a dialog as
        // shown.
        updateDialogShown = true;
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        Logger.debug("MainActivity", "onConfigurationChanged()");
        super.onConfigurationChanged(config);
    }

    private View statusView = null;
    private View statusBehindView = null;

    /**
     * Makes both status-bar placeholder views as tall as the top system inset, so the content
     * below them starts under the status bar. Returning true reports the insets as handled.
     */
    @Override
    public boolean onSystemInsetsChanged(Rect insets)
    {
        if (statusView != null)
        {
            ViewGroup.LayoutParams params = statusView.getLayoutParams();
            if (params != null)
            {
                params.height = insets.top;
                statusView.setLayoutParams(params);
            }
        }

        if (statusBehindView != null)
        {
            ViewGroup.LayoutParams params = statusBehindView.getLayoutParams();
            if (params != null)
            {
                params.height = insets.top;
                statusBehindView.setLayoutParams(params);
            }
        }

        return true;
    }

    private void selectTab(int tab)
    {
        // setCurrentItem is skipped when the tab is already showing, so no extra page-change event
        // or statistics event fires.
        if (viewPager.getCurrentItem() != tab)
        {
            viewPager.setCurrentItem(tab);
        }
    }

    private void selectTabAndBook(int tabIndex, String bookid)
    {
        // The switch is made without animation. The book id then goes only to a shelf fragment
        // that already exists in the fragment manager, and nothing keeps it if there is none.
        viewPager.setCurrentItem(tabIndex, false);
        if (!TextUtils.isEmpty(bookid))
        {
            List<Fragment> fs = getSupportFragmentManager().getFragments();
            if (fs != null)
            {
                for (int i = 0; i < fs.size(); i++)
                {
                    if (fs.get(i) instanceof BookShelfFragment)
                    {
                        ((BookShelfFragment) fs.get(i)).setPendingQuery(bookid);
                        break;
                    }
                }
            }
        }
    }
}
