package com.qihoo360.accounts.b.b;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtils {

    /**
     * True when some activity takes the intent. With preferPackage set and present among them, the
     * intent is pointed at that package; with defaultOnly, only default activities count.
     */
    public static boolean canHandleIntent(Context context, Intent intent, boolean defaultOnly, boolean usePreferred,
            String preferPackage) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                defaultOnly ? PackageManager.MATCH_DEFAULT_ONLY : 0);
        if (list == null || list.isEmpty()) {
            return false;
        }
        if (usePreferred) {
            for (ResolveInfo info : list) {
                if (info.activityInfo != null && info.activityInfo.packageName.equals(preferPackage)) {
                    intent.setPackage(preferPackage);
                    break;
                }
            }
        }
        return true;
    }
}
