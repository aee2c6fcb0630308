package com.qihoo.plugin.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.qihoo.plugin.bean.Plugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import dalvik.system.DexClassLoader;

/**
 * Loads plug-in apks (a class loader and the declared activities each) and keeps them by tag.
 */
public class PluginManager {
    private static PluginManager instance;
    private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
    private Context context;

    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized boolean isLoaded(String tag) {
        return plugins.containsKey(tag);
    }

    public synchronized Plugin getPlugin(String tag) {
        return plugins.get(tag);
    }

    /** Loads the apk at path under tag; null when it is missing or not an apk. */
    public synchronized Plugin loadApkSync(String tag, String path, String implClassName) {
        if (context == null || !new File(path).exists()) {
            Log.e("PluginManager", "can not load " + path);
            return null;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info == null) {
            Log.e("PluginManager", "not an apk: " + path);
            return null;
        }
        File dexDir = context.getDir("plugin_dex", Context.MODE_PRIVATE);
        ClassLoader cl = new DexClassLoader(path, dexDir.getAbsolutePath(), null, context.getClassLoader());
        Plugin plugin = new Plugin(tag, path, implClassName, cl, info.activities);
        plugins.put(tag, plugin);
        Log.i("PluginManager", "loaded " + tag + " from " + path);
        return plugin;
    }

    /** Marks an intent whose extras carry classes of the plug-in tag. */
    public static void wrapIntent(String tag, Intent intent) {
        intent.putExtra("__WRAPPED_TAG", tag);
    }

    /** Lets the intent's extras be read with the plug-in's classes. */
    public static void unwrapIntent(Plugin plugin, Intent intent) {
        intent.setExtrasClassLoader(plugin.getCl());
        intent.removeExtra("__WRAPPED_TAG");
    }

    /** Asks the plug-in process (its PluginStartupService) to end. */
    public void stopPluginProcess() {
        if (context != null) {
            Intent intent = new Intent(context, PluginStartupService.class);
            intent.putExtra("key_for_command", "haosou_exit_plugin_process");
            context.startService(intent);
        }
    }
}
