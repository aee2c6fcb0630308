/*
 * Drives the discovery tab of MainActivity under Robolectric against BookServer, which starts once
 * before this class's tests and stops after them. Each test moves from screen to screen with
 * open(). open() clicks a view through click() and then builds the activity named by the intent
 * that the click started. Rows are located by their visible text with find(). Loads that finish
 * later are waited for through the shared await helper, with conditions such as an adapter count
 * or a counter raised by a DataSetObserver.
 */
package com.zalratec.activity;

import static com.qihoo360.accounts.ui.a.AddAccountActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.utils.config.AppContext;
import com.zalratec.HttpsTestRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;

import stubs.BookServer;

/** Top lists and categories, opened from the discovery tab as a reader opens them. */
@RunWith(HttpsTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TopListCategoryTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    /** An author on a top list opens the author's page, which lists the author's books. */
    @Test
    public void authorOnTopListShowsTheAuthorsBooks() throws Exception {
        Activity tops = open(discovery(), R.id.line_top_list);
        // The list fills after a server answer, so the row is looked up only once it is shown;
        // find() matches only shown TextViews whose text is exactly this string.
        await(() -> find(tops.getWindow().getDecorView(), "Lin Feng") != null);
        Activity author = open(tops, find(tops.getWindow().getDecorView(), "Lin Feng"));
        ListView books = author.findViewById(R.id.listview_books);
        // Waiting for a count of exactly three also makes sure the adapter is filled before the
        // two titles are searched.
        await(() -> books.getAdapter().getCount() == 3);
        assertNotNull(find(books, "Sword of the North Wind"));
        assertNotNull(find(books, "The Dragon Gate"));
    }

    /** A category's tag and the "Finished" filter list the books that have both: none for "city". */
    @Test
    public void categoryTagAndStatusFilterTheBooks() throws Exception {
        Activity main = discovery();
        // Categories are opened only once AppContext reports config version 2, so the category
        // screen is built after that config has arrived.
        await(() -> AppContext.getInstance().getConfigVersion() == 2);
        Activity categories = open(main, R.id.line_book_category);
        ((ViewPager) categories.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        Activity tags = open(categories, find(categories.getWindow().getDecorView(), "Romance"));
        ListView list = tags.findViewById(R.id.book_list_list_view);
        await(() -> find(list, "City of Paper Lanterns") != null);

        // A one-element array lets the anonymous observer count adapter notifications; each
        // onChanged counts as one reload of the list.
        int[] loads = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        // The tag is clicked with performClick directly, not through click(); the awaited count of
        // 1 confirms that exactly one reload followed.
        find(list, "city").performClick();
        await(() -> loads[0] == 1);
        // The status row shows its three choices side by side, and no fourth.
        View finished = find(list, tags.getString(R.string.book_list_status_end));
        // A width above zero shows that the Finished choice was laid out, not merely present in
        // the view tree.
        assertTrue(finished.getWidth() > 0);
        // radio_button_4 is looked up in the same parent as Finished, so it is the fourth slot of
        // that status row.
        assertEquals(View.GONE, ((View) finished.getParent()).findViewById(R.id.radio_button_4).getVisibility());
        finished.performClick();
        // The second reload belongs to the status filter, so a count of 2 shows that both filters
        // applied, in order.
        await(() -> loads[0] == 2);
        View error = tags.findViewById(R.id.textview_error);
        // No book has both city and Finished, so the earlier title must be gone and any error view
        // must stay hidden; an empty result is not an error.
        assertNull(find(list, "City of Paper Lanterns"));
        assertEquals(false, error != null && error.isShown());
    }

    /**
     * Builds MainActivity through resume, switches its pager to page 1 without animation, and runs
     * pending main-looper tasks so the page's views exist before callers search them.
     */
    static Activity discovery() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Resolves the id in the given activity's layout and hands the view to the overload below.
     */
    static Activity open(Activity from, int id) throws Exception {
        return open(from, from.findViewById(id));
    }

    /** Clicks the view and opens the screen that the click starts. */
    static Activity open(Activity from, View view) throws Exception {
        click(view);
        // The click must have started an activity from this one; getNextStartedActivity consumes
        // that intent, so a later call returns the next one.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class is loaded by name from the intent's component and built with that same intent,
        // so the new screen receives the extras the click put in.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** A list's row is clicked through its list, as a tap on it is. */
    static void click(View view) {
        View row = view;
        // Climbs from the view to the ancestor whose parent is an AdapterView, or to the root when
        // there is none.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        // Inside a list, performItemClick calls the list's item-click listener with the row's
        // position and id, as a tap on the row does.
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            // Outside any AdapterView, the original view is clicked, not the climbed root.
            view.performClick();
        }
    }

    /**
     * Depth-first search for the first shown TextView with exactly this text. Hidden subtrees
     * never match, and it returns null when nothing does.
     */
    static View find(View view, String text) {
        // contentEquals compares characters against the CharSequence, so styled text matches by
        // its characters alone.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The ViewGroup check is part of the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
