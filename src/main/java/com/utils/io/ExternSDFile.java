/*
 * Lazily creates one shared instance and chooses its base directory: a "qhreader" folder on the SD
 * card when one is available, otherwise the app's internal files directory. It also exposes a
 * "plugin" subdirectory under that base.
 */
package com.utils.io;

import com.zalratec.ReaderApplication;

public class ExternSDFile extends SDFile{
    private static final String PLUGIN_PATH      = "plugin";
    private static ExternSDFile SINGLE           = null;
    
    public static ExternSDFile getInstance() {
        if(SINGLE == null)
            SINGLE = new ExternSDFile();
        return SINGLE;
    }

    private ExternSDFile() {
        if(FileUtils.isSDCardEnable() == true) {
            mSDPath = FileUtils.getSDCardPath() + "/qhreader";
        } else {
            mSDPath = ReaderApplication.getGlobalContext().getFilesDir().getAbsolutePath();
        }
        
        createSDDir(PLUGIN_PATH);
    }

    public final String getPluginAbsoluteDir() {
        // The result ends with a slash, so callers can append a file name directly.
        return mSDPath + "/" + PLUGIN_PATH + "/";
    }
    
    public final String getPluginDir() {
        return PLUGIN_PATH;
    }
}
