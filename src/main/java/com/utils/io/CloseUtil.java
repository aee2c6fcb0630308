package com.utils.io;

import java.io.Closeable;

/**
 * Closes streams and cursors, ignoring null and errors. IOUtils is the other name callers import.
 */
public class CloseUtil {

    public static class IOUtils extends CloseUtil {
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    public static void close(Closeable c) {
        closeQuietly(c);
    }
}
