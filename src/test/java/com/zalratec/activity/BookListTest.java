/*
 * Runs the book-list zone flows end to end against the book server. It reuses helpers from
 * TopListCategoryTest to open the discovery tab, start the activity behind a view, find views by
 * text and click them. Each test first registers and signs in a new reader through the account
 * screens, so the lists and favourites it makes belong to that reader. The first test adds two
 * books to the shelf through their intro pages, builds and publishes a list from them, then checks
 * the manager's web page and a reopened zone. The second test favourites, tags and reports a list
 * that already exists.
 */
package com.zalratec.activity;

import static com.qihoo360.accounts.ui.a.AddAccountActivityTest.await;
import static com.zalratec.activity.TopListCategoryTest.click;
import static com.zalratec.activity.TopListCategoryTest.discovery;
import static com.zalratec.activity.TopListCategoryTest.find;
import static com.zalratec.activity.TopListCategoryTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo360.accounts.ui.a.AddAccountActivityTest;
import com.utils.config.AppContext;
import com.zalratec.HttpsTestRunner;
import com.zalratec.uc.UCActivity;
import com.zalratec.util.HttpUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.BookServer;

/** The book-list zone from the discovery tab, for a reader signed in through the account server. */
@RunWith(HttpsTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BookListTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    /** A list made from two shelf books under a chosen category is published and shows in "My book lists" and the zone. */
    @Test
    public void createdBookListShowsInMyBookListsAndTheZone() throws Exception {
        signIn("reader5@mail.example");
        Activity main = discovery();
        addToShelf(main, "1002", "Sword of the North Wind");
        addToShelf(main, "1004", "Magic Academy Diaries");
        // The zone is opened only after the app config reports version 2.
        await(() -> AppContext.getInstance().getConfigVersion() == 2);
        Activity zone = open(main, R.id.line_book_list);
        Activity forHer = open(zone, R.id.ll_girl);
        // The ll_girl section has to show "Quiet evenings" from the server before the flow goes
        // on.
        await(() -> find(forHer.getWindow().getDecorView(), "Quiet evenings") != null);

        // The manager is opened from whichever view shows the manager menu text.
        Activity manager = open(zone, find(zone.getWindow().getDecorView(), zone.getString(R.string.menu_booklist_manager)));
        Activity creator = open(manager, R.id.img_publish);
        ((EditText) creator.findViewById(R.id.edit_title)).setText("Swords and spells");
        ((EditText) creator.findViewById(R.id.edit_desc)).setText("Two finished books for a long weekend.");
        ((View) creator.findViewById(R.id.edit_category)).findViewById(R.id.tv_tag).performClick();
        // The category picker is a dialog whose entries load later, so "Martial arts" is awaited
        // before it is clicked.
        View categories = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(() -> find(categories, "Martial arts") != null);
        click(find(categories, "Martial arts"));
        // Tapping the empty placeholder opens the book selector.
        Activity selector = open(creator, R.id.layout_empty);
        ViewGroup shelf = selector.findViewById(R.id.grid_view_book_list);
        // More than three children are awaited, so that the last child is the folder the intro
        // pages filled.
        await(() -> shelf.getChildCount() > 3);
        click(shelf.getChildAt(shelf.getChildCount() - 1)); // the folder that the intro adds books to
        await(() -> find(selector.getWindow().getDecorView(), "Magic Academy Diaries") != null);
        click(find(selector.getWindow().getDecorView(), "Sword of the North Wind"));
        click(find(selector.getWindow().getDecorView(), "Magic Academy Diaries"));
        selector.findViewById(R.id.tv_confirm).performClick();
        // The selector's result reaches the creator only through receiveResult, which passes the
        // selector's result code and intent.
        shadowOf(creator).receiveResult(new Intent(creator, selector.getClass()), shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        creator.findViewById(R.id.tv_publish).performClick();
        // The creator finishes once publishing has gone through.
        await(creator::isFinishing);

        // Reads the URL the manager's WebView last loaded, then fetches it over HTTP to see that
        // the server's page now lists the new title.
        String mine = shadowOf((WebView) manager.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(HttpUtils.get(mine).contains("Swords and spells"));
        // A fresh discovery activity and zone are opened, so the lists are loaded anew.
        Activity zoneAgain = open(discovery(), R.id.line_book_list);
        await(() -> find(zoneAgain.getWindow().getDecorView(), "Swords and spells") != null);
    }

    /** A signed-in reader favourites a list from the zone and adds a tag to it. */
    @Test
    public void signedInReaderFavouritesAListAndTagsIt() throws Exception {
        signIn("reader6@mail.example");
        Activity zone = open(discovery(), R.id.line_book_list);
        await(() -> find(zone.getWindow().getDecorView(), "Dragons and gates") != null);
        assertEquals(false, open(zone, R.id.tv_more).findViewById(R.id.tags_review_layout).isShown()); // 热门书单 has no filter bar
        Activity detail = open(zone, find(zone.getWindow().getDecorView(), "Dragons and gates"));
        View collect = detail.findViewById(R.id.tv_collect);
        // A click before the listener is attached would do nothing, so the test waits for the
        // listener first.
        await(collect::hasOnClickListeners);
        collect.performClick();
        // The button becomes selected once the favourite is accepted.
        await(collect::isSelected);

        ViewGroup tags = detail.findViewById(R.id.ll_tag_container);
        detail.findViewById(R.id.tv_edit).performClick();
        tags.getChildAt(2).findViewById(R.id.tv_tag).performClick(); // after the list's two tags: add a tag
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.message)).setText("gate");
        // recharge_finish confirms the dialog and adds the typed tag.
        input.findViewById(R.id.recharge_finish).performClick();
        await(() -> find(tags, "gate") != null);

        // Done: the row shows each tag once, in front of the edit button.
        detail.findViewById(R.id.tv_edit).performClick();
        // Only TextView children are collected, each in brackets, so other views in the row are
        // left out and a duplicated tag would appear twice.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (tags.getChildAt(i) instanceof TextView) {
                shown.append('[').append(((TextView) tags.getChildAt(i)).getText()).append(']');
            }
        }
        assertEquals("[magic][dragons][gate][编辑]", shown.toString());

        // The menu's report, with the sixth reason: its code is 0, the one no other reason sends.
        detail.findViewById(R.id.simple_action_bar_image).performClick();
        ListView menu = shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_shelf_list);
        // The first item of the popup menu is clicked as the report entry, with its view taken
        // from the adapter.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the double-tap guard
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_6).performClick();
        // Waits until a stored request to the report action ends with "&reason=0".
        await(() -> BookServer.stored().stream().anyMatch(s -> s.contains("c=Post&a=report") && s.endsWith("&reason=0")));
    }

    /** From the book's intro page, which keeps the book's details for the shelf. */
    private static void addToShelf(Activity from, String id, String name) throws Exception {
        BookIntroPage.start(from, id, "search");
        BookIntroPage intro = Robolectric.buildActivity(BookIntroPage.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Waits for the name so the details are loaded before the add click keeps them.
        await(() -> name.contentEquals(((TextView) intro.findViewById(R.id.textview_book_name)).getText()));
        intro.findViewById(R.id.btn_add_bookshelf).performClick();
    }

    private static void signIn(String email) throws Exception {
        // Each test registers a fresh account, then signs in on UCActivity with the shared login
        // helper and waits for it to finish.
        AddAccountActivityTest.register(email, "secret123");
        UCActivity uc = Robolectric.buildActivity(UCActivity.class).setup().get();
        AddAccountActivityTest.login(uc, email, "secret123");
        await(uc::isFinishing);
    }
}
