package com.qihoo.haosou.jump;

import android.content.Context;

/** Holds the context that jumps from pages to other apps start from. */
public class JumpManager {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }
}
