// Stand-in for the Xiaomi push SDK's service (com.xiaomi.push.service), which no registry serves:
// a plain service that the reader's GuardService starts; it keeps no connection.
package com.xiaomi.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XMPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
