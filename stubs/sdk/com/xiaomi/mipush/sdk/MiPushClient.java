// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), which no registry serves: only the
// members the reader calls.
// There is no push service here: each call is answered as the service answers it, with a
// command result broadcast to the app's PushMessageReceiver (result 0, success).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.UUID;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        String regId = context.getSharedPreferences("mipush", 0).getString("regId", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            context.getSharedPreferences("mipush", 0).edit().putString("regId", regId).commit();
        }
        if (Logger.logger != null) {
            Logger.logger.log("register " + appId + ": " + regId);
        }
        sendResult(context, "register", regId, null);
    }

    public static void setAlias(Context context, String alias, String category) {
        sendResult(context, "set-alias", alias, null);
    }

    /** Messages are accepted all day. */
    public static void resumePush(Context context, String category) {
        sendResult(context, "accept-time", "00:00", "23:59");
    }

    /** Messages are accepted at no time of the day. */
    public static void pausePush(Context context, String category) {
        sendResult(context, "accept-time", "00:00", "00:00");
    }

    private static void sendResult(Context context, String command, String arg1, String arg2) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("key_command", new MiPushCommandMessage(command, arg2 == null ? Arrays.asList(arg1) : Arrays.asList(arg1, arg2), 0L));
        context.sendBroadcast(intent);
    }
}
