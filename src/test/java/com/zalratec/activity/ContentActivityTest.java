package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.BookshelfController;
import com.zalratec.util.PageLayouter;
import com.zalratec.view.ChangeSourceDialog;
import com.zalratec.view.PageControl;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.BookServer;

/** Reading online and in wap mode: shelf books opened from the server in the readers, as the book's intro page opens them. */
@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Test
    public void shelfBookOpensAtItsFirstChapterAndTurnsOnToTheNext() throws Exception {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertTrue(BookshelfController.getInstance().addBookToArea("1001", 1));
        Activity intro = Robolectric.buildActivity(Activity.class).setup().get();
        ContentActivity.launch(intro, "1001");
        Intent intent = shadowOf(intro).getNextStartedActivity();
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        PageControl pages = (PageControl) ((ViewGroup) reader.findViewById(R.id.view_reader)).getChildAt(0);

        await(() -> pages.getCurChapter() != null);
        PageLayouter.Chapter first = pages.getCurChapter();
        assertEquals("Chapter 1 The River", first.title.toString());
        assertTrue(first.content.toString().contains("Ah Yu pulled the net and found a scale as large as his hand."));
        assertFalse(first.content.toString().contains("<"));

        // The chapter fits on one page, so the forward turn loads the next chapter; the turn animates over the
        // frames the screen draws.
        View view = (View) pages;
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        reader.nextPage2();
        await(() -> {
            view.draw(screen);
            return pages.getCurChapter() != first;
        });
        assertEquals("Chapter 2 The Scale", pages.getCurChapter().title.toString());
        assertTrue(pages.getCurChapter().content.toString().contains("The old teacher held the scale against the lamp."));
        assertEquals(1, reader.getChapterManager().getChapterIndex());

        // The menu's change source: the second site's copy of the same chapter.
        PageLayouter.Chapter second = pages.getCurChapter();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_change_source).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof ChangeSourceDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView sources = (ListView) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.viewPager)).getChildAt(0)).getChildAt(0);
        assertTrue(sources.getAdapter().getItem(2) instanceof ChangeSourceDialog.ChapterSource);
        sources.performItemClick(null, 2, sources.getAdapter().getItemId(2));
        await(() -> pages.getCurChapter() != null && pages.getCurChapter() != second);
        assertEquals("Chapter 2 The Scale", pages.getCurChapter().title.toString());
        assertTrue(pages.getCurChapter().content.toString().contains("The old teacher held the scale against the lamp."));
        assertEquals(1, reader.getChapterManager().getChapterIndex());
        assertTrue(reader.getChapterManager().getCurrentChapterMeta().url.startsWith("http://www.partner.example/"));

        // With the system's auto-rotate off, the menu's rotation button fixes the screen in landscape.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_rotation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
    }

    @Test
    public void wapReaderShowsTheChapterPageInReadingMode() throws Exception {
        assertTrue(BookshelfController.getInstance().addBookToArea("1003", 1));
        BookshelfController.getInstance().getRecord("1003").updateReadMode(1);
        Activity intro = Robolectric.buildActivity(Activity.class).setup().get();
        WapContentActivity.start(intro, "1003", "", false);
        Intent intent = shadowOf(intro).getNextStartedActivity();
        WapContentActivity reader = Robolectric.buildActivity(WapContentActivity.class, intent).setup().get();
        ViewGroup container = (ViewGroup) reader.findViewById(R.id.view_trans).findViewById(R.id.view_reader);

        await(() -> container.getChildCount() > 0 && ((PageControl) container.getChildAt(0)).getCurChapter() != null);
        PageLayouter.Chapter first = ((PageControl) container.getChildAt(0)).getCurChapter();
        assertEquals("Chapter 1 The Stall", first.title.toString());
        assertFalse(first.content.toString().contains("<"));
    }

    /** The book's chapters come from the server on threads of their own and answer through the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
