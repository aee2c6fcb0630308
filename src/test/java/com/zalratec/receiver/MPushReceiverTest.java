/*
 * Checks the push receiver and the settings switch through the broadcasts that Robolectric
 * records. lastCommand scans those broadcasts for the latest arguments of a named command result,
 * such as set-alias or accept-time. push() builds message intents as the push service delivers
 * them. setUp idles the main looper first, so the start-up registration results are already
 * recorded before any test reads them.
 */
package com.zalratec.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.utils.config.AppConfig;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.push.service.XMPushService;
import com.zalratec.activity.LoadingActivity;
import com.zalratec.activity.SettingActivity;
import com.zalratec.control.UserManager;
import com.zalratec.service.GuardService;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MPushReceiverTest {
    /**
     * Accept-time windows given as start and end: the whole day, and a window that starts and ends
     * at 00:00, which the test treats as paused.
     */
    private static final List<String> ALL_DAY = Arrays.asList("00:00", "23:59");
    private static final List<String> PAUSED = Arrays.asList("00:00", "00:00");

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The start-up's register result goes through the receiver: alias and accept time are set
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clickedNotificationOpensTheSplash() {
        // A message that merely arrives must start no activity; only ACTION_RECEIVE_MESSAGE, the
        // clicked notification, opens LoadingActivity.
        app.sendBroadcast(push(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, true));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pushTurnedOffInSettingsStaysPausedOnRegisterUntilTurnedOn() {
        // Before any change, registration must have set the full-day window and an alias equal to
        // the device key.
        assertEquals(ALL_DAY, lastCommand("accept-time"));
        assertEquals(Arrays.asList(UserManager.getDeviceKey()), lastCommand("set-alias"));

        CompoundButton notify = Robolectric.buildActivity(SettingActivity.class).setup().get()
                .findViewById(R.id.switch_btn_notify);
        // Unchecking the switch shows a dialog; the test confirms it with button2.
        notify.setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        // Registering again must keep the paused window instead of restoring the full day.
        MiPushClient.registerPush(app, AppConfig.MIPUSH_APP_ID, AppConfig.MIPUSH_APP_KEY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAUSED, lastCommand("accept-time"));

        // Turning the switch back on needs no dialog; after idling, the latest accept-time must be
        // the full day again.
        notify.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ALL_DAY, lastCommand("accept-time"));
    }

    /** The application's guard job, when it runs, starts the push service that the manifest declares. */
    @Test
    public void guardJobStartsThePushService() {
        // Job id 1 is the guard job; its service must be GuardService.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(GuardService.class.getName(), job.getService().getClassName());
        // Clearing earlier services makes getNextStartedService return the one started by
        // onStartJob.
        shadowOf(app).clearStartedServices();
        // onStartJob gets null parameters; the test expects it to start the push service anyway.
        Robolectric.buildService(GuardService.class).create().get().onStartJob(null);

        Intent started = shadowOf(app).getNextStartedService();
        // The started intent is resolved through the package manager, so it must match a service
        // the manifest declares, not merely name a class.
        assertEquals(XMPushService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
    }

    /** A message as the push service hands it to the app. */
    private Intent push(String action, boolean notified) {
        // setPackage limits the broadcast to this app's receivers; the extra carries a JSON
        // payload and the notified flag.
        return new Intent(action).setPackage(app.getPackageName())
                .putExtra("key_message", new MiPushMessage("{\"book\":\"1\"}", notified));
    }

    /** The arguments of the last result of that command that the push client sent to the receiver. */
    private List<String> lastCommand(String command) {
        // Goes through every recorded broadcast in order and overwrites on each match, so the last
        // result wins; intents without key_command are skipped, and null means the command never
        // appeared.
        List<String> last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            MiPushCommandMessage m = (MiPushCommandMessage) intent.getSerializableExtra("key_command");
            if (m != null && command.equals(m.getCommand())) {
                last = m.getCommandArguments();
            }
        }
        return last;
    }
}
