/*
 * Tests the personal tab's achievement and level pages against the local book server, reading
 * their text from the views of activities built with Robolectric. The signed-in user lives in
 * shared singletons. For that reason one test resets the experience it sets, and an @After step
 * logs out before the next test. The second test snapshots the level page, reads a chapter in
 * ContentActivity and publishes a review, then snapshots again and compares. flushMessages waits
 * on MessageThread between steps.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo360.accounts.ui.a.AddAccountActivityTest;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo360.accounts.QihooAccount;
import com.zalratec.Global;
import com.zalratec.control.MessageThread;
import com.zalratec.control.UserManager;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.view.PageControl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BookServer;

/** The level page of the personal tab counts what the signed-in reader did: a chapter read adds to the reading task and to the experience, a review published to the experience. */
@RunWith(RobolectricTestRunner.class)
public class PersonalLevelTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    /** The user is kept in a singleton: the next test starts signed out. */
    @After
    public void signOut() {
        UserManager.getInstance().getPersonalInfo().logout();
    }

    @Test
    public void aReaderOfLevelFiveSeesBothAchievements() {
        // 800 experience is level 5, which brings the second achievement
        Global.sUserInfo.mPersonalInfo.setExperience(800);
        AchievementActivity page = Robolectric.buildActivity(AchievementActivity.class).setup().get();
        // Reset right after setup, once the page has read the value, so 800 does not carry into
        // the other test through the shared user info.
        Global.sUserInfo.mPersonalInfo.setExperience(0);
        ViewGroup list = page.findViewById(R.id.scroll_view_achievements);
        // The scroll view's first child holds one view per achievement shown.
        assertEquals(2, ((ViewGroup) list.getChildAt(0)).getChildCount());
    }

    @Test
    public void aChapterReadAndAReviewCountOnTheLevelPage() throws Exception {
        PersonalInfo me = UserManager.getInstance().getPersonalInfo();
        // Signs in a fixed account before MainActivity is built, so the personal tab opens as this
        // user.
        me.update(new QihooAccount("reader5", "100010", "q5", "t5", true, null));
        me.setLogin(true);
        // The start-up's own work on the message thread (its daily sign-in task) is done first.
        flushMessages();
        flushMessages();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(3, false);
        // Runs the main looper's pending work so the personal tab's page is attached before its
        // level row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        String[] before = levelPage(main);

        // A bare Activity serves only as the caller whose shadow records the intents that the
        // launch helpers start.
        Activity intro = Robolectric.buildActivity(Activity.class).setup().get();
        ContentActivity.launch(intro, "1001");
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class,
                shadowOf(intro).getNextStartedActivity()).setup().get();
        PageControl pages = (PageControl) ((ViewGroup) reader.findViewById(R.id.view_reader)).getChildAt(0);
        // Loading a chapter is what the reading task counts, so the test waits until the reader
        // has one.
        AddAccountActivityTest.await(() -> pages.getCurChapter() != null);
        flushMessages();
        BookReviewPublishActivity.startBookReviewPublishActivity(intro, "1001", 1000);
        BookReviewPublishActivity publish = Robolectric.buildActivity(BookReviewPublishActivity.class,
                shadowOf(intro).getNextStartedActivity()).setup().get();
        ((TextView) publish.findViewById(R.id.edit_text_title)).setText("Counted");
        ((TextView) publish.findViewById(R.id.edit_text_content)).setText("A review counts too.");
        publish.findViewById(R.id.text_view_save).performClick();
        AddAccountActivityTest.await(publish::isFinishing);

        // A fresh level page is opened, so the counts are read again rather than taken from the
        // first page's views.
        String[] after = levelPage(main);
        assertEquals("0 / 50", before[1]);
        assertEquals("1 / 50", after[1]);
        // The day's sign-in task is done.
        assertEquals("已完成", before[2]);
        // The experience text has the form "n / 100" and the number before the slash is taken, so
        // "37 / 100" gives 37.
        int exp = Integer.parseInt(before[0].split(" / ")[0]);
        // One chapter adds 1 and one review adds 20: starting from 37, the page must show "58 /
        // 100".
        assertEquals((exp + 1 + 20) + " / 100", after[0]);
    }

    /** The experience, the reading task's count and the sign-in task's status, as the level page opened from the personal tab shows them. */
    private static String[] levelPage(MainActivity main) {
        main.findViewById(R.id.line_level).performClick();
        PersonalLevelActivity level = Robolectric.buildActivity(PersonalLevelActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup tasks = level.findViewById(R.id.layout_task);
        // The order is experience, then reading task (second task row), then sign-in task (first
        // task row), matching the indexes the test reads.
        return new String[] {((TextView) level.findViewById(R.id.text_view_exp)).getText().toString(),
                ((TextView) tasks.getChildAt(1).findViewById(R.id.text_view_task_status)).getText().toString(),
                ((TextView) tasks.getChildAt(0).findViewById(R.id.text_view_task_status)).getText().toString()};
    }

    private static void flushMessages() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only when MessageThread runs the posted task; the await fails the
        // test if that takes over 20 seconds.
        MessageThread.getInstance().post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
