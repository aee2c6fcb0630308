/*
 * Calls the app's network-facing classes, BookSearcher and ChapterController, directly under
 * Robolectric against BookServer, which starts once for the class and stops after it. Answers
 * arrive through callbacks, and each test stores its result in an AtomicReference. The private
 * await() polls that reference and idles the main looper between checks, so callbacks posted to
 * the main looper can run.
 */
package com.zalratec.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalratec.Global;
import com.zalratec.control.BookshelfController.BookshelfItem;
import com.zalratec.modal.Book;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.BookServer;

/** The reader's own network code reaches the stand-in book server through the hosts setting. */
@RunWith(RobolectricTestRunner.class)
public class BookServerJoinTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Test
    public void nameSearchOfTheResultScreenListsTheServersBooksMatchingTheQuery() {
        AtomicReference<List<Book.BookMeta>> found = new AtomicReference<>();
        // As SearchResultFragment calls it on its first tab (search by name), first page of 10
        BookSearcher.search("of", new BookSearcher.SearchCallback() {
            @Override
            public void onResult(BookshelfItem localBook, boolean hasMore, List<Book.BookMeta> books, int total,
                    BookSearcher.SearchResponse.YuewenInfo info, String error) {
                assertNull(error);
                // total is the server's count of matches; two books are expected, the same two
                // listed below.
                assertEquals(2, total);
                found.set(books);
            }

            @Override
            public void onError(String error) {
                fail(error);
            }
        }, 0, 10, 0);
        await(() -> found.get() != null);
        List<String> names = new ArrayList<>();
        for (Book.BookMeta b : found.get()) {
            // Each book is flattened to id, name, author and chn, so one list comparison checks
            // every field and the order of results.
            names.add(b.id + " " + b.name + " / " + b.author + " / " + b.chn);
        }
        assertEquals(List.of("1002 Sword of the North Wind / Lin Feng / 2", "1003 City of Paper Lanterns / Su Qing / 3"), names);
    }

    @Test
    public void openedBookGetsItsChapterListAndTheCurrentChaptersText() {
        // As the book intro's "add to shelf" and then ContentActivity.reloadBook join them
        assertTrue(BookshelfController.getInstance().addBookToArea("1003", 1));
        // Book 1003 is placed on the shelf and marked as the user's current book before the
        // controller is created.
        Global.sUserInfo.setCurReadBook("1003");
        AtomicReference<Book.ChapterContent> content = new AtomicReference<>();
        ChapterController chapters = new ChapterController(RuntimeEnvironment.getApplication());
        chapters.setListener(new ChapterController.ChapterSourceListener() {
            @Override
            public void onBookInfoLoaded(Book.BookInfo bookInfo, boolean fromCache) {
                // Three chapters are expected here, the same number getChapterCount() must report
                // at the end.
                assertEquals(3, bookInfo.mChapterList.size());
            }

            @Override
            public void onChapterMetaLoaded(Book.ChapterMeta chapter) {
            }

            @Override
            public void onChapterContentLoaded(Book.ChapterContent chapter, int errCode) {
                // errCode goes into the message, so a null chapter shows the code it came with.
                assertNotNull("error " + errCode, chapter);
                content.set(chapter);
            }

            @Override
            public void showToastText(String text) {
            }

            @Override
            public void showLoading() {
            }

            @Override
            public void hideLoading() {
            }
        });
        chapters.openBook("1003", null, false);
        // Only the content callback ends the wait; the book-info check runs inside its own
        // callback before that.
        await(() -> content.get() != null);
        assertEquals("Chapter 1 The Stall", content.get().mTitle);
        // The whole content is the failure message, so a failed contains() prints the text that
        // was received.
        assertTrue(content.get().mContent, content.get().mContent.contains("The stall sold paper lanterns in every colour."));
        assertEquals(3, chapters.getChapterCount());
    }

    private static void await(BooleanSupplier done) {
        // Up to 200 passes 50 ms apart, about 10 s in all. Each pass first runs tasks waiting on
        // the main looper, then sleeps so background threads can progress.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so an answer that arrives during the
        // last sleep still passes.
        assertTrue("no answer in 10 s", done.getAsBoolean());
    }
}
