package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.BookshelfController;
import com.zalratec.service.MainService;
import com.zalratec.util.PageLayouter;
import com.zalratec.view.PageControl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BookServer;

/** Reading online: a shelf book opened from the server in the reader, as the book's intro page opens it. */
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
    }

    /** A book cached from the reader's menu opens in local mode and reads with the server stopped. */
    @Test
    public void bookCachedFromTheMenuReadsWithTheServerStopped() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(MainService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(BookshelfController.getInstance().addBookToArea("1003", 1));
        ContentActivity reader = open(main, "1003");
        Dialog menu = menu(reader);
        menu.findViewById(R.id.layout_bottom_actionbar).findViewById(R.id.btn_download).performClick();
        menu.findViewById(R.id.button_download_all).performClick();
        // Robolectric's network is mobile data, so caching asks first.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        await(() -> ShadowToast.showedToast(reader.getString(R.string.download_book_finished_then_in_local_mode)));

        BookServer.stop();
        try {
            ContentActivity offline = open(main, "1003");
            assertTrue(((RadioButton) menu(offline).findViewById(R.id.rb_local_mode)).isChecked());
            assertTrue(pages(offline).getCurChapter().title.toString().contains("Chapter 1 The Stall"));
            assertTrue(pages(offline).getCurChapter().content.toString()
                    .contains("Xiao Wen bought a blue one and forgot her change."));
        } finally {
            BookServer.start();
        }
    }

    private static Dialog menu(ContentActivity reader) {
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return ShadowDialog.getLatestDialog();
    }

    private static ContentActivity open(Activity intro, String bookId) throws InterruptedException {
        ContentActivity.launch(intro, bookId);
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class,
                shadowOf(intro).getNextStartedActivity()).setup().get();
        await(() -> pages(reader).getCurChapter() != null);
        return reader;
    }

    private static PageControl pages(Activity reader) {
        return (PageControl) ((ViewGroup) reader.findViewById(R.id.view_reader)).getChildAt(0);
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
