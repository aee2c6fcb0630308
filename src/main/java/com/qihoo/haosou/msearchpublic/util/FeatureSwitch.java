package com.qihoo.haosou.msearchpublic.util;

/** Features of this build of the browser shell. */
public class FeatureSwitch {

    public static boolean isPluginEnabled() {
        return true;
    }

    public static boolean isVideoEnabled() {
        return true;
    }

    public static boolean isHotWordNewsEnabled() {
        return true;
    }

    public static boolean isMultiFunctionEnabled() {
        return true;
    }

    /** No code scanner ships with this build. */
    public static boolean isCodeScanEnabled() {
        return false;
    }
}
