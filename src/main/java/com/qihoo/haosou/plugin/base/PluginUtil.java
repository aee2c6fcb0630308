/*
 * Plug-in status queries: the newest modification time among the files in the app's plugin
 * directory, and whether PluginManager has loaded a plug-in with a given tag.
 */
package com.qihoo.haosou.plugin.base;

import android.content.Context;

import com.qihoo.plugin.core.PluginManager;

import java.io.File;

public class PluginUtil {

    /** Time the plug-ins were last updated: the newest file in files/plugin, 0 when none. */
    public static long getLastUpdateTime(Context context) {
        long last = 0;
        // listFiles gives null when the directory is missing, which leaves 0. Only direct entries
        // count, not files inside subfolders.
        File[] files = new File(context.getFilesDir(), "plugin").listFiles();
        if (files != null) {
            for (File f : files) {
                last = Math.max(last, f.lastModified());
            }
        }
        return last;
    }

    public static boolean isPluginInstalled(Context context, String tag) {
        return PluginManager.getInstance().isLoaded(tag);
    }
}
