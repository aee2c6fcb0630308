/*
 * Closes the given activity's options menu.
 */
package com.qihoo.haosou.tools;

import android.app.Activity;

public class MenuHelper {

    public static void hideMenu(Activity activity) {
        activity.closeOptionsMenu();
    }
}
