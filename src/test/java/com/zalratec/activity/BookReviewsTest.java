/*
 * Follows a book's reviews from the list, through one review's replies, to publishing a new
 * review. Each screen is built from the intent the previous screen recorded. Rows are found by
 * their text with row, which forces a tall layout so the ListView creates views for its items.
 * await pumps the main looper until the server's answers appear. The publish screen's result goes
 * back through receiveResult, after which the list is expected to reload with the new title.
 */
package com.zalratec.activity;

import static com.qihoo360.accounts.ui.a.AddAccountActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.widget.pull.PullToRefreshUpdateListView;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.BookServer;

/** A book's reviews: the list from the server, a review's replies with a new reply, and a new review published. */
@RunWith(RobolectricTestRunner.class)
public class BookReviewsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Test
    public void listReplyAndPublish() throws Exception {
        // A plain activity opens the reviews screen, the same way the intro page does.
        Activity intro = Robolectric.buildActivity(Activity.class).setup().get();
        BookReviewsActivity.openBookReviews(intro, "1001", "The Dragon Gate");
        BookReviewsActivity reviews = Robolectric.buildActivity(BookReviewsActivity.class,
                shadowOf(intro).getNextStartedActivity()).setup().get();
        ListView list = ((PullToRefreshUpdateListView) reviews.findViewById(R.id.list_view_reviews)).getRefreshableView();
        await(() -> row(list, "Worth the wait") != null);

        View row = row(list, "Worth the wait");
        // The position is taken from the row, so the click passes the position and id that a tap
        // would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        BookReviewDetailActivity detail = Robolectric.buildActivity(BookReviewDetailActivity.class,
                shadowOf(reviews).getNextStartedActivity()).setup().get();
        ListView replies = detail.findViewById(R.id.listview_reply);
        await(() -> row(replies, "Agreed about chapter three.") != null);
        assertTrue(row(replies, "The third chapter finally opens the gate.") != null);
        EditText input = detail.findViewById(R.id.edit_input);
        shadowOf(detail).setCurrentFocus(input); // tapped: Robolectric keeps the focus apart
        input.setText("The gate scene is the best.");
        detail.findViewById(R.id.submit).performClick();
        await(() -> row(replies, "The gate scene is the best.") != null);

        // The action bar's right button starts the publish screen; its intent is kept so it can be
        // passed back with the result.
        reviews.findViewById(R.id.actionbar_imagebutton_right).performClick();
        Intent publish = shadowOf(reviews).getNextStartedActivity();
        BookReviewPublishActivity editor = Robolectric.buildActivity(BookReviewPublishActivity.class, publish).setup().get();
        ((EditText) editor.findViewById(R.id.edit_text_title)).setText("A fine start");
        ((EditText) editor.findViewById(R.id.edit_text_content)).setText("The river chapter drew me in.");
        editor.findViewById(R.id.text_view_save).performClick();
        await(editor::isFinishing);
        // The publish screen confirms success with a toast before it finishes.
        assertEquals(reviews.getString(R.string.publish_suc), ShadowToast.getTextOfLatestToast());
        // Only the result code is passed back; the data is null.
        shadowOf(reviews).receiveResult(publish, shadowOf(editor).getResultCode(), null);
        await(() -> row(list, "A fine start") != null);
    }

    /** The row of a list (laid out tall enough for all its rows) that holds the text, or null. */
    static View row(ListView list, String text) {
        // A ListView makes views only for the rows that fit, so an exact 480 by 4000 layout lets
        // rows far down the list be found; rows beyond 4000 pixels would still be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            // Returns the first row with a view whose text contains the given text;
            // FIND_VIEWS_WITH_TEXT matches without regard to case.
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
