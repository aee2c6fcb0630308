/*
 * Holds what is known of one loaded plug-in apk. Its tag, file path, callback class name, class
 * loader and declared activities are fixed at construction. Two settings can change later: whether
 * it runs in its own process and which BridgingActivity subclass bridges its activities.
 * findActivity looks up a declared activity by class name.
 */
package com.qihoo.plugin.bean;

import android.content.pm.ActivityInfo;

import com.qihoo.plugin.core.BridgingActivity;

/**
 * A loaded plug-in apk: its tag, path, class loader, activities and how its activities are
 * bridged.
 */
public class Plugin {
    private final String tag;
    private final String srcPath;
    private final String callbackClassName;
    private final ClassLoader cl;
    /**
     * May be null; findActivity allows for that.
     */
    private final ActivityInfo[] activities;
    private boolean aloneProcess;
    /**
     * The base BridgingActivity until a subclass is set.
     */
    private Class<? extends BridgingActivity> defaultBridgingActivityClass = BridgingActivity.class;

    public Plugin(String tag, String srcPath, String callbackClassName, ClassLoader cl, ActivityInfo[] activities) {
        this.tag = tag;
        this.srcPath = srcPath;
        this.callbackClassName = callbackClassName;
        this.cl = cl;
        this.activities = activities;
    }

    public String getTag() {
        return tag;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public String getCallbackClassName() {
        return callbackClassName;
    }

    public ClassLoader getCl() {
        return cl;
    }

    public boolean isAloneProcess() {
        return aloneProcess;
    }

    public void setAloneProcess(boolean aloneProcess) {
        this.aloneProcess = aloneProcess;
    }

    public Class<? extends BridgingActivity> getDefaultBridgingActivityClass() {
        return defaultBridgingActivityClass;
    }

    public void setDefaultBridgingActivityClass(Class<? extends BridgingActivity> defaultBridgingActivityClass) {
        this.defaultBridgingActivityClass = defaultBridgingActivityClass;
    }

    /** The declared activity of that class name, or null. */
    public ActivityInfo findActivity(String className) {
        // A null array counts as no activities, so the lookup returns null.
        if (activities != null) {
            for (ActivityInfo info : activities) {
                // Exact, case-sensitive match on the declared name; the first match is returned.
                if (info.name.equals(className)) {
                    return info;
                }
            }
        }
        return null;
    }
}
