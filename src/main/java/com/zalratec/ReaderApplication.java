/*
 * Sets up the reader app at process start. Only the main process runs the full sequence: locale,
 * thread pool policy, settings and data migration, image loader, update state, the message thread,
 * accounts, a one-time upgrade step per new version code, content rules, push and a background
 * job, then a community web page load. Other processes only configure account keys. The static
 * context and process name saved first in onCreate back the static helpers, which therefore depend
 * on onCreate having run.
 */
package com.zalratec;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalratec.control.ConfigManager;
import com.zalratec.control.GuideManager;
import com.zalratec.control.MessageThread;
import com.zalratec.control.UpdateManager;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.ImageLoaderConfig;
import com.zalratec.service.GuardService;
import com.zalratec.web.NovelWebView;
import com.utils.TaskUtils;
import com.utils.UrlUtils;
import com.utils.base.LocaleUtil;
import com.utils.log.Log.Logger;
import com.utils.config.AppConfig;
import com.utils.config.UrlConfigManager;
import com.utils.io.FileUtils;
import com.utils.io.ResourcePaths;
import com.utils.io.StoragePaths;

import java.io.File;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.conn.ssl.SSLSocketFactory;

import qihoo.cn.purify.PurifyFilter;
import qihoo.cn.searchtrans.SiteSearchRules;
import qihoo.cn.util.RuleFetcher;

public class ReaderApplication extends Application {
    static private Context sContext = null;
    private static String sProcessName;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug("reader application", "application create");

        // Both statics must be set before isMainProcess is called just below, because it reads
        // them.
        sContext = getApplicationContext();
        sProcessName = getProcessName(sContext);

        LocaleUtil.getInstance(this).init();
        // Secondary processes stop after account config, so nothing below this check runs in them.
        if (!isMainProcess()) {
            com.qihoo360.accounts.service.request.config.AccountConfig.init("YOUR_ACCOUNT_FROM", "YOUR_ACCOUNT_SIGN_KEY", "YOUR_ACCOUNT_CRYPT_KEY");
            return;
        } else {
            LocaleUtil.getInstance(this).applyLocale();
        }


        if (android.os.Build.VERSION.SDK_INT >= 11) {
            // Drop the oldest queued task instead of rejecting new ones when the pool is full
            ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).setRejectedExecutionHandler(
                    new ThreadPoolExecutor.DiscardOldestPolicy());
        }

        ConfigManager.loadSettings();
        // Data is migrated from the legacy directory to the current data directory on each
        // main-process start.
        String dst = StoragePaths.getInstance().getDataDir();
        String src = StoragePaths.getInstance().getLegacyDataDir();
        FileUtils.migrate(new File(src), new File(dst));

        ImageLoaderConfig.getImageLoader();

        UpdateManager.getInstance(this).loadState();

        MessageThread messageThread = MessageThread.getInstance();
        // The singleton thread may already have been started by an earlier start, and calling
        // start() on it again would throw IllegalThreadStateException.
        if (messageThread.getState() == Thread.State.NEW) {
            messageThread.start();
        }

        initAccounts();
        checkVersionUpgrade();
        AppConfig.clientId = TaskUtils.getClientId(this);
        loadRules();

        SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        initPush();

        if (android.os.Build.VERSION.SDK_INT >= 21) {
            GuardService.scheduleJob();
        }
        loadCommunityPage();

    }

    private void loadCommunityPage() {
        // Loads the community page in a web view that is created here and is not attached by this
        // code. The listener logs the milliseconds from page start to each progress update,
        // measured from mStartTime.
        String url = UrlConfigManager.getInstance().getUrl("NEW_COMMUNITY_URL");
        NovelWebView webView = new NovelWebView(this);
        webView.loadUrl(url);
        webView.setListener(new NovelWebView.WebErrorListener(){
            @Override
            public void onPageStarted(String link, Bitmap favicon) {
                super.onPageStarted(link, favicon);
                mStartTime = System.currentTimeMillis();
            }

            @Override
            public void onProgressChanged(int newProgress) {
                super.onProgressChanged(newProgress);
                Logger.verbose("communityFragment", "pre load page:" + (System.currentTimeMillis() - mStartTime));
            }
        });
    }
    long mStartTime;
    /**
     * Each rule set follows the same steps. The bundled asset is copied into the config directory
     * if no local copy exists, the local file is loaded, and the rule engine is asked to check for
     * an update with a fetcher that appends the common parameters to the given url. Translation
     * rules are handled on the calling thread; wap and search rules are handled in a background
     * task.
     */
    private void loadRules(){
        if (!FileUtils.exists("trans_rule.json", "config")){
            FileUtils.copyFromAssets("trans_rule.json", "config");
        }
        PurifyFilter.getInstance().loadRules(FileUtils.readFile("trans_rule.json", "config"));
        PurifyFilter.getInstance().checkAndUpdate(new RuleFetcher() {
            @Override
            public String fetch(String url) {
                return HttpUtils.getQuietly(UrlUtils.buildUrl(url + UrlConfigManager.getInstance().getCommonParams()));
            }
        }, FileUtils.readFile("trans_rule.json", "config"));
        TaskUtils.runInBackground(new Runnable(){
            @Override
            public void run() {
                if (!FileUtils.exists("wap_rule.json", "config")){
                    FileUtils.copyFromAssets("wap_rule.json", "config");
                }
                qihoo.cn.b.WapRuleEngine.getInstance().loadRules(FileUtils.readFile("wap_rule.json", "config"));
                qihoo.cn.b.WapRuleEngine.getInstance().checkAndUpdate(new RuleFetcher() {
                    @Override
                    public String fetch(String url) {
                        return HttpUtils.getQuietly(UrlUtils.buildUrl(url + UrlConfigManager.getInstance().getCommonParams()));
                    }
                }, FileUtils.readFile("wap_rule.json", "config"));

                if (!FileUtils.exists("search_rule.json", "config")){
                    FileUtils.copyFromAssets("search_rule.json", "config");
                }
                SiteSearchRules.getInstance().loadRules(FileUtils.readFile("search_rule.json", "config"));
                SiteSearchRules.getInstance().checkAndUpdate(new RuleFetcher() {
                    @Override
                    public String fetch(String url) {
                        return HttpUtils.getQuietly(UrlUtils.buildUrl(url + UrlConfigManager.getInstance().getCommonParams()));
                    }
                }, FileUtils.readFile("search_rule.json", "config"));
            }
        });
    }

    /**
     * Called once per new version code from checkVersionUpgrade, before the new code is stored. If
     * it throws, the stored code stays old and this runs again on the next start.
     */
    private void onVersionUpgrade(int lastVersion, int newVersion) {
        ConfigManager.getPrefs().edit()
                .putInt("update_last_type", 0).commit();
        AppConfig.showGuide = true;

        FileUtils.copyFromAssets("bc.config", "config");
        FileUtils.delete("uc.config", "config");

        // The speech resource is copied only when upgrading from version code 207 or later. A
        // first install reads lastVersion as 0 and skips it.
        if(lastVersion >= 207){
            StoragePaths sp = StoragePaths.getInstance();
            if(null != sp) FileUtils.copyFile(sp.getOldResourceDir() + "speakV1.irf",
                        ResourcePaths.getInstance().getResourceDir() + "speakv1.irf");
        }
        GuideManager.getInstance().resetGuide();
    }

    /**
     * Both getters return the same context, which is null until onCreate has run.
     */
    public static Context getAppContext() {
        return sContext;
    }

    public static Context getGlobalContext() {
        return sContext;
    }

    /**
     * Asks for at most 3000 running services and matches the full class name exactly. For example,
     * "com.zalratec.service.GuardService" matches, but "GuardService" alone does not.
     */
    public static boolean isServiceRunning(String serviceName) {
        ActivityManager manager = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(3000);
        if (serviceList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null if the package manager cannot find this package.
     */
    public static PackageInfo getPackageInfo() {
        PackageManager pm = sContext.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = pm.getPackageInfo(sContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo;
    }

    /**
     * 通过进程id获取进程名
     */
    private String getProcessName(Context context) {
        // Finds this process's name by matching its pid against the running app processes. Returns
        // an empty string when the context is null or no entry matches.
        if (context == null) return "";
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    public static String getProcessNameStatic() {
        return sProcessName == null ? "" : sProcessName;
    }

    /**
     * The main process is the one whose name equals the package name. An empty name counts as not
     * main, while an exception leaves the default of true.
     */
    public static boolean isMainProcess() {
        boolean isMainProcess = true;
        try {
            isMainProcess = !TextUtils.isEmpty(sProcessName) && sContext.getPackageName().equals(sProcessName);
        } catch (Throwable ignored) {
        }
        return isMainProcess;
    }

    private void initAccounts() {
        com.qihoo360.accounts.service.request.config.AccountConfig.init("YOUR_ACCOUNT_FROM",
                "YOUR_ACCOUNT_SIGN_KEY", "YOUR_ACCOUNT_CRYPT_KEY");
        // This listener always reports -1.0 for both coordinates to the account library.
        com.qihoo360.accounts.service.LocationHelper.setLocationListener(new com.qihoo360.accounts.service.request.listener.LocationListener() {
            @Override
            public double getLatitude() {
                return -1.0D;
            }

            @Override
            public double getLongitude() {
                return -1.0D;
            }
        });
        com.qihoo360.accounts.sso.svc.AccountService.init();

        com.qihoo.socialize.SocializeManager sess = com.qihoo.socialize.SocializeManager.getInstance(getApplicationContext());
        sess.registerPlatform("weixin", new com.qihoo.socialize.PlatformConfig("YOUR_WEIXIN_APP_ID"),
                com.qihoo.socialize.handler.WeixinLoginHandler.class.getName(), false);
        sess.registerPlatform("qq", new com.qihoo.socialize.PlatformConfig("YOUR_QQ_APP_ID"),
                com.qihoo.socialize.handler.QqLoginHandler.class.getName(), false);
    }

    /**
     * The last seen version code lives in the global-info preferences and defaults to 0, so a
     * fresh install counts as an upgrade. The upgrade step runs only when the installed code is
     * greater, for example stored 210 and installed 215. The same or a lower version does nothing.
     */
    private void checkVersionUpgrade() {
        SharedPreferences pref = getSharedPreferences("global-info", MODE_PRIVATE);
        if (pref == null) {
            return;
        }

        int lastVersion = pref.getInt("last-version-code", 0);
        PackageInfo pkg = ReaderApplication.getPackageInfo();
        if (pkg.versionCode > lastVersion) {
            SharedPreferences.Editor editor = pref.edit();
            onVersionUpgrade(lastVersion, pkg.versionCode);
            editor.putInt("last-version-code", pkg.versionCode);
            editor.commit();
        }
    }

    private void initPush() {
        com.xiaomi.mipush.sdk.MiPushClient.registerPush(this, AppConfig.MIPUSH_APP_ID, AppConfig.MIPUSH_APP_KEY);

        // Routes the push library's log output into the app's Logger, at error level when a
        // throwable is attached and info level otherwise.
        com.xiaomi.mipush.sdk.Logger.setLogger(this, new com.xiaomi.channel.commonutils.logger.LoggerInterface() {
            @Override
            public void log(String content, Throwable t) {
                Logger.error("mpush", content, t);
            }

            @Override
            public void log(String content) {
                Logger.info("mpush", content);
            }
        });

    }

    /**
     * Reads the FLAG_DEBUGGABLE bit of the application flags. Any exception, such as a null
     * context before onCreate, leaves the result false.
     */
    public static boolean isDebuggable() {
        boolean debuggable = false;

        try {
            ApplicationInfo appinfo = sContext.getApplicationInfo();
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {

        }

        return debuggable;
    }

}
