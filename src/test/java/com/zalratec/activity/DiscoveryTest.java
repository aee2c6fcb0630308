/*
 * Robolectric tests that drive the discovery tab, its search screens and search all against a
 * local book server. The server is started once before the tests and stopped after them. Each test
 * builds its activities, clicks their views and polls with await until the server's answers reach
 * the views. The search helper is shared by two tests: it submits a keyword on the first fragment
 * and waits on the second fragment's list. The download test does the system download manager's
 * job itself, copying the queued address into the queued file.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.searchall.SearchAllActivity;
import com.zalratec.localreader.LocalBookController;
import com.zalratec.localreader.LocalBookReaderActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.BookServer;

/**
 * The discovery tab: its rows, its e-book search with results and history, a found e-book downloaded to the
 * shelf, and search all with its second engine.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Test
    public void tabRowOpensTheSearchWhoseResultsAndHistoryShow() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The two arrays pair by index: rows[i] must show titles[i]. The loop runs over
        // rows.length, so a shorter titles array throws, and any extra titles go unchecked.
        int[] rows = {R.id.line_search, R.id.line_top_list, R.id.line_book_category, R.id.line_recommendation,
                R.id.line_nearly_bookshelf, R.id.line_vote, R.id.line_discover, R.id.line_search_all, R.id.line_book_list};
        int[] titles = {R.string.discovery_search, R.string.discovery_top_list, R.string.discovery_book_category,
                R.string.discovery_recommendation, R.string.discovery_nearby, R.string.discovery_vote,
                R.string.discovery_discover, R.string.discovery_search_all, R.string.discovery_book_list};
        for (int i = 0; i < rows.length; i++) {
            // The search is scoped to the row, because every row holds a view with the same title
            // id.
            TextView title = main.findViewById(rows[i]).findViewById(R.id.line_layout_title);
            assertEquals(main.getString(titles[i]), title.getText().toString());
        }

        main.findViewById(R.id.line_discover).performClick();
        // The click only records the intent, since Robolectric does not start activities, so the
        // next line builds the activity from it.
        Intent next = shadowOf(main).getNextStartedActivity();
        DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class, next).setup().get();
        View result = search(discover, "Dragon");
        // Fragment 0 is the input page and fragment 1 the result page, the same order that search
        // relies on.
        View input = discover.getSupportFragmentManager().getFragments().get(0).getView();

        // Back to the input from the result's keyword strip, its box cleared: the history lists the search.
        result.findViewById(R.id.scrollView).performClick();
        input.findViewById(R.id.img_button_clear).performClick();
        ListView history = input.findViewById(R.id.listview_history);
        // The history list fills after the looper runs. The first row must be the search just
        // made.
        await(() -> history.getChildCount() > 0);
        assertEquals("Dragon", ((TextView) history.getChildAt(0).findViewById(R.id.textview_history)).getText().toString());
    }

    @Test
    public void searchScreenClosesOnceItsHotTagsHaveLoaded() throws Exception {
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        // The hot query block becomes visible only once its load has answered, so the destroy
        // below runs after that answer has been handled.
        await(() -> search.get().findViewById(R.id.layout_hot_query).getVisibility() == View.VISIBLE);
        search.pause().stop().destroy();
        assertTrue(search.get().isDestroyed());
    }

    @Test
    public void downloadedEbookIsAddedToTheShelfAndOpens() throws Exception {
        ActivityController<DiscoverActivity> screen = Robolectric.buildActivity(DiscoverActivity.class).setup();
        View result = search(screen.get(), "Dragon");
        ListView list = result.findViewById(R.id.listview);
        // Robolectric's download manager only records this request and fetches nothing.
        list.getChildAt(0).findViewById(R.id.textview_btn).performClick();

        // The download manager's part: fetch the queued address into the queued destination.
        Cursor queued = ((DownloadManager) screen.get().getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        // moveToFirst is false when nothing was queued, which fails the test here.
        assertTrue(queued.moveToFirst());
        // The local URI column holds the destination as a file URI, and getPath turns it into the
        // path to write.
        File file = new File(Uri.parse(queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
        try (InputStream in = new URL(queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI))).openStream()) {
            // Files.copy with no options throws if the file already exists, so the finally block
            // below removes it for later runs.
            Files.copy(in, file.toPath());
        }
        try {
            // Coming back to the results, the row offers the file to the shelf; added, it opens.
            screen.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            TextView button = list.getChildAt(0).findViewById(R.id.textview_btn);
            assertEquals(screen.get().getString(R.string.discover_txt_import_bookshelf), button.getText().toString());
            button.performClick();
            // peek leaves the intent in place, so the next line can still take it.
            await(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
            Intent reader = shadowOf(screen.get()).getNextStartedActivity();
            LocalBookReaderActivity opened = Robolectric.buildActivity(LocalBookReaderActivity.class, reader).setup().get();
            // The reader's intent carries the book id as an int, read with 0 as its default, and
            // the local book store must hold that book under the expected name.
            assertEquals("The Dragon Gate", LocalBookController.getInstance().getBookByBid(reader.getIntExtra("bookid", 0)).getBname());
            assertFalse(opened.isFinishing());
        } finally {
            // Under Robolectric the public download folder is the host's /hsreader-download.
            file.delete();
        }
    }

    @Test
    public void searchAllWithTheSecondEngineListsTheSitesOfTheBookFound() throws Exception {
        SearchAllActivity screen = Robolectric.buildActivity(SearchAllActivity.class).setup().get();
        // The switch is clicked before the keyword is submitted, so the search runs with the
        // changed engine.
        screen.findViewById(R.id.search_all_change).performClick();
        ((TextView) screen.findViewById(R.id.searchView)).setText("Dragon");
        screen.findViewById(R.id.button_submit).performClick();
        ListView books = screen.getSupportFragmentManager().findFragmentByTag("search").getView().findViewById(R.id.listView_book);
        // The lists are laid out below the header with a height of their own and show rows.
        await(() -> books.getHeight() > 0 && books.getChildCount() > 0);
        books.getChildAt(0).findViewById(R.id.tv_more).performClick();
        // Idling lets the fragment transaction opened by the click commit, so the lookup by the
        // tag "bd" finds its fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ListView sites = screen.getSupportFragmentManager().findFragmentByTag("bd").getView().findViewById(R.id.listView_book);
        await(() -> sites.getHeight() > 0 && sites.getChildCount() > 0);
        Set<String> hosts = new HashSet<>();
        // The loop goes over the adapter's count and builds each row with a null convertView, so
        // rows not laid out on screen are read too.
        for (int i = 0; i < sites.getCount(); i++) {
            hosts.add(((TextView) sites.getAdapter().getView(i, null, sites).findViewById(R.id.tv_more)).getText().toString());
        }
        // Set equality requires exactly these two hosts; several rows from the same host count
        // once.
        assertEquals(Set.of("books.example", "www.partner.example"), hosts);
    }

    /** Searches from the input page and waits for the first result, "The Dragon Gate"; gives the result page. */
    private static View search(DiscoverActivity discover, String keyword) throws InterruptedException {
        View input = discover.getSupportFragmentManager().getFragments().get(0).getView();
        View result = discover.getSupportFragmentManager().getFragments().get(1).getView();
        ((TextView) input.findViewById(R.id.searchView)).setText(keyword);
        input.findViewById(R.id.button_submit).performClick();
        ListView list = result.findViewById(R.id.listview);
        await(() -> list.getChildCount() > 0);
        assertEquals("The Dragon Gate", ((TextView) list.getChildAt(0).findViewById(R.id.textview_name)).getText().toString());
        return result;
    }

    /** Requests run on threads of their own and answer through the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The loop checks at most 250 times, idling and sleeping 20 ms each time, so about 5
        // seconds plus the idling. A condition true on its third check stops the loop after two
        // rounds. The assert then checks the condition once more.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
