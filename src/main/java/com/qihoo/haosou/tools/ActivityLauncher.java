/*
 * Fluent helper that starts, from the wrapped activity, an activity of the class given to target.
 */
package com.qihoo.haosou.tools;

import android.app.Activity;
import android.content.Intent;

/** new ActivityLauncher(activity).target(cls).start() */
public class ActivityLauncher {
    private final Activity activity;
    private Class<?> target;

    public ActivityLauncher(Activity activity) {
        this.activity = activity;
    }

    public ActivityLauncher target(Class<?> cls) {
        target = cls;
        return this;
    }

    public void start() {
        // Uses the class from the last target call, so target must be called before start.
        activity.startActivity(new Intent(activity, target));
    }
}
