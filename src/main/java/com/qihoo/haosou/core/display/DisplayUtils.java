/*
 * Converts between dip and pixels using the screen's density.
 */
package com.qihoo.haosou.core.display;

import android.content.Context;

public class DisplayUtils {

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 + 0.5 = 5.0, so 5
        // px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
