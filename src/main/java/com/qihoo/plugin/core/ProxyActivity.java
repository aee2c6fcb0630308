package com.qihoo.plugin.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts a plug-in activity (its class in __TARGET_CLASS_NAME, its plug-in in __CLASSLOADER_TAG).
 * Plain stand-in of the plug-in host, which is not rebuilt: it checks that the plug-in has the
 * class, logs the outcome and closes.
 */
public class ProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String target = getIntent().getStringExtra("__TARGET_CLASS_NAME");
        com.qihoo.plugin.bean.Plugin plugin = PluginManager.getInstance().getPlugin(getIntent().getStringExtra("__CLASSLOADER_TAG"));
        try {
            plugin.getCl().loadClass(target);
            Log.i("ProxyActivity", "plug-in activity " + target + " found, no host to run it");
        } catch (Exception e) {
            Log.e("ProxyActivity", "plug-in activity " + target + " not found");
        }
        finish();
    }
}
