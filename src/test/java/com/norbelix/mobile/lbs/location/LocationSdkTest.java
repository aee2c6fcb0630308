/*
 * Robolectric tests of the location SDK, run while BookServer serves for the whole class. Two
 * tests request positions, one through LocationManager with the nearby screen's options and one
 * through QHLocationClient bound to InnLocationService. Their listener callbacks fill one-slot
 * arrays, which waitFor polls while it drives the main looper. The last test calls
 * LocationFilter.hasCellChange directly.
 */
package com.norbelix.mobile.lbs.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;

import com.norbelix.mobile.lbs.util.LocationFilter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

import java.time.Duration;
import java.util.Arrays;

import stubs.BookServer;

@RunWith(RobolectricTestRunner.class)
public class LocationSdkTest {
    private Application app;
    /**
     * One-slot arrays let the anonymous listeners store results; JUnit makes a fresh instance for
     * each test, so both start out null.
     */
    private final QHLocation[] fix = new QHLocation[1];
    private final Integer[] error = new Integer[1];

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once before the first test and stopped after the last.
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application, so the SDK's permission checks report these two as
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The phone sees two access points that the stand-in location server knows (Chang'an Avenue). */
    private void seeAccessPoints() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Wi-Fi is switched on with two scan results whose BSSIDs differ in letter case and last
        // byte, at -45 and -60 dBm.
        shadowOf(wifi).setScanResults(Arrays.asList(ap("00:1a:2b:3c:4d:5e", -45), ap("00:1A:2B:3C:4D:5F", -60)));
    }

    private static ScanResult ap(String bssid, int level) {
        ScanResult r = new ScanResult();
        r.BSSID = bssid;
        r.SSID = "office";
        r.level = level;
        return r;
    }

    /** Runs the main looper in steps of fake time while the SDK's timers, threads and requests run in real time. */
    private void waitFor(Object[] result, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (result[0] == null && System.currentTimeMillis() < end) {
            // Each pass advances the main looper's clock by one fake second and runs what is due
            // there, including the listener callbacks posted to that looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The real sleep gives the SDK's background threads and requests time, so a 30-second
            // wait makes at most about 120 passes.
            Thread.sleep(250);
        }
    }

    /** The options and listener as NearbyActivity uses them. */
    private LocationManager requestAsNearby() {
        LocationManager manager = LocationManager.getInstance(app);
        manager.reportEvent("YOUR_LOCATION_APP_ID", "YOUR_LOCATION_APP_KEY");
        QHLocationClientOption option = new QHLocationClientOption(QHLocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        option.setScanSpan(-1);
        // Only the location and the error are kept, the two values waitFor and the asserts check.
        manager.requestLocationUpdates(option, new LocationListener() {
            public void onLocation(QHLocation location) {
                fix[0] = location;
            }

            public void onSpeed(float speed) {
            }

            public void onStatusInt(String status, int desc) {
            }

            public void onStatusFlag(String provider, boolean enabledOrAvailable) {
            }

            public void onCode(int code) {
            }

            public void onError(int code) {
                error[0] = code;
            }
        }, Looper.getMainLooper());
        return manager;
    }

    @Test
    public void withNoCellsAccessPointsOrGpsTheNearbyScreenGetsAnError() throws Exception {
        LocationManager manager = requestAsNearby();
        // With no cells, access points or GPS there is nothing to locate with, so the test waits
        // for the error, not a fix.
        waitFor(error, 30);
        manager.stop();

        assertNull(fix[0]);
        assertEquals(Integer.valueOf(0), error[0]);
    }

    @Test
    public void clientBoundToTheServiceReceivesThePosition() throws Exception {
        seeAccessPoints();
        // Robolectric binds no service by itself: the service is created and its binder handed out as the system would
        Intent intent = new Intent(app, InnLocationService.class);
        InnLocationService service = Robolectric.buildService(InnLocationService.class, intent).create().get();
        // A later bindService for this component connects with the binder of the service built
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InnLocationService.class), service.onBind(intent));
        QHLocationClient client = new QHLocationClient(app);
        client.registerLocationListener(new IQHLocationListener() {
            public void onReceiveLocation(QHLocation location) {
                fix[0] = location;
            }

            public void onReceiveCompass(float direction) {
            }

            public void onProviderServiceChanged(String provider, boolean enable) {
            }

            public void onProviderStatusChanged(String provider, int status) {
            }

            public void onGpsSatelliteStatusChanged(int satellites) {
            }

            public void onLocationError(int errorCode) {
                error[0] = errorCode;
            }
        });
        client.start();
        waitFor(fix, 30);
        client.stop();
        // The client is stopped and the service destroyed by hand, since nothing else ends the
        // service built above.
        service.onDestroy();

        assertNotNull(fix[0]);
        // The expected coordinates are compared within 0.001 degrees.
        assertEquals(39.9092, fix[0].getLatitude(), 0.001);
        assertEquals(116.3981, fix[0].getLongitude(), 0.001);
    }

    /** The serving LTE cell, with a cell id past 16 bits, is the tower compared, so its change counts though a neighbour stays. */
    @Test
    public void changeOfTheServingLteCellIsACellChange() {
        // Only the serving cell differs between the lists, 100000 against 100001; the neighbour
        // 300 is the same in both.
        assertTrue(LocationFilter.hasCellChange(Arrays.asList(lte(100000), lte(300)), Arrays.asList(lte(100001), lte(300))));
    }

    private static CellInfo lte(int ci) {
        // The cells differ only in ci; MCC, MNC and TAC are the same for all.
        return CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00").setTac(4120).setCi(ci).build()).build();
    }
}
