/*
 * Lazily creates one shared instance whose base directory is chosen once in the constructor. It
 * exposes a "pic" subdirectory under that base, plus an image cache directory.
 */
package com.utils.io;

import com.zalratec.Global;
import com.zalratec.ReaderApplication;

import java.io.File;

public class InnerSDFile extends SDFile{
    private static final String PIC_PATH      = "pic";
    private static InnerSDFile SINGLE           = null;
    
    public static InnerSDFile getInstance() {
        if(SINGLE == null)
            SINGLE = new InnerSDFile();
        return SINGLE;
    }

    private InnerSDFile() {
        if(FileUtils.isSDCardEnable() == true) {
            // getExternalFilesDir exists only from API level 8 (Froyo) on, so older devices use
            // the "reader" folder on the SD card directly.
            if(Global.getApiLevel() >= android.os.Build.VERSION_CODES.FROYO) {
                File innerDir = ReaderApplication.getGlobalContext().getExternalFilesDir(null);
                // The call can return null even when the SD card check above passed.
                if(innerDir == null) {
                    // Fall back to our own directory on the SD card
                    mSDPath = FileUtils.getSDCardPath() + "/reader"; 
                } else {
                    mSDPath = innerDir.getAbsolutePath();
                }
            } else {
                mSDPath = FileUtils.getSDCardPath() + "/reader";
            }
            
        } else {
            mSDPath = ReaderApplication.getGlobalContext().getFilesDir().getAbsolutePath();
        }
        
        createSDDir(PIC_PATH);
    }

    public String getPicAbsoluteDir() {
        // Unlike ExternSDFile's plugin path, no trailing slash is added.
        return mSDPath + "/" + PIC_PATH;
    }
    
    /**
     * Lives under the external cache dir (the internal cache dir when that is unavailable),
     * independent of the base path chosen above.
     */
    public String getUilDefaultDir() {
        File cacheDir = ReaderApplication.getGlobalContext().getExternalCacheDir();
        if(cacheDir == null)
            cacheDir = ReaderApplication.getGlobalContext().getCacheDir();
        // Concatenating the File uses its path string, so "/x/cache" gives "/x/cache/uil-images".
        return cacheDir + "/"
                + "uil-images";
    }

    public String getPicDir() {
        return PIC_PATH;
    }
}
