package com.qihoo.haosou.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.qihoo.haosou.ChannelReadyEvent;
import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.view.searchview.TabManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.BookServer;

/** Under the shell's own Application: BrowserActivity needs QihooApplication's instance and init (see README). */
@RunWith(RobolectricTestRunner.class)
@Config(application = QihooApplication.class)
public class BrowserActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Test
    public void opensTheIntentsUrlInTheBrowserView() throws Exception {
        String url = "http://books.example/ebook/1001.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", url);
        Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        // The application's init runs off the main thread once the main thread is idle; its
        // ChannelReadyEvent lets the browser view take the intent's URL.
        for (int i = 0; i < 200 && QEventBus.getEventBus().getStickyEvent(ChannelReadyEvent.class) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(TabManager.getInstance().getCurrentInstance().getRealWebview()).getLastLoadedUrl());
    }
}
