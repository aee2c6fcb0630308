/*
 * Drives two flows under Robolectric against the local book server. The report flow opens
 * BookIntroPage and then ReportActivity, picks a type from a dialog, fills in a description and a
 * phone number and submits. It then polls the server's stored requests for the report. The
 * discovery flow switches MainActivity to its second tab, opens RecommendationActivity and waits
 * for both grids to fill before clicking a book. It then opens VoteActivity and checks the URL its
 * web view loaded.
 */
package com.zalratec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.qihoo360.accounts.ui.a.AddAccountActivityTest;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.utils.config.UrlConfigManager;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BookServer;

/** A book reported from its intro page; the discovery tab's recommendations and vote page. */
@RunWith(RobolectricTestRunner.class)
public class ReportVoteRecommendationTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Test
    public void reportFromTheIntroPageReachesTheServer() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BookIntroPage.start(caller, "1002", "test");
        BookIntroPage intro = Robolectric.buildActivity(BookIntroPage.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        intro.findViewById(R.id.tv_report).performClick();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();

        // Opens the type dialog; the second child of its base layout is the type picked.
        report.findViewById(R.id.tv_type).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.base)).getChildAt(1).performClick();
        ((EditText) report.findViewById(R.id.edit_desc)).setText("Chapter 3 is missing");
        ((EditText) report.findViewById(R.id.edit_phone)).setText("13800000000");
        report.findViewById(R.id.tv_submit).performClick();
        // The success toast and the finish are checked right after the click, before the request
        // is seen on the server.
        assertEquals(report.getString(R.string.report_succ), ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());

        // The expected type is the report_types entry at index 1, the same position as the dialog
        // row clicked.
        String sent = "bid=1002&type=" + report.getResources().getStringArray(R.array.report_types)[1]
                + "&desc=Chapter 3 is missing&phone=13800000000";
        // Stored requests are compared after URL decoding, which turns + and %XX escapes back into
        // the spaces of the description and the type.
        AddAccountActivityTest.await(() -> BookServer.stored().stream().anyMatch(s -> s.contains("c=Report") && URLDecoder.decode(s, StandardCharsets.UTF_8).contains(sent)));
    }

    @Test
    public void discoveryOpensTheRecommendationsAndTheVotePage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // Runs pending main-looper work so the discovery tab's views exist before its rows are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.line_recommendation).performClick();
        RecommendationActivity recommend = Robolectric.buildActivity(RecommendationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        GridView guess = recommend.findViewById(R.id.grid_view_guess_you_like);
        GridView picks = recommend.findViewById(R.id.list_view_editor_recommendation);
        // Both grids are filled asynchronously, so the test polls until each adapter has at least
        // one item.
        AddAccountActivityTest.await(() -> guess.getAdapter().getCount() > 0 && picks.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, recommend.findViewById(R.id.suggest_layout).getVisibility());
        assertEquals(View.VISIBLE, recommend.findViewById(R.id.editor_recommendation_layout).getVisibility());
        guess.performItemClick(null, 0, guess.getItemIdAtPosition(0));
        Intent book = shadowOf(recommend).getNextStartedActivity();
        assertEquals(BookIntroPage.class.getName(), book.getComponent().getClassName());
        // The clicked book's id is matched against a pattern, since the test does not fix which
        // book comes first; any of 1001 to 1004 passes.
        assertTrue(book.getStringExtra("id").matches("100[1-4]"));

        main.findViewById(R.id.line_vote).performClick();
        VoteActivity vote = Robolectric.buildActivity(VoteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The web view is the first child of the webview container, not the container itself.
        WebView page = (WebView) ((ViewGroup) vote.findViewById(R.id.webview)).getChildAt(0);
        assertEquals(UrlConfigManager.getInstance().getUrl("VOTE_URL"), shadowOf(page).getLastLoadedUrl());
    }
}
