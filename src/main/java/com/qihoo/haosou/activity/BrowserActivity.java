/*
 * Hosts the main browser screen and drives most of its behaviour through the event bus. onCreate
 * sets this as the foreground activity, registers on the bus, locks portrait, adds four fragments
 * to one container, creates helpers, queues a post-init task, handles the launch intent, records
 * the session source and starts watching layout for the soft keyboard. The onEvent* handlers open
 * other screens, toggle night mode, process pull-data intents, queue pending tasks and exit the
 * app. onDestroy undoes the setup: it clears the foreground activity, unregisters from the bus and
 * registry, detaches helpers, unloads plugins, removes the overlay, persists config and posts a
 * sticky ActivityState.OTHER.
 */
package com.qihoo.haosou.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;

import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou._public.events.AppExitEvent;
import com.qihoo.haosou._public.events.LocationRequestEvent;
import com.qihoo.haosou._public.events.ThemeChangeEvent;
import com.qihoo.haosou._public.events.ToggleNightModeEvent;
import com.qihoo.haosou._public.funccount.UrlCount;
import com.qihoo.haosou._public.http.CookieMgr;
import com.qihoo.haosou.config.AppConfig;
import com.qihoo.haosou.config.LocationStore;
import com.qihoo.haosou.core.prefs.PreferenceUtil;
import com.qihoo.haosou.download.DownloadManager;
import com.qihoo.haosou.events.ActivityState;
import com.qihoo.haosou.events.BackPressedEvent;
import com.qihoo.haosou.events.BrowserResumeEvent;
import com.qihoo.haosou.events.ExitAppRequestEvent;
import com.qihoo.haosou.events.HandleIntentEvent;
import com.qihoo.haosou.events.HideMenuEvent;
import com.qihoo.haosou.events.OpenDownloadEvent;
import com.qihoo.haosou.events.OpenHistoryEvent;
import com.qihoo.haosou.events.OpenMsgInfoEvent;
import com.qihoo.haosou.events.OpenSettingsEvent;
import com.qihoo.haosou.events.PendingTaskEvent;
import com.qihoo.haosou.events.PullDataIntentEvent;
import com.qihoo.haosou.fragment.BrowserFragment;
import com.qihoo.haosou.fragment.SearchFloatFragment;
import com.qihoo.haosou.fragment.TabBaseFragment;
import com.qihoo.haosou.fragment.WebviewTabsFragment;
import com.qihoo.haosou.helper.ActivityRegistry;
import com.qihoo.haosou.helper.DataHelper;
import com.qihoo.haosou.helper.IntentHandler;
import com.qihoo.haosou.helper.PushHelper;
import com.qihoo.haosou.msearchpublic.util.Logger;
import com.qihoo.haosou.loader.PluginLoader;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.tools.ActivityLauncher;
import com.qihoo.haosou.tools.MenuHelper;
import com.qihoo.haosou.ui.FloatHelper;
import com.qihoo.haosou.ui.SideMenuHelper;
import com.qihoo.haosou.update.PullDataManager;

import java.util.ArrayList;

import com.qihoo.haosou.utils.JavaScriptFilter;

public class BrowserActivity extends BaseActivity {
    private SideMenuHelper sideMenuHelper = null;
    private FloatHelper floatHelper = null;
    private PushHelper pushHelper = null;
    private DataHelper dataHelper = null;
    private BroadcastReceiver downloadReceiver;
    private View overlayView;
    private Object token;
    /**
     * Filled by onEventMainThread(PendingTaskEvent); this includes the PostInitTask from postInit,
     * because the activity registers on the bus before posting it.
     */
    ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
    boolean paused = false;
    private Handler handler = new Handler();

    /**
     * Static, so the value outlives a single activity instance; onNewIntent overwrites it only
     * with a non-empty extra.
     */
    private static String shortcutQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QihooApplication.getInstance().setForegroundActivity(this);
        QEventBus.getEventBus().register(this);
        // Forces portrait only when another orientation is requested, which avoids a needless
        // orientation change.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // An idle handler that returns false is removed by the MessageQueue after its first run.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                return false;
            }

        });
        setContentView(R.layout.activity_browser);

        // The layout must be set before this call so that main_container exists for the fragments.
        addFragments();

        initHelpers(this);

        // Must follow registration on the bus, or the PendingTaskEvent it posts would not reach
        // this activity's handler.
        postInit(this);

        Intent intent = getIntent();
        // hasInit is false on first creation; onNewIntent passes true for intents that arrive once
        // the activity is running.
        handleIntent(intent, false);
        recordLaunchSource(intent);

        observeLayout();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug("shareCore", "On ReStart at Browser Activity!");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("shareCore", "On Resume at Browser Activity!");

        // With a null intent, a new session is recorded with source "user".
        recordLaunchSource((Intent) null);
        QEventBus.getEventBus().post( new LocationRequestEvent(true, false));
        QEventBus.getEventBus().post( new BrowserResumeEvent() );
    }

    @Override
    protected void onDestroy() {
        QihooApplication.getInstance().setForegroundActivity(null);
        QEventBus.getEventBus().unregister(this);
        sideMenuHelper = null;
        floatHelper = null;
        pushHelper = null;
        // detach is called before the field is cleared; this assumes initHelpers ran in onCreate.
        dataHelper.detach();
        dataHelper = null;
        PluginLoader.getInstance().unload();
        ActivityRegistry.getInstance().unregister(this);
        if (downloadReceiver != null) {
            try {
                // The IllegalArgumentException is thrown when the receiver is not currently
                // registered; it is logged and the field is left unchanged.
                unregisterReceiver(downloadReceiver);
                downloadReceiver = null;
            } catch (IllegalArgumentException e) {
                Logger.error(e);
            }
        }
        if (token != null) {
            new Handler().removeCallbacksAndMessages(token);

        }
        // Clears any running animation before removing the overlay from the content frame, then
        // drops the reference.
        if (overlayView != null) {
            overlayView.clearAnimation();
            ((FrameLayout) findViewById(android.R.id.content)).removeView(overlayView);
            overlayView = null;
        }
        releaseResources();
        // Posted sticky so subscribers that register later still see that this activity is no
        // longer active.
        QEventBus.getEventBus().postSticky(ActivityState.OTHER);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // An intent without a non-empty "shortcut_query" leaves the previous static value in
            // place.
            String qid = intent.getStringExtra("shortcut_query");
            if (!TextUtils.isEmpty(qid)) {
                shortcutQuery = qid;
            }
        }
        handleIntent(intent, true);
        recordLaunchSource(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("shareCore", "on Pause In Browser Activity!");
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
            }
            
        }, 500);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The superclass result is returned unchanged; the menu key is only forwarded as a side
        // effect to a BrowserFragment.
        boolean res = super.onKeyUp(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Fragment fragment = getCurrentFragment();
            if (fragment != null
                    && fragment instanceof BrowserFragment) {
                ((BrowserFragment) fragment).onMenuKeyUp();
            }
        }
        return res;
    }

    /**
     * Translates "visible" into the fragment's "hidden" flag; if the current fragment is not a
     * BrowserFragment, nothing happens.
     */
    private void setBrowserVisible(boolean bShow) {
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof BrowserFragment) {
            ((BrowserFragment) fragment).setBrowserHidden(!bShow);
        }
    }

    private void observeLayout() {
        final View content = getWindow().getDecorView().findViewById(android.R.id.content);
        ViewTreeObserver vto = content.getViewTreeObserver();
        // Runs on every layout pass of the content view, so keyboard show and hide both update
        // browser visibility.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                // A large gap between the root view and the visible frame means the soft keyboard is showing
                int heightDiff = content.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 200) {
                    setBrowserVisible(false);
                } else {
                    setBrowserVisible(true);
                }
            }
        });
    }

    private void addFragments() {
        // All four fragments share main_container, so the order of adding decides their stacking
        // in that container.
        addFragment(SearchFloatFragment.class, R.id.main_container);
        addFragment(BrowserFragment.class, R.id.main_container);
        addFragment(WebviewTabsFragment.class, R.id.main_container);
        addFragment(TabBaseFragment.class, R.id.main_container);
    }

    private void initHelpers(Activity activity) {
        // The helpers are created with this activity; the DataHelper is attached here and detached
        // in onDestroy, and the registry entry is removed there as well.
        pushHelper = new PushHelper(this);
        sideMenuHelper = new SideMenuHelper(this);
        floatHelper = new FloatHelper(this);
        dataHelper = new DataHelper();
        dataHelper.attach(this);
        ActivityRegistry.getInstance().register(this);
    }

    private void postInit(Activity activity) {
        // Wraps the post-init work in a PendingTaskEvent, which this activity's own handler
        // appends to pendingTasks.
        QEventBus.getEventBus().post(new PendingTaskEvent(new PostInitTask(this, activity)));
    }

    /**
     * Runs on a background thread, so starting the push service does not block the UI.
     */
    public void onEventBackgroundThread(PushServiceStartEvent event) {
        QihooApplication.getInstance().startPushService();
    }

    public void onEventMainThread(PullDataStartEvent event) {
        PullDataManager.getInstance().startPull(true);
    }

    public void onEventMainThread(ExitAppRequestEvent event) {
        // In debug mode, runtime debug flags are reset before exiting: hidden parts are turned
        // off, logging is disabled, JS injection is switched on and debug is cleared.
        if (Logger.isDebug()) {
            LocationStore.sShowHideParts = false;
            Logger.logEnabled = false;
            if (!JavaScriptFilter.getInstance().isJsInjectOn()) {
                JavaScriptFilter.getInstance().setJsInjectOn(true);
            }

            Logger.setDebug(false);
        }

        QihooApplication.getInstance().clearChannelHeader();
        QEventBus.getEventBus().post(new AppExitEvent());

        UrlCount.functionCount(UrlCount.FunctionCount.ExitApp);
        // finish leads to onDestroy, which performs the actual resource release.
        finish();
    }

    private void releaseResources() {
        // Shuts down downloads and flushes config before marking the app as not running, then
        // stores "first_install" or "open" for the push side to read.
        DownloadManager.getInstance().shutdown();
        AppConfig.flush();
        AppConfig.setRunning(false);
        
        boolean firstInstall = AppConfig.isFirstInstall();
        String firstOrOpen ="";
        if (firstInstall != false){
            firstOrOpen = "first_install";
        }else{
            firstOrOpen = "open";
        }
        PreferenceUtil.putString(QihooApplication.getInstance(), "push_app_first_or_open", firstOrOpen);
    }

    private void handleIntent(final Intent intent, boolean hasInit) {
        // A null intent is ignored, for example one carried by a HandleIntentEvent that has none.
        if (intent == null) {
            return;
        } else {
            IntentHandler.getInstance().handle(intent, this, hasInit);
        }
    }

    public void onEventMainThread(HandleIntentEvent event) {
        handleIntent(event.intent, event.hasInit);
    }

    public void onEventMainThread(HideMenuEvent event) {
        MenuHelper.hideMenu(this);
    }

    public void onEventMainThread(BackPressedEvent event) {
        this.onBackPressed();
    }

    public void onEventMainThread(PendingTaskEvent event) {
        // Tasks are appended in arrival order; this handler does not run them.
        pendingTasks.add(event.task);
    }

    public void onEventMainThread(PullDataIntentEvent event) {
        if (event != null) {
            int method = event.method;
            Intent intent = event.intent;
            // Method 3 routes to processIntent and method 4 to processNotifyIntent; any other
            // value, or a null intent, is ignored.
            switch (method) {
                case 3:
                    if (intent != null) {
                        PullDataManager.getInstance().processIntent(this, intent);
                    }
                    break;
                case 4:
                    if (intent != null) {
                        PullDataManager.getInstance().processNotifyIntent(this, intent);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void onEventMainThread(ToggleNightModeEvent event) {
        int nightTheme = 0;
        // Flips between 0 and 1: theme 0 becomes 1, and any other id, such as 1 or 2, becomes 0.
        if (AppConfig.getThemeId() == 0) {
            nightTheme = 1;
        } else {
            nightTheme = 0;
        }
        AppConfig.setThemeId(nightTheme);
        UrlCount.functionCount(UrlCount.FunctionCount.NightTheme);
        UrlCount.functionCount(UrlCount.FunctionCount.NightThemeStat,
                nightTheme > 0);

        // Stored in multi-process preferences so other processes can read the theme id, and also
        // set as the cache version.
        getSharedPreferences("urlconfig_name", MODE_MULTI_PROCESS).edit().putInt("themeId", nightTheme).apply();
        QihooApplication.getInstance().setCacheVersion(nightTheme);

        // Only the switch back to day reapplies Theme_Daylight and sets the "day" cookie; the
        // switch to night relies on subscribers of the change event.
        if (nightTheme == 0) {
            setTheme(R.style.Theme_Daylight);
            applyDayTheme();
            CookieMgr.setNightModeCookie(getApplicationContext(),"day");
        }
        // Posted sticky on both the default bus and the "theme_event" bus, so late subscribers on
        // either one receive the current theme.
        QEventBus.getEventBus().postSticky(new ThemeChangeEvent(nightTheme));
        QEventBus.getEventBus("theme_event").postSticky(new ThemeChangeEvent(nightTheme));
    }

    private void applyDayTheme() {
    }

    private void recordLaunchSource(Intent intent) {
        // The source is recorded only when a new session begins; an explicit "from" extra wins,
        // otherwise the intent's data, url and query decide between "user" and "other".
        if (QihooApplication.getInstance().getSessionManager().isNewSession()) {
            String from = "user";
            if (intent != null) {
                from = intent.getStringExtra("from");
                if (TextUtils.isEmpty(from)) {
                    getCallingPackage();
                    if (TextUtils.isEmpty(intent.getDataString())
                            && TextUtils.isEmpty(intent
                            .getStringExtra("url"))
                            && TextUtils.isEmpty(intent
                            .getStringExtra("query"))) {
                        from = "user";// 用户点击图标进入
                    } else {
                        from = "other";// 其他来源会话
                    }
                }
            }
            QihooApplication.getInstance().getSessionManager().startSession(from);
        }
    }

    public void onEventMainThread(OpenSettingsEvent event) {
        // Each menu action launches its screen and then counts the use for statistics.
        new ActivityLauncher(this).target(SettingsActivity.class).start();
        UrlCount.functionCount(UrlCount.FunctionCount.MenuSetting);
    }

    public void onEventMainThread(OpenHistoryEvent event) {
        new ActivityLauncher(this).target(FavoritesAndHistoryActivity.class).start();
        UrlCount.functionCount(UrlCount.FunctionCount.MenuHistory);
    }

    public void onEventMainThread(OpenDownloadEvent event) {
        new ActivityLauncher(this).target(DownloadActivity.class).start();
        UrlCount.functionCount(UrlCount.FunctionCount.MenuDownload);
    }

    public void onEventMainThread(OpenMsgInfoEvent event) {
        // Started for a result with request code 44444, so any result returns to this activity's
        // onActivityResult.
        startActivityForResult(new Intent(BrowserActivity.this,
                MsgInfoActivity.class), 44444);
        UrlCount.functionCount(UrlCount.FunctionCount.MenuMsgInfo);
    }
}
