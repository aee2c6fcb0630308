/*
 * Relays a launch of a plugin activity: it finds the plugin named by the intent's classloader tag,
 * loading it synchronously from the carried path if this process has not loaded it yet. It then
 * picks a proxy activity class from the target's declared screen orientation and the alone-process
 * flag, and forwards the same intent there. The extras it reads are the ones PluginUtil.makeIntent
 * writes. When a result is expected, it stays alive until onActivityResult passes the proxy's
 * result back to its own caller.
 */
package com.qihoo.plugin.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.qihoo.plugin.bean.Plugin;

public class BridgingActivity extends Activity {
    private PluginManager pluginManager;
    private Plugin plugin;
    protected int mode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pluginManager = PluginManager.getInstance();
        Intent rawIntent = getIntent();
        // A value of -1 means the caller wants no result, and startActivityForResult treats a
        // negative code like a plain start.
        int requestCode = rawIntent.getIntExtra("__FOR_RESULT_REQUEST_CODE", -1);
        String actName = rawIntent.getStringExtra("__TARGET_CLASS_NAME");
        String tag = rawIntent.getStringExtra("__CLASSLOADER_TAG");
        if (this.pluginManager.isLoaded(tag)) {
            this.plugin = this.pluginManager.getPlugin(tag);
        } else {
            Log.i("BridgingActivity", tag + " no exists ,pid=" + android.os.Process.myPid());
            // Without a path the plugin cannot be loaded here, so plugin stays null and the
            // activity finishes below.
            String path = rawIntent.getStringExtra("__PLUGIN_PATH");
            String implClassName = rawIntent.getStringExtra("__PLUGIN_IMPL_CLASS");
            Log.i("BridgingActivity", "path=" + path);
            Log.i("BridgingActivity", "callback=" + implClassName);
            if (path != null) {
                this.plugin = this.pluginManager.loadApkSync(tag, path, implClassName);
            }
            if (this.plugin == null) {
                Log.e("BridgingActivity", "Can not load plugin " + tag);
                super.onCreate(savedInstanceState);
                super.finish();
                return;
            }
        }
        boolean aloneProcess = rawIntent.getBooleanExtra("__ALONE_PROCESS", false);
        // Any of the three signals marks the plugin alone and switches its default bridging class,
        // so later intents that PluginUtil builds for this plugin route to BridgingActivityAlone.
        if (aloneProcess || this.plugin.isAloneProcess() || this.plugin.getDefaultBridgingActivityClass().equals(BridgingActivityAlone.class)) {
            this.plugin.setAloneProcess(true);
            this.plugin.setDefaultBridgingActivityClass(BridgingActivityAlone.class);
        }
        Class<?> targetClass = null;
        ActivityInfo activityInfo = this.plugin.findActivity(actName);
        // Only the intent extra selects the Alone proxies. A screenOrientation of 0 is landscape
        // and 1 is portrait; any other value uses the plain proxy.
        if (aloneProcess) {
            if (activityInfo != null) {
                switch (activityInfo.screenOrientation) {
                    case 0:
                        targetClass = LandscapeProxyActivityAlone.class;
                        break;
                    case 1:
                        targetClass = PortraitProxyActivityAlone.class;
                        break;
                    default:
                        targetClass = ProxyActivityAlone.class;
                        break;
                }
            }
        } else if (activityInfo != null) {
            switch (activityInfo.screenOrientation) {
                case 0:
                    targetClass = LandscapeProxyActivity.class;
                    break;
                case 1:
                    targetClass = PortraitProxyActivity.class;
                    break;
                default:
                    targetClass = ProxyActivity.class;
                    break;
            }
        }
        if (actName != null && targetClass != null) {
            rawIntent.setClass(this, targetClass);
            startActivityForResult(rawIntent, requestCode);
            // When no result is wanted, this relay is done at once; otherwise it waits for
            // onActivityResult.
            if (requestCode == -1) {
                finish();
            }
        } else {
            Log.e("BridgingActivity", "Can not find activity " + actName + " in plugin " + tag);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
