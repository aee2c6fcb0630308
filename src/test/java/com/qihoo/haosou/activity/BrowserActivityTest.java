package com.qihoo.haosou.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qihoo.haosou.ChannelReadyEvent;
import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.view.searchview.TabManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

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
    @Config(shadows = LoadedWebView.class)
    public void opensTheIntentsUrlAndTheBarActsOnThePage() throws Exception {
        String url = "http://books.example/ebook/1001.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", url);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // The application's init runs off the main thread once the main thread is idle; its
        // ChannelReadyEvent lets the browser view take the intent's URL.
        for (int i = 0; i < 200 && QEventBus.getEventBus().getStickyEvent(ChannelReadyEvent.class) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = TabManager.getInstance().getCurrentInstance().getRealWebview();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // The bottom bar's back and refresh act on the page.
        ViewGroup bar = activity.findViewById(R.id.menu_bar);
        shadowOf(page).setCanGoBack(true);
        bar.getChildAt(0).performClick();
        bar.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    /** Robolectric's web view reports no progress of its own: here each page has finished loading. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }
}
