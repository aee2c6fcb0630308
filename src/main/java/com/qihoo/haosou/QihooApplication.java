/*
 * Sets up the app's process-wide state when the process starts, and shares it with the rest of the
 * program through the static getInstance. onCreate resolves the current process name first,
 * because the version, channel, uninstall-stat and plugin steps all branch on whether this is the
 * main or the plugin process. Heavier work is deferred: the main process queues an idle task, and
 * postInitEvents later fans out AppInitEvent and PostInitEvent over QEventBus. Those two events
 * are handled on background threads, and each handler ends by posting a sticky ready event for
 * later subscribers. Lazily built caches such as the domain trie and channel header are filled
 * either by those handlers or on first access.
 */
package com.qihoo.haosou;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.qihoo.haosou._interface.HaosouEventAPI;
import com.qihoo.haosou._public.events.PluginPendingEvent;
import com.qihoo.haosou._public.events.PluginStopEvent;
import com.qihoo.haosou._public.util.AppVersionUtil;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.bean.ChannelHeader;
import com.qihoo.haosou.bean.DomainTrie;
import com.qihoo.haosou.bean.MsoConfig;
import com.qihoo.haosou.broadcast.DownloadBrocastReceiver;
import com.qihoo.haosou.broadcast.TickReceiver;
import com.qihoo.haosou.channel.ChannelDecoder;
import com.qihoo.haosou.config.AppConfig;
import com.qihoo.haosou.config.SearchUrlUtil;
import com.qihoo.haosou.core.CoreInitializer;
import com.qihoo.haosou.core.component.ComponentInitializer;
import com.qihoo.haosou.core.prefs.PreferenceUtil;
import com.qihoo.haosou.data.AppDataManager;
import com.qihoo.haosou.db.SearchHistoryDBHelper;
import com.qihoo.haosou.json.HomeCardConf;
import com.qihoo.haosou.jump.JumpManager;
import com.qihoo.haosou.loader.PluginLoader;
import com.qihoo.haosou.msearchpublic.util.ConfigPrefs;
import com.qihoo.haosou.msearchpublic.util.FeatureSwitch;
import com.qihoo.haosou.msearchpublic.util.Logger;
import com.qihoo.haosou.plugin.base.PluginUtil;
import com.qihoo.haosou.service.PushService;
import com.qihoo.haosou.stat.UninstallStats;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.update.UpdateManager;
import com.qihoo.haosou.util.ChannelReader;
import com.qihoo.haosou.util.LogHandler;
import com.qihoo.haosou.util.PrefsHelper;
import com.qihoo.haosou.view.searchview.PageType;
import com.qihoo.plugin.base.PluginApplication;
import com.qihoo.plugin.core.Log;
import com.qihoo.plugin.core.PluginManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

public class QihooApplication extends PluginApplication {

    public static int initCount = 0;

    /**
     * Assigned both in the constructor and in onCreate, so getInstance already returns this object
     * before onCreate runs.
     */
    private static QihooApplication instance;

    private MsoConfig msoConfig = null;

	/**
	 * Becomes true in postInitEvents, before the posted events are handled, so isReady can report
	 * true while background init is still running.
	 */
	private boolean initialized = false;
	/**
	 * Set by PluginPendingEvent and consumed by the next PluginStopEvent, so a stop event only
	 * kills the plugin process if a pending event came first.
	 */
	private boolean pluginProcessPending = false;

	/**
	 * Stays empty until onCreate fills it, so isMainProcess and isPluginProcess both return false
	 * before then.
	 */
	private String processName = "";
	private TickReceiver tickReceiver;
	private Activity resumedActivity;
	private Activity foregroundActivity;

	private HomeCardConf homeCardConf = null;
    private ChannelHeader channelHeader;
	private int cacheVersion;
	PluginManager pluginManager;
	private DomainTrie domainTrie;

	private SessionManager sessionManager;
    private SearchHistoryDBHelper searchHistoryHelper = null;

	public QihooApplication(){
		instance = this;
	}

    public static QihooApplication getInstance(){
        return instance;
    }

	/**
	 * Returns an empty string, not null, when no instance exists yet.
	 */
	public static String getProcessName(){
		if(instance == null){
			return "";

		}

        return instance.processName;
    }

	/**
	 * Compares case-insensitively against the bare package name; the plugin process carries a
	 * ":plugin" suffix and so never matches here.
	 */
	public boolean isMainProcess(){

        if(!TextUtils.isEmpty(processName) && processName.equalsIgnoreCase("com.qihoo.haosou.subscribe.vertical.book")){
            return true;
        }

		return false;
	}

    public boolean isPluginProcess(){

        if(!TextUtils.isEmpty(processName) && processName.equalsIgnoreCase("com.qihoo.haosou.subscribe.vertical.book:plugin")){
            return true;
        }

        return false;
    }

	/**
	 * The config is stored even when it is null, but PageType and the inject-JS pattern are only
	 * updated when a result pattern is present, so a null config leaves the previous pattern in
	 * PageType.
	 */
	public void updateConfig(MsoConfig config, boolean isfromnet)
	{
        Logger.d("SetNetConfig", "isfromnet:" + isfromnet);
		msoConfig = config;
		if(msoConfig != null && msoConfig.getSearch_reault_pattern() != null){
			PageType.setPattern(msoConfig.getSearch_reault_pattern());

			MsoConfig.InjectJs injectJs = msoConfig.getIndectjs();

			if(injectJs != null){
				injectJs.BuildPatter();
			}

		}

	}

	public MsoConfig getMsoConfig(){
		return msoConfig;
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
	public void onCreate() {
		// Preload AsyncTask on the main thread.
		try {
			// Loading the class before anything else makes its static initialization run on the
			// main thread; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable e) {
		}
		super.onCreate();

		Log.setLogHandler(new LogHandler());
		pluginManager = PluginManager.getInstance();

		instance = this;

        HaosouEventAPI.init(this);

        Logger.init(instance);


        // Calls the WebView method by reflection and only in debug builds on KitKat or later;
        // because the method is static, the receiver passed to invoke is ignored, and any
        // reflection failure is swallowed.
        if (Logger.isDebug() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            try {
                Method setWebContentsDebuggingEnabled = WebView.class.getDeclaredMethod("setWebContentsDebuggingEnabled", boolean.class);

                if (setWebContentsDebuggingEnabled != null) {
                    setWebContentsDebuggingEnabled.invoke(WebView.class, true);
                }

            } catch (Exception e) {

            }

        }


        // Only created here; it is started later in the PostInitEvent handler.
        sessionManager = new SessionManager();

		// Must run before any isMainProcess or isPluginProcess call below, or every
		// process-specific branch would be skipped.
		processName = findProcessName(instance);

		AppVersionUtil.init(instance);
		// Uses the version name string resource and the package version code, which is 0 if the
		// lookup fails.
		AppVersionUtil.setVersion( getString(R.string.app_version_name), getAppVersionCode());

        String push_launch_type;

        if(AppConfig.isChannelCheckEnabled()) {
            push_launch_type = "";
        } else {
            push_launch_type = "";
        }

        if ( isMainProcess() ) {
            PreferenceUtil.putString(getInstance(), "push_app_first_or_open", push_launch_type);
            if(!TextUtils.isEmpty(push_launch_type) && push_launch_type.equals("first_install")){
                Logger.i("updateFloatConf", "Refresh Pull Float Config Date!");
                PreferenceUtil.putString(getInstance(), "last_pull_date", "");
                PreferenceUtil.putString(getInstance(), "last_pull_float_conf_date", "");
                PreferenceUtil.putString(getInstance(), "last_pull_date_main_process", "");
            }

        }

        initChannel(push_launch_type);

        AppDataManager.getInstance().init(getApplicationContext());
        createDataDirectory();

		// Reports only from the main process, so that each launch reports once rather than once
		// per process.
		reportUninstallStats();

        // A loader init failure is logged and startup goes on without it.
        try {
            PluginLoader.getInstance().init();
        } catch (Exception e) {
            Logger.error(e);
        }

        // Registration has to happen before postInitEvents posts, or the onEvent handlers in this
        // class would miss AppInitEvent and PostInitEvent.
        QEventBus.getEventBus().register(this);
        initPlugins();


        if (isMainProcess()) {
            // The idle handler runs on the main looper once onCreate has returned and the message
            // queue first goes idle.
            Looper.myQueue().addIdleHandler(new IdleInitTask(this));
        }

    }

    /**
     * Does nothing when the plugin feature is off. The plugin process extracts the bundled novel
     * plugin. Other processes queue an idle download only if the last update was recent: a last
     * update one day ago gives 86,400,000 ms, which is below the limit, so the task is scheduled.
     */
    private void initPlugins() {

        if (!FeatureSwitch.isPluginEnabled()) {
            return;
        }

        if (isPluginProcess()) {
            extractAssetPlugin(this, "novel", "qihoo_plugin_novel.apk");
        } else {
            long timeCheck = PluginUtil.getLastUpdateTime(this);

            // within three days
            if (System.currentTimeMillis() - timeCheck < 259200000L){
                scheduleIdleTask();
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and returns false if the file can't be opened or
     * any read or write fails; a partly written file can remain. Only the output stream is closed,
     * so closing inputStream is left to the caller.
     */
    public static boolean copyStreamToFile(InputStream inputStream, String targetPath){
        boolean result = true;
        FileOutputStream out =null;
        try {
            out =new FileOutputStream(new File(targetPath));
            byte[] buffer= new byte[8192];
            int count;
            while((count = inputStream.read(buffer))>0){
                out.write(buffer, 0, count);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                if(null != out){
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private int searchType = 0;

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    /**
     * Targets filesDir/plugin/<pluginName>, copied from the asset plugin/<pluginName>. For
     * qihoo_plugin_novel.apk that is <filesDir>/plugin/qihoo_plugin_novel.apk. An existing file is
     * overwritten when the package is not installed. The copy result is ignored, and the File is
     * returned either way, so callers should check that it exists.
     */
    public File extractAssetPlugin(Context context, String packageName, String pluginName) {
        String pluginRootDirPath = context.getFilesDir() + File.separator + "plugin";
        String pluginPath = pluginRootDirPath + File.separator + pluginName;
        File pluginFile = new File(pluginPath);
        if (!pluginFile.exists() || !PluginUtil.isPluginInstalled(getApplicationContext(), packageName)){
            try {
                File pluginFile1 = new File(pluginPath);
                if (!pluginFile1.exists()) {
                    File pluginRootDir = new File(pluginRootDirPath);
                    if (!pluginRootDir.exists()) {
                        pluginRootDir.mkdirs();
                    }
                }

                copyStreamToFile(context.getAssets().open("plugin" + File.separator + pluginName), pluginPath);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return pluginFile;
    }

    private void scheduleIdleTask() {
        // Uses the calling thread's looper; it is reached from onCreate, so the task runs on the
        // main thread.
        Looper.myQueue().addIdleHandler(new IdleDownloadTask(this));
    }

    private void reportUninstallStats() {
        if (isMainProcess()){
            try {
				// The returned array is read as page at index 0 and count at index 1; any
				// exception, including a shorter array, is logged and skipped.
				String[] msg = SearchUrlUtil.getUninstallInfo(QihooApplication.getInstance());
				com.qihoo.haosou.msearchpublic.util.Logger.log("UNINSTALL" + " " + "page=" + msg[0]);
				com.qihoo.haosou.msearchpublic.util.Logger.log("UNINSTALL" + " " + "count=" + msg[1]);
                UninstallStats.report(QihooApplication.getInstance(), msg[0], msg[1]);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Resolves the channel in order of precedence: the value decoded from the APK first, then the
     * saved channel, and only when both are empty a fresh read through ChannelReader. That fresh
     * result is saved in finally, even when it is empty. reportChannel and the AppVersionUtil
     * fields are always copied from the final AppConfig.channel.
     */
    private void initChannel(String push_launch_type){

        String channel = "";
        channel = readChannelFromApk();

        if(!TextUtils.isEmpty(channel)){
            AppConfig.channel = channel;
            Logger.w("app", "动态获取助手渠道");
        }else {

            AppConfig.channel = AppConfig.getSavedChannel();

            if(TextUtils.isEmpty(AppConfig.getSavedChannel())){

                Logger.w("app", "");

                try {
                    channel = ChannelReader.readChannel(getApplicationContext(), "MSEARCH_CHANNEL", "channel");
                } catch (Exception e) {
                    channel = "";
                }finally {
                    AppConfig.channel = channel;
                    AppConfig.saveChannel(channel);
                }
            }
        }

        if ("first_install".equals(push_launch_type)) {
            String cv = ChannelReader.readChannel(getApplicationContext(), "MSEARCH_CHANNEL", "channel");
            AppConfig.setInstallChannel(cv);
            PrefsHelper.setFirstInstall(true);
        }



        AppConfig.reportChannel = AppConfig.channel;


        AppVersionUtil.setChannel(AppConfig.channel);
        AppVersionUtil.setReportChannel(AppConfig.reportChannel);
        AppVersionUtil.setBuildChannel(AppConfig.getBuildChannel());

    }

    /**
     * Splitting on the empty string and joining the pieces back rebuilds channelPart, so the
     * result is the decoded text trimmed: " abc " gives "abc". An empty resource path gives "".
     */
    private String readChannelFromApk(){

        String channel = "";

        QihooApplication app = QihooApplication.getInstance();
        String sourceDir = app.getPackageResourcePath();
        if (!TextUtils.isEmpty(sourceDir)) {
            String channelPart = ChannelDecoder.decode(sourceDir);
            String[] splitchannel = channelPart.split("");
            if (splitchannel != null && splitchannel.length > 0) {
                String seltChannel = "";
                // older runtimes give split("") a leading empty element, which adds nothing
                for (int i = 0; i < splitchannel.length; i++) {
                    seltChannel += splitchannel[i];
                }
                seltChannel = channel + seltChannel;
                channel = seltChannel.trim();
            }
        }
        return channel;
    }

	/**
	 * AppInitEvent is handled on a background thread and PostInitEvent asynchronously, so the two
	 * may run at the same time and in no fixed order.
	 */
	public void postInitEvents() {
		initialized = true;

		QEventBus.getEventBus().post(new AppInitEvent(this));
		QEventBus.getEventBus().post(new PostInitEvent(this));

	}


	/**
	 * Runs the update check, fills the domain trie, loads the channel header and binds the history
	 * helper to whatever foreground activity is set, which may be null. The sticky
	 * ChannelReadyEvent lets subscribers that register later still receive it.
	 */
	public void onEventBackgroundThread(AppInitEvent event) {
        UpdateManager updateManager1=new UpdateManager();
        updateManager1.check();

        domainTrie = new DomainTrie();
        loadDomains(domainTrie);

        channelHeader = ChannelReader.loadChannelHeader();
        searchHistoryHelper = new SearchHistoryDBHelper(getForegroundActivity());
        QEventBus.getEventBus().register(searchHistoryHelper);

        //通知频道数据初始化完成
        QEventBus.getEventBus().postSticky(new ChannelReadyEvent());
	}


    /**
     * Starts the session and the core, component and jump modules, then posts a sticky
     * ServicesReadyEvent, so late subscribers can still tell these services are up.
     */
    public void onEventAsync(PostInitEvent event) {
        sessionManager.start();
        CoreInitializer.init(getInstance());
        ComponentInitializer.init(getApplicationContext());
        JumpManager.init(getApplicationContext());
        QEventBus.getEventBus().postSticky(new ServicesReadyEvent());
    }

	/**
	 * The flag is cleared before the lookup, so each pending event allows at most one kill. The
	 * plugin manager is told to stop before the process with the plugin name is killed by its pid.
	 */
	public void onEventBackgroundThread(PluginStopEvent event) {
        if (pluginProcessPending) {
            pluginProcessPending = false;
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (("com.qihoo.haosou.subscribe.vertical.book:plugin".equals(procInfo.processName))) {
                    PluginManager.getInstance().stopPluginProcess();
                    android.os.Process.killProcess(procInfo.pid);
                    break;
                }
            }
        }
	}

	public void onEventBackgroundThread(PluginPendingEvent event) {
        pluginProcessPending = true;
	}

	/**
	 * Starting the push service also begins listening for minute ticks.
	 */
	public void startPushService() {
		startService(new Intent(this, PushService.class));
		registerTimeTickReceiver();
	}

	/**
	 * Each call builds a new receiver and overwrites tickReceiver, which
	 * unregisterTimeTickReceiver then uses.
	 */
	public void registerTimeTickReceiver(){
		tickReceiver = new TickReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(tickReceiver, filter);
	}
	/**
	 * Any exception, such as for a receiver that is not registered, is ignored, and the field is
	 * not cleared.
	 */
	public void unregisterTimeTickReceiver(){
		if(tickReceiver != null){
			try{
				unregisterReceiver(tickReceiver);
			}catch(Exception e){
			}
		}
	}

	public boolean isReady() {
		return initialized;
	}

	private void createDataDirectory(){
		// create data directory.
		File dir = new File(AppConfig.dataDir);
		// mkdir creates only the last directory level, so the parent of AppConfig.dataDir must
		// already exist.
		if(!dir.exists()) dir.mkdir();
	}
	DownloadBrocastReceiver downloadReceiver = null;
	/**
	 * The reference is cleared only after a successful unregister; an IllegalArgumentException is
	 * logged and the reference kept.
	 */
	public void unregisterDownloadReceiver(){
		if(downloadReceiver != null){
			try{
				unregisterReceiver(downloadReceiver);
				downloadReceiver = null;
			} catch (IllegalArgumentException e) {
				Logger.error(e);
			}
		}
	}

	@Override
	public void onTerminate() {

        // Android calls onTerminate only in emulated processes, so this cleanup does not run on
        // real devices.
        HaosouEventAPI.release();
        QEventBus.getEventBus().unregister(this);
        QEventBus.getEventBus().unregister(searchHistoryHelper);

        AppConfig.setAppRunning(false);
		unregisterTimeTickReceiver();
		unregisterDownloadReceiver();
		super.onTerminate();
	}

	/**
	 * Finds the entry in the running-process list whose pid matches this process; returns "" for a
	 * null context or when no entry matches.
	 */
	public String findProcessName(Context context){
		if (context != null) {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if ((pid == procInfo.pid)) {
                    return procInfo.processName;
                }
            }
		}
        return "";
	}

	public void setResumedActivity(Activity currentResumedActivity) {
		this.resumedActivity = currentResumedActivity;
	}

	public Activity getForegroundActivity(){
		return foregroundActivity;
	}
	public void setForegroundActivity(Activity currentResumedActivity){
		foregroundActivity = currentResumedActivity;
	}

	/**
	 * 获取versionCode
	 */
	private int getAppVersionCode() {
		// Falls back to 0 if the package manager is missing or the lookup throws.
		int versionCode = 0;
		PackageManager manager = getPackageManager();
		if(manager != null) {
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return versionCode;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}
	
	public HomeCardConf getHomeCardConf() {
		return homeCardConf;
	}

    public int getCacheVersion() {
        return cacheVersion;
    }

    public void setCacheVersion(int cacheVersion) {
        this.cacheVersion = cacheVersion;
    }

	/**
	 * Creates the trie on first use and reloads it whenever it is empty, so an empty domain
	 * preference causes prefs to be reread on every call.
	 */
	public DomainTrie getDomainTrie() {
		if (domainTrie == null) {
			domainTrie = new DomainTrie();
		}
		if (domainTrie.isEmpty()) {
			loadDomains(domainTrie);
		}
		return domainTrie;
	}

	private void loadDomains(DomainTrie domainTrie) {
		if (domainTrie == null) {
			return;
		}

		ConfigPrefs configPrefs = new ConfigPrefs(getInstance());

		String domains = configPrefs.getString("domain_name");
		// Domains are space-separated; empty tokens from repeated spaces are skipped, so "a.com
		// b.com" inserts two entries.
		String[] indexs = domains.split(" ");

		for (String domain : indexs) {
			if (!TextUtils.isEmpty(domain)) {
				domainTrie.insert(domain);
			}
		}
	}

    /**
     * Loads the header on first use or after clearChannelHeader; returns its script only when the
     * header enables JS, otherwise "".
     */
    public String getChannelJs() {

        if(channelHeader == null){
            channelHeader = ChannelReader.loadChannelHeader();
        }

        return channelHeader.isUseJs() ? channelHeader.getChannelJs() : "";
    }

	/**
	 * Forces getChannelJs to reload the header on its next call.
	 */
	public void clearChannelHeader() {
		channelHeader = null;
    }

}
