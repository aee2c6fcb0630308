/*
 * Drives the statistics agent under Robolectric against a local book server that is started once
 * for the class, and checks which reports reach its "/sdk/report?" endpoint. The agent hands its
 * work to its own handler threads, so each agent call is followed by idle on the named thread
 * before the test reads which service start the agent asked for. That network service is then
 * built and started by hand, and polled until it stops itself. The agent keeps its flags in static
 * fields, so setUp resets them before each test: every test begins as a first launch, with no
 * recorded pause and no failed upload.
 */
package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.network.NetworkService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BookServer;

@RunWith(RobolectricTestRunner.class)
public class QHStatAgentTest {
    /**
     * A fresh Robolectric application for each test, taken in setUp and passed to every agent
     * call.
     */
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class; the tests read its stored request list through
        // reported.
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The agent's state is static and outlives the application of an earlier test
        QHStatAgent.initialized = false;
        // A lastPauseTime of 0 means no pause is recorded, and clearing uploadFailed drops any
        // failure left by an earlier test.
        QHStatAgent.firstLaunch = true;
        QHStatAgent.lastPauseTime = 0L;
        QHStatAgent.uploadFailed = false;
    }

    @Test
    public void recordedEventReachesTheServer() throws Exception {
        // The event is recorded on the "QHStatAgent" thread, and idle waits for that thread before
        // the resume, so the event is stored before any upload is asked for.
        QHStatAgent.onEvent(app, "tab001");
        idle("QHStatAgent");
        // onResume does its work on the separate "QHStatAgent_Timely" thread, and that work asks
        // for the network service; the intent it started is the one run below.
        QHStatAgent.onResume(app);
        idle("QHStatAgent_Timely");

        runNetworkService(shadowOf(app).getNextStartedService());
        // The failure message prints everything the server stored, so a missing event can be
        // diagnosed from the output.
        assertTrue(BookServer.stored().toString(), reported("\"id\":\"tab001\""));
        assertTrue(reported("\"kind\":\"client\""));
    }

    @Test
    public void resumeUploadsOnlyWhenANewSessionStarts() throws Exception {
        QHStatAgent.onResume(app);
        idle("QHStatAgent_Timely");
        // The first resume of the day is forced
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("immediately", false));

        // A pause followed at once by a resume falls inside the session interval, so no service
        // start is recorded.
        QHStatAgent.onPause(app);
        QHStatAgent.onResume(app);
        idle("QHStatAgent_Timely");
        assertNull(shadowOf(app).getNextStartedService());

        QHStatAgent.onPause(app);
        QHStatAgent.lastPauseTime -= ReportConfig.getSessionInterval(app);
        QHStatAgent.onResume(app);
        idle("QHStatAgent_Timely");
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NetworkService.class.getName(), intent.getComponent().getClassName());
        // A new session asks for an upload without the immediately flag, unlike the first resume,
        // which forces one.
        assertFalse(intent.getBooleanExtra("immediately", false));
    }

    @Test
    public void uploadSoonerThanTheIntervalWaitsUnlessImmediate() throws Exception {
        // One interval is set to 60000 ms and the others to 0; the rest of the test relies on that
        // gap between uploads.
        QHStatAgent.setReportTimeInterval(app, 0L, 60000L, 0L, 0L);
        QHStatAgent.onEvent(app, "shezhi001");
        idle("QHStatAgent");
        runNetworkService(new Intent(app, NetworkService.class));
        assertTrue(reported("\"id\":\"shezhi001\""));

        QHStatAgent.onEvent(app, "shezhi002");
        idle("QHStatAgent");
        // This start comes well within 60000 ms of the previous upload, so shezhi002 stays queued.
        runNetworkService(new Intent(app, NetworkService.class));
        assertFalse(reported("\"id\":\"shezhi002\""));
        // The immediately extra makes the service upload at once, despite the interval.
        runNetworkService(new Intent(app, NetworkService.class).putExtra("immediately", true));
        assertTrue(reported("\"id\":\"shezhi002\""));
    }

    @Test
    public void reportsStayQueuedWhileTheServerCannotBeReached() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the agent.
        shadowOf(cm).setActiveNetworkInfo(null);
        QHStatAgent.onResume(app);
        idle("QHStatAgent_Timely");
        // While offline, resume starts no service and only records the failure in uploadFailed.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(QHStatAgent.uploadFailed);

        QHStatAgent.onEvent(app, "yuedu001");
        idle("QHStatAgent");
        // With the server stopped, the forced upload cannot be delivered. The finally block
        // restarts the server even if the service throws, so the later steps and the class
        // teardown find it running.
        BookServer.stop();
        try {
            runNetworkService(new Intent(app, NetworkService.class).putExtra("immediately", true));
        } finally {
            BookServer.start();
        }
        assertTrue(QHStatAgent.uploadFailed);
        // With the server back, the same forced upload goes through: it clears the flag and
        // carries the event that was queued during the failures.
        runNetworkService(new Intent(app, NetworkService.class).putExtra("immediately", true));
        assertFalse(QHStatAgent.uploadFailed);
        assertTrue(reported("\"id\":\"yuedu001\""));
        assertTrue(reported("\"kind\":\"client\""));
    }

    /**
     * True when any stored request is a report upload whose text contains part; requests to other
     * paths are ignored.
     */
    private static boolean reported(String part) {
        for (String s : BookServer.stored()) {
            if (s.startsWith("/sdk/report?") && s.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the agent's thread of that name has run what was posted to it. */
    private static void idle(String threadName) throws InterruptedException {
        // Scans all live threads for the HandlerThread with that name and takes its looper; if
        // there is no such thread, the looper stays null.
        Looper looper = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.getName().equals(threadName)) {
                looper = ((HandlerThread) t).getLooper();
            }
        }
        // The looper runs messages in order, so once the posted runnable has notified, everything
        // posted before it has run. The lock is held from before the post until wait releases it,
        // so the notify cannot come before the wait. The wait ends after 10000 ms even without a
        // notify, and the method then returns without an error.
        final Object done = new Object();
        synchronized (done) {
            new Handler(looper).post(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(10000);
        }
    }

    /** Runs the network service as the system starts it, until it stops itself. */
    private static void runNetworkService(Intent intent) throws InterruptedException {
        // Accepts only intents aimed at NetworkService, which also checks that the agent started
        // that service.
        assertEquals(NetworkService.class.getName(), intent.getComponent().getClassName());
        NetworkService service = Robolectric.buildService(NetworkService.class, intent).create().startCommand(0, 1).get();
        // Polls every 50 ms, at most 200 times (about 10 seconds), until the service calls
        // stopSelf. On a timeout it returns quietly and leaves the test's assertions to fail.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
    }
}
