/*
 * A singleton wrapper over PluginManager. init hands it the application context, and unload stops
 * the plug-in process. play finds the video plug-in by its tag, loading the APK synchronously from
 * the app's files directory when it is not yet loaded, then launches it with the callback's URL
 * and title.
 */
package com.qihoo.haosou.loader;

import android.content.Intent;
import android.net.Uri;

import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou.video.VideoPlayCallback;
import com.qihoo.plugin.bean.Plugin;
import com.qihoo.plugin.core.PluginManager;
import com.qihoo.plugin.util.PluginUtil;

import java.io.File;
import java.io.FileNotFoundException;

/** Loads the shell's plug-ins (the video player) through the plug-in manager. */
public class PluginLoader {
    private static final String VIDEO_TAG = "video";
    private static final PluginLoader instance = new PluginLoader();

    public static PluginLoader getInstance() {
        return instance;
    }

    public void init() {
        PluginManager.getInstance().setContext(QihooApplication.getInstance());
    }

    /** Plays callback's video in the video plug-in; a missing plug-in is a fatal failure. */
    public void play(VideoPlayCallback callback) {
        QihooApplication app = QihooApplication.getInstance();
        Plugin plugin = PluginManager.getInstance().getPlugin(VIDEO_TAG);
        if (plugin == null) {
            String path = app.getFilesDir() + File.separator + "plugin" + File.separator + "qihoo_plugin_video.apk";
            // This fallback loads synchronously on the calling thread, so play blocks until the
            // APK is loaded or the load fails.
            plugin = PluginManager.getInstance().loadApkSync(VIDEO_TAG, path, null);
        }
        if (plugin == null) {
            // The true flag reports the failure to the callback as fatal, and nothing is launched.
            callback.onPlayFailure(new FileNotFoundException("video plugin"), true);
            return;
        }
        Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse(callback.url));
        play.putExtra("title", callback.title);
        Intent intent = PluginUtil.makeActionUriIntent(app, plugin, play, false);
        // The activity is started from the application context rather than an Activity, so it
        // needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        // Success means only that the launch was requested, not that playback has begun.
        callback.onPlaySuccessed();
    }

    public void unload() {
        PluginManager.getInstance().stopPluginProcess();
    }
}
