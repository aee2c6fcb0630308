package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.BookshelfController;
import com.zalratec.util.PageLayouter;
import com.zalratec.view.PageControl;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    /** The book's chapters come from the server on threads of their own and answer through the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
