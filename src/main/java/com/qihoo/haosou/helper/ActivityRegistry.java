/*
 * A process-wide singleton list of activities; both methods are synchronized on the instance, so
 * concurrent register and unregister calls run one at a time.
 */
package com.qihoo.haosou.helper;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The shell's open activities. */
public class ActivityRegistry {
    private static final ActivityRegistry instance = new ActivityRegistry();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityRegistry getInstance() {
        return instance;
    }

    public synchronized void register(Activity activity) {
        // The contains check keeps each activity in the list at most once, even if it registers
        // twice.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void unregister(Activity activity) {
        activities.remove(activity);
    }
}
