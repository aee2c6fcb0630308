/*
 * Sets a view's alpha and does nothing when the view is null.
 */
package com.qihoo.haosou.util;

import android.view.View;

public class AlphaUtil {

    public static void setAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }
}
