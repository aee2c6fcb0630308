/*
 * Looks up a string resource through the application context, for code that has no Context of its
 * own.
 */
package com.qihoo.haosou.util;

import com.qihoo.haosou.QihooApplication;

public class ResourceUtil {

    public static String getString(int resId) {
        return QihooApplication.getInstance().getString(resId);
    }
}
