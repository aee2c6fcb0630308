/*
 * Stores the tag under key "tag" in the "QH_SDK_UserData" preferences file when run, replacing any
 * earlier tag.
 */
package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.common.PreferenceStore;

class TagsTask implements Runnable {
    private final Context context;
    private final String tag;

    TagsTask(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    public void run() {
        PreferenceStore.put("QH_SDK_UserData", context, "tag", tag);
    }
}
