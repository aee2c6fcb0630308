/*
 * Extracts ZIP archives (through Commons Compress) and RAR archives (through junrar) into a target
 * directory, one entry at a time. Both unzip and unrar first pass each entry name to a
 * CompressFilter, which can skip it. They then check that the name resolves inside the target, and
 * let the filter map it to an output path. Directory entries become directories, and file entries
 * are streamed into files. Both return 0 whether or not extraction succeeded, logging any
 * exception instead of throwing it.
 */
package com.utils.io;

import com.utils.log.Log;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.MalformedInputException;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class FileCompressUtils {
    
    /**
     * Default hooks: filter returns true to skip an entry, and the default skips none. rename
     * turns the target directory and entry name into the output path, which is "dir/name" by
     * default.
     */
    public static class CompressFilter {
        public boolean filter(boolean isDir, String name) {
            return false;
        }
        
        public String rename(String dir, String filename) {
            return dir + "/" + filename;
        }
    }

    public static int unzip(String sourceZip, String destDir) {
        return unzip(sourceZip, destDir, new CompressFilter());
    }

    public static int unzip(String sourceZip, String destDir, CompressFilter cf) {
        try {
            ZipFile zfile;
            // 避免中文出错
            try {
                // Entry names are decoded as GB2312 first; if that constructor throws
                // MalformedInputException, the archive is reopened with UTF-8.
                zfile = new ZipFile(sourceZip, "GB2312");
            } catch (MalformedInputException e) {
                zfile = new ZipFile(sourceZip, "UTF-8");
            }
            try {
            Enumeration<? extends ZipArchiveEntry> zList = zfile.getEntries();

            // One 1024-byte buffer is reused for every entry.
            byte b[] = new byte[1024];
            while (zList.hasMoreElements()) {
                ZipArchiveEntry ze = zList.nextElement();
                if(cf.filter(ze.isDirectory(), ze.getName())) continue;
                
                String filename = ze.getName();
                // The containment test uses the raw entry name against destDir, before rename is
                // applied.
                if (!isInsideDir(destDir, filename)) {
                    Log.debug("upZipFile", "skip entry outside target: " + filename);
                    continue;
                }
                String dirstr = cf.rename(destDir, filename);

                File f = new File(dirstr);
                if (ze.isDirectory()) {/* 如果是目录 */
                    Log.debug("upZipFile", "ze.getName() = " + filename);
                    f.mkdir();
                    continue;
                }
                Log.debug("upZipFile", "ze.getName() = " + filename);
                FileUtils.createFile(dirstr);
                OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
                InputStream is = null;
                try {
                is = new BufferedInputStream(zfile.getInputStream(ze));
                int readLen = 0;
                while ((readLen = is.read(b, 0, 1024)) != -1) {
                    os.write(b, 0, readLen);
                }
                } finally {
                    // The nested finally closes the output stream even if closing the input
                    // throws.
                    try {
                        if (is != null) is.close();
                    } finally {
                        os.close();
                    }
                }
            }
            } finally {
                zfile.close();
            }
        }
        catch (IOException e) {
            Log.printException("upZipFile", e);
        }
        return 0;
    }

    public static int unrar(String source, String target) {
        return unrar(source, target, new CompressFilter());
    }

    /**
     * Resolves both paths canonically so that "..", "." and links are collapsed, then requires the
     * result to equal the base or start with the base plus a separator. For example, base
     * "/data/out" with name "../x" resolves to "/data/x" and is rejected. The added separator also
     * keeps "/data/outside/y" from matching "/data/out". A null dir is treated as the empty path.
     */
    private static boolean isInsideDir(String dir, String name) throws IOException {
        File base = new File(dir == null ? "" : dir).getCanonicalFile();
        String basePath = base.getPath();
        String targetPath = new File(base, name).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
    
    public static int unrar(String source, String target, CompressFilter cf) {
        FileOutputStream fileOut;
        try {
            File unrarFile = new File(source);
            Archive ar = new Archive(unrarFile);
            try {
            FileHeader fh = ar.nextFileHeader();
            while (fh != null) {
                String filename;
                if (fh.isUnicode()) {
                    filename = fh.getFileNameW().trim();
                } else {
                    filename = fh.getFileNameString().trim();
                }
                // RAR names may use backslashes as separators; "a\b.txt" becomes "a/b.txt", so the
                // containment check and the output path see the subdirectory.
                filename = filename.replaceAll("\\\\", "/");
                
                if(cf.filter(fh.isDirectory(), filename)) {
                    fh = ar.nextFileHeader();
                    continue;
                }
                if (!isInsideDir(target, filename)) {
                    Log.debug("unrar", "skip entry outside target: " + filename);
                    fh = ar.nextFileHeader();
                    continue;
                }
                String dirstr = cf.rename(target, filename);
                
                File f = new File(dirstr);
                if (fh.isDirectory()) {/* 如果是目录 */
                    // File.mkdir creates only the last level of the path.
                    f.mkdir();
                } else {
                    FileUtils.createFile(dirstr);
                    fileOut = new FileOutputStream(f);
                    try {
                        ar.extractFile(fh, fileOut);
                    } finally {
                        fileOut.close();
                    }
                }
                fh = ar.nextFileHeader();
            }
            } finally {
                ar.close();
            }
        } catch (Exception e) {
            Log.printException("unrar", e);
        }
        return 0;
    }
}
