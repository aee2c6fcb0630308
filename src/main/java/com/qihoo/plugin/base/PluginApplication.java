package com.qihoo.plugin.base;

import android.app.Application;

import com.qihoo.plugin.core.PluginManager;

/**
 * Application of a plug-in host: gives the plug-in manager its context.
 */
public class PluginApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PluginManager.getInstance().setContext(this);
    }
}
