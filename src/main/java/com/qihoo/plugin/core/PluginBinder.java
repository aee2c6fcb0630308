package com.qihoo.plugin.core;

import android.os.Binder;

/**
 * Binder of PluginStartupService, bound to the plug-in manager.
 */
public class PluginBinder extends Binder {
    private final PluginManager pluginManager;

    public PluginBinder(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }
}
