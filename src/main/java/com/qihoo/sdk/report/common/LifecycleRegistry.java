/*
 * Keeps a static task list and one activity lifecycle callback that counts started activities.
 * When a stop brings the count to zero, each registered task runs on the thread delivering the
 * callback. The first register call with an Application installs the callback, and every later
 * task joins the same list.
 */
package com.qihoo.sdk.report.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the registered tasks each time the application goes to the background (its last started
 * activity stops).
 */
public class LifecycleRegistry {
    private static final List<Runnable> tasks = new ArrayList<Runnable>();
    private static int started = 0;

    public static synchronized void register(Context appContext, Runnable onBackground) {
        if (!(appContext instanceof Application)) {
            return;
        }
        // Installing only while the list is empty keeps a single callback, so each task runs once
        // per move to the background.
        if (tasks.isEmpty()) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityStarted(Activity activity) {
                    started++;
                }

                public void onActivityStopped(Activity activity) {
                    if (--started <= 0) {
                        started = 0;
                        // Iterating a copy means a task that calls register during the loop cannot
                        // disturb the iteration.
                        for (Runnable task : new ArrayList<Runnable>(tasks)) {
                            task.run();
                        }
                    }
                }

                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                public void onActivityResumed(Activity activity) {
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
        tasks.add(onBackground);
    }
}
