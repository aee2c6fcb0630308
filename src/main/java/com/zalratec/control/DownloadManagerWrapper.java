/*
 * Checks whether the system downloads provider package is enabled, and opens its settings screen
 * so the user can turn it back on.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.utils.log.Log;

public class DownloadManagerWrapper {

    private static final String DownloadPackageName = "com.android.providers.downloads";

    public static boolean isDownloadManagerEnable(Context context) {
        int flag = 0;
        int settingId = 0;
        try {
            // If this lookup throws, settingId stays 0, the default state, and the method reports
            // the manager as enabled.
            settingId = context.getPackageManager().getApplicationEnabledSetting(DownloadPackageName);
        } catch (Exception e) {

        }
        // Only these three disabled states make the method return false.
        if (settingId == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || settingId == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || settingId == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            flag = flag | 0x1;// disable
        }
        return flag == 0;
    }

    public static void openDownloadManagerComponent(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + DownloadPackageName));
            context.startActivity(intent);
        } catch (Exception e) {
            Log.printException("DownloadManagerWrapper", e);
            // Falls back to the general application list when the details screen for the package
            // cannot be opened.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        }
    }

}
