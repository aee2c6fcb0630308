/*
 * Between attach and detach, listens for connectivity broadcasts on the attached activity and
 * posts a PullDataStartEvent on the default bus when a change reports the network present. Calling
 * detach without attach does nothing.
 */
package com.qihoo.haosou.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.activity.PullDataStartEvent;

/** While attached to an activity, pulls the server data again whenever the network comes back. */
public class DataHelper {
    private Activity activity;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for CONNECTIVITY_ACTION immediately delivers the last sticky broadcast;
            // isInitialStickyBroadcast filters that one out, so attaching alone never starts a
            // pull.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && !isInitialStickyBroadcast()) {
                QEventBus.getEventBus().post(new PullDataStartEvent());
            }
        }
    };

    public void attach(Activity activity) {
        this.activity = activity;
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void detach() {
        if (activity != null) {
            activity.unregisterReceiver(receiver);
            // Clearing the field makes a second detach a no-op instead of unregistering the
            // receiver twice, which would throw.
            activity = null;
        }
    }
}
