/*
 * Stores the user id under key "uid" in the "QH_SDK_UserData" preferences file when run, replacing
 * any earlier id.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.PreferenceStore;

class UserIdTask implements Runnable {
    private final Context context;
    private final String uid;

    UserIdTask(Context context, String uid) {
        this.context = context;
        this.uid = uid;
    }

    public void run() {
        PreferenceStore.put("QH_SDK_UserData", context, "uid", uid);
    }
}
