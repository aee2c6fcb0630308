/*
 * Saves whether activity duration tracking is on, as a Boolean under activityDurationTrack in the
 * QH_SDK_UserData store.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.PreferenceStore;

class DurationTrackTask implements Runnable {
    private final Context context;
    private final boolean enabled;

    DurationTrackTask(Context context, boolean enabled) {
        this.context = context;
        this.enabled = enabled;
    }

    public void run() {
        PreferenceStore.put("QH_SDK_UserData", context, "activityDurationTrack", Boolean.valueOf(enabled));
    }
}
