/*
 * Builds the intents that launch plugin activities through a bridging activity. The plugin's tag,
 * source path, callback class, target class name and alone-process flag go in as extras, which
 * BridgingActivity reads back to find or load the plugin and to pick a proxy. The four-argument
 * makeIntent does this tagging; the component and action variants only choose the bridging class
 * and decide which intent gets tagged.
 */
package com.qihoo.plugin.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.qihoo.plugin.bean.Plugin;
import com.qihoo.plugin.core.BridgingActivity;
import com.qihoo.plugin.core.BridgingActivityAlone;
import com.qihoo.plugin.core.PluginManager;

public class PluginUtil {
    public static Intent makeIntent(String className) {
        Intent intent = new Intent();
        intent.putExtra("__TARGET_CLASS_NAME", className);
        return intent;
    }

    public static Intent makeActionUriIntent(Context context, Plugin plugin, Intent rawIntent, boolean aloneProcess) {
        Intent newIntent = new Intent();
        Class<? extends BridgingActivity> bridgingClass = plugin.getDefaultBridgingActivityClass();
        if (aloneProcess) {
            bridgingClass = BridgingActivityAlone.class;
        }
        makeIntent(context, plugin, newIntent, bridgingClass);
        newIntent.setAction("cn.qihoo.plugin.FILTER");
        // The caller's intent is nested whole under __KEY_REAL_INTENT, while the outer intent,
        // built fresh, carries no target class name of its own.
        PluginManager.unwrapIntent(plugin, rawIntent);
        newIntent.putExtra("__KEY_REAL_INTENT", rawIntent);
        return newIntent;
    }

    public static Intent makeComponentIntent(Context context, Plugin plugin, Intent rawIntent, boolean aloneProcess) {
        Class<? extends BridgingActivity> bridgingClass = plugin.getDefaultBridgingActivityClass();
        if (aloneProcess) {
            bridgingClass = BridgingActivityAlone.class;
        }
        return makeIntent(context, plugin, rawIntent, bridgingClass);
    }

    public static Intent makeIntent(Context context, Plugin plugin, Intent rawIntent, Class<? extends BridgingActivity> bridgingClass) {
        boolean isAlone = true;
        if (rawIntent == null) {
            return null;
        }
        // An intent that is already tagged is returned untouched, so passing it through again does
        // not rewrite its extras.
        if (rawIntent.hasExtra("__IS_PLUGIN_INTENT")) {
            return rawIntent;
        }
        ComponentName component = rawIntent.getComponent();
        String className = rawIntent.getStringExtra("__TARGET_CLASS_NAME");
        // An explicit __TARGET_CLASS_NAME extra takes precedence over the component's class name.
        if (className == null && component != null) {
            className = component.getClassName();
        }
        rawIntent.putExtra("__IS_PLUGIN_ACTIVITY", true);
        rawIntent.putExtra("__IS_PLUGIN_INTENT", true);
        String aloneKey = "__ALONE_PROCESS";
        if (!bridgingClass.equals(BridgingActivityAlone.class)) {
            isAlone = false;
        }
        rawIntent.putExtra(aloneKey, isAlone);
        rawIntent.putExtra("__TARGET_CLASS_NAME", className);
        rawIntent.putExtra("__CLASSLOADER_TAG", plugin.getTag());
        rawIntent.putExtra("__PLUGIN_IMPL_CLASS", plugin.getCallbackClassName());
        rawIntent.putExtra("__PLUGIN_PATH", plugin.getSrcPath());
        rawIntent.setClass(context, bridgingClass);
        // The plugin's class loader lets the receiving side unmarshal extras of plugin-defined
        // Parcelable or Serializable types.
        rawIntent.setExtrasClassLoader(plugin.getCl());
        PluginManager.wrapIntent(plugin.getTag(), rawIntent);
        return rawIntent;
    }
}
