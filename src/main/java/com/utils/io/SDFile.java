/*
 * Resolves one base storage directory for the app and offers read, write, delete and directory
 * operations on names given relative to it. The constructor picks the base once. It uses the
 * external app files directory when external storage is enabled and the API level is 8 or higher,
 * falls back to a "reader" folder under the card path, and uses the internal files directory when
 * the card is off. The path-taking methods join the base, "/" and the relative name, so callers
 * pass names such as "pic/a.png" without a leading slash. Byte writes make the parent directory
 * first and go through a temporary file that is renamed into place.
 */
package com.utils.io;

import android.graphics.Bitmap;

import com.zalratec.Global;
import com.zalratec.ReaderApplication;
import com.zalratec.util.StringUtils;
import com.utils.Date;
import com.utils.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SDFile {

    private static final String LOG_TAG = "io";

    /**
     * Shared instance, created lazily by getInstance; the base path chosen by the constructor
     * stays fixed for the process from then on.
     */
    private static SDFile SINGLE = null;

    protected String mSDPath = null;

    protected SDFile() {
        if (FileUtils.isSDCardEnable()) {
            if (Global.getApiLevel() >= 8) {
                // getExternalFilesDir returns null when shared storage is not available, and then
                // the card path plus "/reader" is used instead.
                File extDir = ReaderApplication.getGlobalContext().getExternalFilesDir(null);
                if (extDir == null) {
                    mSDPath = FileUtils.getSDCardPath() + "/reader";
                } else {
                    mSDPath = ReaderApplication.getGlobalContext().getExternalFilesDir(null).getAbsolutePath();
                }
            } else {
                mSDPath = FileUtils.getSDCardPath() + "/reader";
            }
        } else {
            mSDPath = ReaderApplication.getGlobalContext().getFilesDir().getAbsolutePath();
        }
        // The "pic" folder is made up front so getPicAbsoluteDir names a folder that already
        // exists.
        createSDDir("pic");
    }

    public static SDFile getInstance() {
        if (SINGLE == null) {
            SINGLE = new SDFile();
        }
        return SINGLE;
    }

    private void onBeginRead(String filename) {
        Log.verbose(LOG_TAG, "begin read:" + filename);
    }

    private void onFinishRead(String filename) {
        Log.verbose(LOG_TAG, "finish read:" + filename);
    }

    private void onBeginWrite(String filename) {
        Log.verbose(LOG_TAG, "begin write:" + filename);
    }

    private void onFinishWrite(String filename) {
        Log.verbose(LOG_TAG, "finish write:" + filename);
    }

    public String getDir() {
        return mSDPath;
    }

    public String getPicAbsoluteDir() {
        return mSDPath + "/pic";
    }

    /**
     * Relative form of the picture folder, for passing to the methods here that prepend the base
     * path themselves.
     */
    public String getPicDir() {
        return "pic";
    }

    /**
     * Returns the file's bytes, or null when filename is null or opening fails, for example on a
     * missing file. The buffer is sized from available(), so an empty file gives a zero-length
     * array.
     */
    public byte[] readSDFile(String filename) {
        byte[] buffer = null;

        if (filename == null) return null;

        onBeginRead(filename);

        FileInputStream fis = null;
        try {
            File file = new File(mSDPath + "/" + filename);
            fis = new FileInputStream(file);
            int len = fis.available();
            buffer = new byte[len];
            fis.read(buffer);
            fis.close();
        } catch (Exception ex) {
            Log.warn("read sdf file fail", ex.getMessage());
        } finally {
            // Closes again after the explicit close above so the stream is also released when
            // reading throws.
            CloseUtil.close(fis);
        }

        onFinishRead(filename);
        return buffer;
    }

    /**
     * Encodes with the platform default charset before delegating; null arguments throw instead of
     * returning false.
     */
    public boolean writeSDFile(String filename, String buffer) {
        if (filename == null || buffer == null) {
            throw new NullPointerException("write empty");
        }
        return writeSDFile(filename, buffer.getBytes());
    }

    /**
     * An empty array is rejected with NullPointerException too, so a zero-length file cannot be
     * written through here.
     */
    public boolean writeSDFile(String filename, byte[] buffer) {
        if (filename == null || buffer == null || buffer.length == 0) {
            throw new NullPointerException("write empty");
        }

        // This only makes sure the parent directory exists; the file itself is created by the
        // stream below.
        if (!createFile(filename)) {
            Log.error("create sdf file fail", filename);
            return false;
        }

        boolean ret = true;

        onBeginWrite(filename);

        try {
            // Data goes to a timestamped sibling first and is then renamed over the target. For
            // example, "a/b.txt" is written as "a/b.txt-temp-<ms>", so a write that throws leaves
            // the existing target unchanged.
            File tempFile = new File(mSDPath + "/" + filename + "-temp-" + Date.getTimestampMs());
            // write temp file
            FileOutputStream fout;
            fout = new FileOutputStream(tempFile, false);
            try {
                fout.write(buffer);
            } finally {
                fout.close();
            }
            // change to src file
            File srcFile = new File(mSDPath + "/" + filename);
            // renameTo reports failure by returning false rather than throwing; the temp copy is
            // removed so it does not linger.
            if (!tempFile.renameTo(srcFile)) {
                tempFile.delete();
                Log.error(LOG_TAG, "rename fail:" + filename);
                ret = false;
            }
        } catch (Exception ex) {
            Log.error(LOG_TAG, ex.getMessage());
            ret = false;
        }

        onFinishWrite(filename);

        return ret;
    }

    /**
     * Returns false for a missing path or a directory; removeDir handles directories.
     */
    public boolean deleteSDFile(String filename) {
        File file = new File(mSDPath + "/" + filename);
        if (file == null || !file.exists() || file.isDirectory()) return false;
        return file.delete();
    }

    /**
     * Returns false only when mkdirs throws; a false result from mkdirs still yields true. An
     * empty dir resolves to the base directory itself.
     */
    public boolean createSDDir(String dir) {
        File file = new File(mSDPath + "/" + dir);
        boolean isSuccess = true;
        try {
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception ex) {
            isSuccess = false;
            Log.warn("create dir fail", ex.getMessage());
        }

        return isSuccess;
    }

    /**
     * Splits at the last platform separator: "pic/a/b.png" gives "pic/a", while "b.png" gives
     * null. filename must not be null.
     */
    public String getDirFromFilename(String filename) {
        int index = filename.lastIndexOf(File.separator);
        if (-1 == index) {
            return null;
        }

        return filename.substring(0, index);
    }

    public boolean createFile(String filename) {
        String parentPath = getDirFromFilename(filename);
        // A bare name maps to "", so createSDDir checks only the base directory.
        return createSDDir(parentPath == null ? "" : parentPath);
    }

    /**
     * Always encodes PNG whatever the extension; PNG is lossless, so the quality value 100 does
     * not change the output.
     */
    public boolean writeBitmap(String filename, Bitmap map) {
        boolean ret = true;
        FileOutputStream fileOutputStream = null;
        String parent = getDirFromFilename(filename);
        createSDDir(parent);
        try {
            fileOutputStream = new FileOutputStream(new File(mSDPath + "/" + filename));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.error("write bitmap", "write fail:" + e.getMessage());
            return false;
        }
        try {
            ret = map.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("write bitmap", "write fail:" + e.getMessage());
            ret = false;
        }

        // Close runs even after a failed compress so the descriptor is released; a failure here
        // also turns the result false.
        try {
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("write bitmap", "write fail:" + e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Depth-first: children go before their directory because File.delete fails on a non-empty
     * directory. A null listing skips straight to deleting the directory itself.
     */
    private void delDir(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    delDir(f);
                }
            }
        }
        if (dir.exists()) dir.delete();
    }

    /**
     * A null name is ignored; an empty name would target the whole base directory.
     */
    public void removeDir(String dirName) {
        if (dirName != null) {
            File dir = new File(mSDPath + "/" + dirName);
            delDir(dir);
        }
    }

    /**
     * Length in bytes of the file under the SD path, 0 when it does not exist.
     */
    public int getFileSize(String filename) {
        // The long length is narrowed to int, so sizes above Integer.MAX_VALUE do not fit.
        return (int) new File(mSDPath + "/" + filename).length();
    }

    public boolean isFileExist(String filename) {
        // Null or empty names return false instead of testing the base directory itself.
        if (StringUtils.isEmpty(filename)) {
            return false;
        }
        File file = new File(mSDPath + "/" + filename);
        return file.exists();
    }
}
