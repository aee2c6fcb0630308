/*
 * Background service for the plugin host. A start carrying the exit command kills the current
 * process, and binding returns one PluginBinder around the PluginManager singleton, created on the
 * first bind and reused after that.
 */
package com.qihoo.plugin.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PluginStartupService extends Service {
    private static final String TAG;
    private IBinder binder;

    static {
        TAG = PluginStartupService.class.getSimpleName();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String command = null;
            // Reading an extra unparcels the whole bundle, which can throw, so a failure is only
            // logged and treated as no command.
            try {
                command = intent.getStringExtra("key_for_command");
            } catch (Exception e) {
                Log.e(e);
            }
            if (command != null) {
                if ("haosou_exit_plugin_process".equals(command)) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (this.binder == null) {
            this.binder = new PluginBinder(PluginManager.getInstance());
        }
        return this.binder;
    }
}
