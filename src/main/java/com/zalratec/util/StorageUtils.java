/*
 * Collects candidate storage paths and reports free space. getStoragePaths tries the primary
 * external storage first, then the app's external files directories on other volumes. Only when
 * both find nothing does it read the mount table through a shell. getAvailableSize turns StatFs
 * counts into bytes while holding back four blocks.
 */
package com.zalratec.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    public static List<String> getStoragePaths(Context context) {
        List<String> results = new ArrayList<String>();
        String extState = Environment.getExternalStorageState();
        File extDir = Environment.getExternalStorageDirectory();
        // The primary volume counts only when it is mounted, exists as a directory and is
        // writable.
        if (extState.equals(Environment.MEDIA_MOUNTED)
                && extDir.exists() && extDir.isDirectory() && extDir.canWrite()) {
            results.add(extDir.getAbsolutePath());
        }

        // getExternalFilesDirs needs API 19, so older devices go straight to the fallback unless
        // the primary volume was found.
        File[] files = null; 
        if (Build.VERSION.SDK_INT >= 19) 
            files = context.getExternalFilesDirs(null);
        if (files == null) {
            files = new File[0];
        }

        for (File file : files) {
            String path;
            try {
                // The part before /Android is the volume root, used only to compare against the
                // primary directory. A null entry throws here and is skipped.
                path = file.getPath().split("/Android")[0];
            } catch (Exception e) {
                continue;
            }

            // On API 21 and above this keeps only removable volumes; below that it keeps volumes
            // whose state is mounted.
            boolean mounted = Build.VERSION.SDK_INT >= 21 ? Environment.isExternalStorageRemovable(file)
                    : Environment.MEDIA_MOUNTED.equals(android.support.v4.os.EnvironmentCompat.getStorageState(file));

            if (mounted && !path.equals(extDir.getAbsolutePath())) {
                // The app-specific path, not the volume root, is what gets added.
                results.add(file.getPath());
            }
        }

        if (results.isEmpty()) {
            try {
                String cmd = "mount | grep /dev/block/vold";
                String output = "";
                try {
                    // The command runs through sh, and all of its output is read after it exits,
                    // in 1024-byte chunks.
                    Process p = new ProcessBuilder().command("sh", "-c", cmd).redirectErrorStream(true).start();
                    p.waitFor();
                    InputStream in = p.getInputStream();
                    byte[] re = new byte[1024];
                    int n;
                    while ((n = in.read(re)) != -1) {
                        output += new String(re, 0, n);
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!output.trim().isEmpty()) {
                    String[] lines = output.split("\n");
                    for (String line : lines) {
                        // Takes the third space-separated field of each line. A line with fewer
                        // fields throws and ends the loop, keeping the paths added so far.
                        String path = line.split(" ")[2];

                        if (!path.equals(extDir.getAbsolutePath())) {
                            results.add(path);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return results;
    }

    public static long getAvailableSize(String path) {
        long blockSize;
        long availableBlocks;
        try {
            File dir = new File(path);
            StatFs stat = new StatFs(path);
            if (Build.VERSION.SDK_INT >= 18) {
                blockSize = stat.getBlockSizeLong();
                // Holds back four blocks: 1000 free blocks of 4096 bytes give 996 x 4096 =
                // 4,079,616 bytes. Fewer than four free blocks give a negative result.
                availableBlocks = stat.getAvailableBlocksLong() - 4;
            } else {
                blockSize = (long) stat.getBlockSize();
                availableBlocks = (long) stat.getAvailableBlocks() - 4;
            }
            return blockSize * availableBlocks;
        }catch (Exception e){
        }
        // Any failure, such as a path that StatFs rejects, returns 0.
        return 0;
    }
}
