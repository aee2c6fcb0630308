// Stand-in for the plug-in host's account service client (com.morgoo.droidservices), which is not
// rebuilt and no registry serves; it keeps the short name its caller uses. The host shares its
// signed-in account (qid and the "qt" token text); here the account is read from this app's own
// preferences file "droidservices_account" (keys qid, qt), where a host or a test puts it.
package com.morgoo.droidservices;

import android.content.Context;
import android.text.TextUtils;

public class d {
    private static final d instance = new d();

    public static d a() {
        return instance;
    }

    /** Whether the host has a signed-in account. */
    public boolean c(Context context) {
        return !TextUtils.isEmpty(b(context));
    }

    /** The account's qid. */
    public String b(Context context) {
        return context.getSharedPreferences("droidservices_account", 0).getString("qid", null);
    }

    /** The account's qt text. */
    public String a(Context context) {
        return context.getSharedPreferences("droidservices_account", 0).getString("qt", null);
    }

    /** Asks the host to sign in: there is no host sign-in screen, so the stored account answers. */
    public void a(Context context, c_2 callback) {
        if (c(context)) {
            callback.a();
        } else {
            callback.b();
        }
    }
}
