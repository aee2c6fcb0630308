/*
 * Started service that owns the push connection: onCreate builds a PushClient, registers
 * PushCtrlMgr for "control" messages and connects, and onDestroy disconnects. onBind returns null,
 * so the service can be started but not bound.
 */
package com.qihoo.haosou.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qihoo.haosou.service.push.PushClient;
import com.qihoo.haosou.service.push.PushCtrlMgr;

/** Keeps the push connection while the shell runs; control messages go to PushCtrlMgr. */
public class PushService extends Service {
    private PushClient pushClient;

    @Override
    public void onCreate() {
        super.onCreate();
        pushClient = new PushClient(this);
        // Registered before connecting, so no control message can arrive before its listener is in
        // place.
        pushClient.RegPushMsgListener("control", new PushCtrlMgr());
        pushClient.ConnectToPushServer();
    }

    @Override
    public void onDestroy() {
        pushClient.DisConnectFromServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
