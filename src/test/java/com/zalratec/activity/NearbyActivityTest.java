/*
 * Drives the nearby-readers screen end to end under Robolectric against the local book server. It
 * grants permissions, gives the Wi-Fi manager two scan results and builds NearbyActivity. It then
 * waits for the list to fill, clicks the first reader and follows the started intent into
 * NearbyBookshelfActivity. The server is started once before the class's tests and stopped after
 * them. The await helper alternates fake main-looper time with real sleeps, because the list is
 * filled by work that runs outside the main looper.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BookServer;

@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Test
    public void positionFromTheAccessPointsListsTheReadersNearItAndOpensOnesShelf() throws Exception {
        // The phone sees two access points that the stand-in location server places on Chang'an Avenue
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its setup already finds both permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Levels are signal strengths in dBm, so the first access point, at -45, is stronger than
        // the second, at -60.
        shadowOf(wifi).setScanResults(Arrays.asList(ap("00:1a:2b:3c:4d:5e", -45), ap("00:1A:2B:3C:4D:5F", -60)));

        NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class).setup().get();
        ListView readers = nearby.findViewById(R.id.list_view_nearby);
        // Rows appear only after asynchronous work has come back, so the test polls instead of
        // asserting right after setup.
        await(() -> readers.getChildCount() > 0);

        // Of the book server's readers only the two in Beijing are near, the nearest first
        assertEquals(2, readers.getAdapter().getCount());
        assertEquals("Reader Wang", firstRow(readers, R.id.textview_name));

        readers.performItemClick(readers.getChildAt(0), 0, 0);
        // getNextStartedActivity takes the intent off the shadow's queue, so it can be read only
        // once.
        Intent opened = shadowOf(nearby).getNextStartedActivity();
        assertEquals(NearbyBookshelfActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the started intent, so the shelf gets whatever extras the click put in it.
        NearbyBookshelfActivity shelf = Robolectric.buildActivity(NearbyBookshelfActivity.class, opened).setup().get();
        ListView books = shelf.findViewById(R.id.list_view_bookshelf);
        await(() -> books.getChildCount() > 0);

        assertEquals(2, books.getAdapter().getCount());
        assertEquals("The Dragon Gate", firstRow(books, R.id.text_view_book_name));
    }

    /** A text of the first row that the screen shows. */
    private static String firstRow(ListView list, int textId) {
        return ((TextView) list.getChildAt(0).findViewById(textId)).getText().toString();
    }

    private static ScanResult ap(String bssid, int level) {
        ScanResult r = new ScanResult();
        r.BSSID = bssid;
        r.SSID = "office";
        r.level = level;
        return r;
    }

    /** Runs the main looper in steps of fake time while the SDK's timers, threads and requests run in real time. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 s of wall time; with the 250 ms sleep that is at most about 120
        // rounds, each moving the fake clock on by one second.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(250);
        }
        // Re-checks after the loop, so a timeout fails with a message instead of returning
        // quietly.
        assertTrue("timed out", done.getAsBoolean());
    }
}
