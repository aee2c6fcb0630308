/*
 * Opens a book's intro page the way a caller starts it, by calling BookIntroPage.start from a
 * plain activity and building the activity from the recorded intent. It then checks what the page
 * loads from the book server. The https runner keeps the app's own HTTP client, and Conscrypt is
 * turned off for these requests. await pumps the main looper until each asynchronous view is
 * filled. The second test switches to the e-book tab and compares the queued download with the
 * file the page checks.
 */
package com.zalratec.activity;

import static com.qihoo360.accounts.ui.a.AddAccountActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.HttpsTestRunner;
import com.zalratec.control.BookshelfController;

import java.io.File;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;

import stubs.BookServer;

/** A book's intro page, opened as search results open it: details, its reviews, its recommendations, and adding it to the shelf. */
@RunWith(HttpsTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BookIntroTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Test
    public void introShowsTheBookAndItsReviewsAndAddsItToTheShelf() throws Exception {
        // A bare activity acts as the caller, so its next started activity can be read back.
        Activity results = Robolectric.buildActivity(Activity.class).setup().get();
        BookIntroPage.start(results, "1001", "search");
        BookIntroPage intro = Robolectric.buildActivity(BookIntroPage.class, shadowOf(results).getNextStartedActivity()).setup().get();
        TextView name = intro.findViewById(R.id.textview_book_name);
        ViewGroup reviews = intro.findViewById(R.id.layout_reviews);

        // Waits for both the name and at least one review row, since either can fill in first.
        await(() -> reviews.getChildCount() > 0 && "The Dragon Gate".contentEquals(name.getText()));
        assertEquals("Lin Feng", ((TextView) intro.findViewById(R.id.textview_book_author)).getText().toString());
        assertEquals("Worth the wait", ((TextView) reviews.getChildAt(0).findViewById(R.id.text_view_title)).getText().toString());

        // The source and e-book tabs are laid out with a height, and the current one shows each of the two sources.
        ViewPager pager = intro.findViewById(R.id.viewPager);
        // Tab pages are measured only after the pager has a height, so the page is read only after
        // this wait.
        await(() -> pager.getHeight() > 0);
        ViewGroup page = (ViewGroup) intro.getSupportFragmentManager().getFragments().get(pager.getCurrentItem()).getView();
        assertEquals(3, page.getChildCount()); // the two sources and the toggle
        await(() -> page.getChildAt(0).getHeight() > 0 && page.getChildAt(1).getHeight() > 0);

        // The book's tags show; a book with no tags shows only that it has none.
        await(() -> intro.findViewById(R.id.tag_1).isShown());
        // Calls showTags directly with an empty list to cover the no-tags case on the same page.
        intro.bookInfoTagView.showTags(new ArrayList<>(), false);
        assertTrue(intro.findViewById(R.id.tv_no_tag).isShown());
        assertFalse(intro.findViewById(R.id.tv_tag_5).isShown() || intro.findViewById(R.id.tag_1).isShown());

        // The recommendations show books, and tapping one opens that book's intro.
        GridView suggested = intro.findViewById(R.id.suggest_list_grid_view);
        await(() -> suggested.getChildCount() > 0);
        String suggestedName = ((TextView) suggested.getChildAt(0).findViewById(R.id.text_view_name)).getText().toString();
        // The item id comes from the adapter, so the click passes what a real tap would.
        suggested.performItemClick(suggested.getChildAt(0), 0, suggested.getItemIdAtPosition(0));
        BookIntroPage next = Robolectric.buildActivity(BookIntroPage.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        await(() -> suggestedName.contentEquals(((TextView) next.findViewById(R.id.textview_book_name)).getText()));

        TextView add = intro.findViewById(R.id.btn_add_bookshelf);
        add.performClick();
        // The shelf is checked through the controller singleton; the button text then switches to
        // the remove label.
        assertTrue(BookshelfController.getInstance().hasRecord("1001"));
        assertEquals(intro.getString(R.string.intro_page_remove_bookshelf), add.getText().toString());
    }

    @Test
    public void downloadOfTheEbookIsQueuedToTheFileTheIntroChecks() throws Exception {
        Activity results = Robolectric.buildActivity(Activity.class).setup().get();
        BookIntroPage.start(results, "1001", "search");
        BookIntroPage intro = Robolectric.buildActivity(BookIntroPage.class, shadowOf(results).getNextStartedActivity()).setup().get();
        // Waits until the e-book results view exists before switching to the second tab.
        await(() -> intro.findViewById(R.id.ebook_results) != null);
        ((ViewPager) intro.findViewById(R.id.viewPager)).setCurrentItem(1);
        ViewGroup ebooks = intro.findViewById(R.id.ebook_results);
        await(() -> ebooks.getChildCount() > 0);
        // Clicking the first e-book's button queues a download with the system DownloadManager.
        ebooks.getChildAt(0).findViewById(R.id.textview_btn).performClick();

        Cursor queued = ((DownloadManager) intro.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        // The expected file is the book name plus ".ebook" in the public "/hsreader-download"
        // directory, and the queued local URI must equal that file's URI exactly.
        File checked = new File(Environment.getExternalStoragePublicDirectory("/hsreader-download"), "The Dragon Gate.ebook");
        assertEquals(Uri.fromFile(checked).toString(), queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
    }
}
