package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.utils.config.AppConfig;
import com.utils.io.FileUtils;
import com.zalratec.ReaderApplication;
import com.zalratec.widget.FloatingPanel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.BookServer;

/**
 * The start: the manifest's application, the splash with its first-run guide, and the main screen with
 * its four tabs. Prints each screen it reaches with its visible text (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Test
    public void firstRunGoesThroughTheGuideToTheMainScreenAndItsTabs() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ReaderApplication);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        ViewPager guide = loading.findViewById(R.id.view_bottom);
        assertEquals(View.VISIBLE, guide.getVisibility());
        print(loading, "guide");

        guide.setCurrentItem(guide.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < guide.getChildCount(); i++) {
            if (guide.getChildAt(i).hasOnClickListeners()) {
                guide.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        Class<?>[] tabs = {BookShelfFragment.class, DiscoveryFragment.class, CommunityFragment.class,
                PersonalFragment.class};
        ViewGroup tabBar = main.findViewById(R.id.tabindicator);
        // Tapped in the tab bar from the page it opens on, the community tab.
        for (int i : new int[] {2, 0, 1, 3}) {
            tabBar.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment tab = main.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
            assertTrue(tabs[i].isInstance(tab));
            assertTrue(tab.isResumed());
            print(main, tabs[i].getSimpleName());
        }
        // The shelf's first-run menu guide shows over the window once its page is attached.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof FloatingPanel);
    }

    @Test
    public void laterRunRunsTheStartUpWorkBehindTheSplashThenOpensTheMainScreen() throws Exception {
        AppConfig.showGuide = false;
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(View.VISIBLE, loading.findViewById(R.id.view_default).getVisibility());
        print(loading, "splash");

        Intent next = null;
        // The start-up work runs on a thread of its own; the splash then waits out its delay.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(loading).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The start moves the old data folder into the new one; a file that can be neither moved nor copied stays. */
    @Test
    public void dataThatCannotBeMovedStaysInTheOldFolder() throws Exception {
        File legacy = Files.createTempDirectory("legacy").toFile();
        Files.write(new File(legacy, "bookshelf_cache").toPath(), new byte[] {1, 2, 3});
        File blocked = File.createTempFile("data", ""); // a file stands where the new folder goes
        FileUtils.migrate(legacy, blocked);
        assertTrue(new File(legacy, "bookshelf_cache").exists());
    }

    private static void print(Activity screen, String state) {
        StringBuilder text = new StringBuilder();
        collectText(screen.getWindow().getDecorView(), text);
        System.out.println(screen.getClass().getSimpleName() + " (" + state + "):" + text);
    }

    private static void collectText(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
