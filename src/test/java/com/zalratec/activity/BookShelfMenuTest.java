package com.zalratec.activity;

import static com.qihoo360.accounts.ui.a.AddAccountActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.utils.config.UrlConfigManager;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.modal.Bookshelf;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.HttpUtils;
import com.zalratec.view.PageControl;

import java.time.Duration;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.BookServer;

/** The shelf tab of the main screen: adding, opening, moving, deleting and finding books, and its side menu (sync, read records, secret shelf). */
@RunWith(RobolectricTestRunner.class)
public class BookShelfMenuTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Test
    public void booksAddedFromTheChosenCategoriesOpenMoveAreDeletedAndFound() throws Exception {
        // The empty shelf of a first run, which offers "Add new book" (the other tests here add books).
        BookshelfController.getInstance().clearRecords();
        MainActivity main = shelfTab();
        await(() -> main.findViewById(R.id.layout_bookshelf_empty).isShown());
        main.findViewById(R.id.btn_add_new_book).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        tap(picker.findViewById(R.id.listview_item), "Fantasy", false);
        tap(picker.findViewById(R.id.listview_item), "Martial arts", false);
        picker.findViewById(R.id.tv_confirm).performClick();
        // The books come each from its category: Fantasy's in a folder of that name.
        View shelf = main.findViewById(R.id.grid_view_book_list), folder = main.findViewById(R.id.dir_pannel);
        await(() -> shows(shelf, "Fantasy"));
        tap(shelf, "Fantasy", false);
        await(() -> shows(folder, "The Dragon Gate") && shows(folder, "Magic Academy Diaries"));
        // Each with its details: finished, by Su Qing, with its chapters.
        DBBookMeta magic = BookGetter.getInstance().getBookMeta("1004");
        assertTrue("Su Qing".equals(magic.getAuthor()) && magic.getStatus() == 1 && magic.getGlobalChn() > 0);

        // A book tapped opens in the reader.
        tap(folder, "The Dragon Gate", false);
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> ((PageControl) ((ViewGroup) reader.findViewById(R.id.view_reader)).getChildAt(0)).getCurChapter() != null);

        // Moved to the fat shelf's folder, then deleted there.
        String fat = new Bookshelf.DirBooks(1, null).getDirName();
        tap(folder, "The Dragon Gate", true);
        main.findViewById(R.id.tv_move).performClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.grid_view_dir_list), fat, false);
        await(() -> !shows(folder, "The Dragon Gate"));
        folder.performClick();
        tap(shelf, fat, false);
        await(() -> shows(folder, "The Dragon Gate"));
        // The fat shelf's line names its first threshold; no cell shows the recent tab's hot flag.
        assertTrue(shows(folder, "未读章节达到10章时提示"));
        assertFalse(shows(shelf, "热门") || shows(folder, "热门"));
        tap(folder, "The Dragon Gate", true);
        main.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        await(() -> !shows(folder, "The Dragon Gate"));
        assertFalse(BookshelfController.getInstance().hasRecord("1001"));

        // The search finds the book on the shelf, shown above the server's results.
        main.findViewById(R.id.actionbar_imagebutton_search).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) search.findViewById(R.id.searchView)).setText("Magic");
        search.findViewById(R.id.button_submit).performClick();
        await(() -> search.findViewById(R.id.layout_btn) != null && shows((View) search.findViewById(R.id.layout_btn).getParent(), "Magic Academy Diaries"));
    }

    @Test
    public void syncMergesTheBooksTheServerHoldsForTheReader() throws Exception {
        // A book added on this phone, and the reader's shelf as the reader's other phone sent it.
        assertTrue(BookshelfController.getInstance().addBookToArea("1003", 1));
        await(() -> BookGetter.getInstance().getBookMeta("1003") != null && BookGetter.getInstance().getBookMeta("1003").isValid());
        assertEquals("City of Paper Lanterns", BookGetter.getInstance().getBookMeta("1003").getName());
        HttpUtils.post(UrlConfigManager.getInstance().formatBookShelfUrl("", -1, "6", 0, "", 0) + "&force_upload=0",
                Map.of("data", "[{\"bid\":\"1002\",\"area_id\":0,\"readerdate\":1}]"), 3000);
        MainActivity main = shelfTab();
        await(() -> main.findViewById(R.id.layout_bookshelf_empty).getVisibility() == View.GONE);
        main.findViewById(R.id.menu_sync_bookshelf).performClick();
        await(() -> shows(main.findViewById(R.id.grid_view_book_list), "Sword of the North Wind"));
        assertEquals("Lin Feng", BookGetter.getInstance().getBookMeta("1002").getAuthor());
    }

    @Test
    public void readRecordsListTheBookReadOnlineOffTheShelf() throws Exception {
        // Book 1001 read online as its intro page opens it, not added to the shelf.
        Activity intro = Robolectric.buildActivity(Activity.class).setup().get();
        ContentActivity.launch(intro, "1001");
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        PageControl pages = (PageControl) ((ViewGroup) reader.findViewById(R.id.view_reader)).getChildAt(0);
        await(() -> pages.getCurChapter() != null);

        MainActivity main = shelfTab();
        main.findViewById(R.id.menu_read_record).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ReadRecordActivity records = Robolectric.buildActivity(ReadRecordActivity.class, next).setup().get();
        await(() -> shows(records.findViewById(R.id.listView_book), "The Dragon Gate"));
    }

    @Test
    public void hidingThePrivateBooksTurnsTheMenuLabelToShowThem() throws Exception {
        assertTrue(BookshelfController.getInstance().addBookWithMeta("1004", "Magic Academy Diaries", "", 0));
        BookshelfController.getInstance().getRecord("1004").updateSecret(true);
        MainActivity main = shelfTab();
        await(() -> shows(main.findViewById(R.id.grid_view_book_list), "Magic Academy Diaries"));
        // The tapped page settles before the screen is dragged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.layout_secret).performClick();
        // The menu is opened by dragging the screen to the right.
        View menu = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        touch(menu, 300, new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 600},
                {MotionEvent.ACTION_UP, 600}});
        assertEquals(main.getString(R.string.menu_secret_show), ((TextView) main.findViewById(R.id.tv_secret)).getText().toString());
        await(() -> !shows(main.findViewById(R.id.grid_view_book_list), "Magic Academy Diaries"));
        ConfigManager.setSecretHidden(false);
    }

    @Test
    public void menuDraggedOpenNamesTheModeToSwitchTo() throws Exception {
        MainActivity main = shelfTab();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Night mode turned on while the menu is closed, as the reader's night-mode button turns it on.
        ReadSetting.getInstance().setNightTheme(true);
        try {
            View menu = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            // Gradually: part of the menu shows before all of it.
            touch(menu, 300, new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 150},
                    {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}});
            assertEquals(main.getString(R.string.menu_daymode), ((TextView) main.findViewById(R.id.tv_night_mode)).getText().toString());
        } finally {
            ReadSetting.getInstance().setNightTheme(false);
        }
    }

    /** The main screen as the splash opens it, with the shelf tab tapped. */
    private static MainActivity shelfTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.tabindicator)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Sends the events, each an action and an x, along the line at y. */
    static void touch(View view, int y, int[][] events) {
        long t = SystemClock.uptimeMillis();
        for (int[] e : events) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], y, 0));
        }
    }

    /** Taps (or long-presses) the item of a list or grid under root that shows the text. */
    private static void tap(View root, String text, boolean longPress) {
        shadowOf(Looper.getMainLooper()).idle();
        View item = find(root, text);
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> view = (AdapterView<?>) item.getParent();
        int position = view.getPositionForView(item);
        if (longPress) {
            view.getOnItemLongClickListener().onItemLongClick(view, item, position, view.getItemIdAtPosition(position));
        } else {
            view.performItemClick(item, position, view.getItemIdAtPosition(position));
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Loads run on threads of their own and answer through the main looper. */
}
