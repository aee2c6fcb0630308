package com.zalratec.activity;

import static com.qihoo360.accounts.ui.a.AddAccountActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.PluginManager;
import com.zalratec.modal.Book;
import com.zalratec.service.MainService;
import com.zalratec.tts.TtsServer;
import com.zalratec.util.PageLayouter;
import com.zalratec.view.ChangeSourceDialog;
import com.zalratec.view.PageControl;
import com.zalratec.view.ReadPageView2;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import stubs.BookServer;

/** Reading online and in wap mode: shelf books opened from the server in the readers, as the book's intro page opens them. */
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

    /** The read records are kept in a database the whole run shares: the next test starts with none. */
    @After
    public void clearReadRecords() {
        BookshelfController.getInstance().clearRecords();
    }

    /** A chapter list that the server refuses (errno 11, a book it does not hold) comes back as the local one, with code 2. */
    @Test
    public void refusedChapterListIsReportedAsTheLocalOne() throws Exception {
        assertTrue(BookshelfController.getInstance().addBookToArea("9999", 1));
        int[] code = {-1};
        boolean[] local = {false};
        BookGetter.getInstance().asyncGetChapterList("9999", "", true, false, true, new BookGetter.ResultCallback<Book.BookInfo>() {
            public void onSuccess(Book.BookInfo result, boolean isLocal, int resultCode) {
                local[0] = isLocal;
                code[0] = resultCode;
            }

            public void onError(int resultCode) {
                code[0] = resultCode;
            }
        });
        await(() -> code[0] != -1);
        assertEquals(2, code[0]);
        assertTrue(local[0]);
    }

    @Test
    @Config(shadows = DownloadManagerWithWholeCursor.class)
    public void shelfBookOpensAtItsFirstChapterAndTurnsOnToTheNext() throws Exception {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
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
        assertFalse(first.content.toString().contains("<"));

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

        // The menu's change source: the second site's copy of the same chapter.
        PageLayouter.Chapter second = pages.getCurChapter();
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_change_source).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof ChangeSourceDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView sources = (ListView) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.viewPager)).getChildAt(0)).getChildAt(0);
        assertTrue(sources.getAdapter().getItem(2) instanceof ChangeSourceDialog.ChapterSource);
        // Its head counts the two sources, not itself.
        assertEquals("2个源", ((TextView) sources.getAdapter().getView(0, null, sources)).getText().toString());
        // The views of the other source dialog that shares the layout show nothing.
        Dialog change = ShadowDialog.getLatestDialog();
        assertFalse(change.findViewById(R.id.textview_source_lable).isShown() || change.findViewById(R.id.change_source_list).isShown());
        sources.performItemClick(null, 2, sources.getAdapter().getItemId(2));
        await(() -> pages.getCurChapter() != null && pages.getCurChapter() != second);
        assertEquals("Chapter 2 The Scale", pages.getCurChapter().title.toString());
        assertTrue(pages.getCurChapter().content.toString().contains("The old teacher held the scale against the lamp."));
        assertEquals(1, reader.getChapterManager().getChapterIndex());
        assertTrue(reader.getChapterManager().getCurrentChapterMeta().url.startsWith("http://www.partner.example/"));

        // With the system's auto-rotate off, the menu's rotation button fixes the screen in landscape.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_rotation).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());

        // Read aloud, refused without armeabi; on a phone with it the menu's button offers the voice plug-in; the system's download
        // manager (here the test, as Robolectric's only records the request) fetches it from the server. The served file is not the
        // real plug-in, whose size and MD5 the reader checks: the download fails and the button offers it again.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        View speak = ShadowDialog.getLatestDialog().findViewById(R.id.btn_auto_speak);
        speak.performClick();
        assertEquals(reader.getString(R.string.cannt_speek_abi_not_support), ShadowToast.getTextOfLatestToast());
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a", "armeabi"});
        speak.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        ShadowDownloadManager downloads = shadowOf(reader.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest plugin = shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
        try (InputStream in = new URL(plugin.getUri().toString()).openStream()) {
            Files.copy(in, Paths.get(plugin.getDestination().getPath()));
        }
        plugin.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        reader.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, plugin.getId()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reader.getString(R.string.more_setting_plugin_download_fail), ShadowToast.getTextOfLatestToast());
        speak.performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(reader.getString(R.string.auto_speak_notice_mob), ((TextView) offer.findViewById(R.id.message)).getText().toString());
        offer.dismiss();

        // Behind that check, with the served file where getPluginPath names it, reading aloud starts as the button starts it
        // once the plug-in is ready: through the TTS service the system binds, and its audio is played.
        assertTrue(new File(PluginManager.getInstance().getPluginPath(5001)).exists());
        TtsServer tts = Robolectric.setupService(TtsServer.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(reader, TtsServer.class), tts.onBind(null));
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        reader.startAutoSpeak();
        reader.refreshView();
        assertEquals(reader.getString(R.string.enter_auto_speek), ShadowToast.getTextOfLatestToast());
        assertTrue(((ViewGroup) reader.findViewById(R.id.view_reader)).getChildAt(0) instanceof ReadPageView2);
        // It reads on into the last chapter, and at the book's end it leaves read aloud.
        await(() -> reader.getString(R.string.exit_auto_speek).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, reader.getChapterManager().getChapterIndex());
        assertTrue(played.get() > 0);
    }

    @Test
    public void wapReaderShowsTheChapterPageInReadingMode() throws Exception {
        assertTrue(BookshelfController.getInstance().addBookToArea("1003", 1));
        BookshelfController.getInstance().getRecord("1003").updateReadMode(1);
        Activity intro = Robolectric.buildActivity(Activity.class).setup().get();
        WapContentActivity.start(intro, "1003", "", false);
        Intent intent = shadowOf(intro).getNextStartedActivity();
        WapContentActivity reader = Robolectric.buildActivity(WapContentActivity.class, intent).setup().get();
        ViewGroup container = (ViewGroup) reader.findViewById(R.id.view_trans).findViewById(R.id.view_reader);

        await(() -> container.getChildCount() > 0 && ((PageControl) container.getChildAt(0)).getCurChapter() != null);
        PageLayouter.Chapter first = ((PageControl) container.getChildAt(0)).getCurChapter();
        assertEquals("Chapter 1 The Stall", first.title.toString());
        assertFalse(first.content.toString().contains("<"));

        // The menu's next chapter button turns to chapter 2.
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_next_chapter).performClick();
        await(() -> ((PageControl) container.getChildAt(0)).getCurChapter() != first && ((PageControl) container.getChildAt(0)).getCurChapter() != null);
        PageLayouter.Chapter second = ((PageControl) container.getChildAt(0)).getCurChapter();
        assertEquals("Chapter 2 The Change", second.title.toString());
        assertTrue(second.content.toString().contains("He ran after her with three coins."));
    }

    /** Robolectric's download manager, whose query cursor lacks the isAfterLast that the reader asks. */
    @Implements(DownloadManager.class)
    public static class DownloadManagerWithWholeCursor extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public boolean isAfterLast() {
                    return getPosition() >= getCount();
                }
            };
        }
    }

    /**
     * A book cached from the reader's menu opens in local mode and reads with the server stopped; its chapters lie
     * in the place chosen in the cache manager (the side menu's download manager).
     */
    @Test
    public void bookCachedFromTheMenuReadsWithTheServerStopped() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(MainService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        main.findViewById(R.id.menu_download_manager).performClick();
        Robolectric.buildActivity(CacheManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_list)).performItemClick(0);
        assertTrue(BookshelfController.getInstance().addBookToArea("1003", 1));
        ContentActivity reader = open(main, "1003");
        Dialog menu = menu(reader);
        menu.findViewById(R.id.layout_bottom_actionbar).findViewById(R.id.btn_download).performClick();
        menu.findViewById(R.id.button_download_all).performClick();
        // Robolectric's network is mobile data, so caching asks first.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        await(() -> ShadowToast.showedToast(reader.getString(R.string.download_book_finished_then_in_local_mode)));
        File books = new File(main.getExternalFilesDirs(null)[0], "cache/bookinfo_permanently_cache/books.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(books.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(3, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM chapter WHERE bid = '1003' AND cached = 1", null));
        }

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

    /** A drag that the system cancels ends there: the tap after it, in the page's middle, opens the menu. */
    @Test
    public void tapAfterACancelledDragOpensTheMenu() throws Exception {
        assertTrue(BookshelfController.getInstance().addBookToArea("1001", 1));
        View page = (View) pages(open(Robolectric.buildActivity(Activity.class).setup().get(), "1001"));
        int x = page.getWidth() / 2, y = page.getHeight() / 2;
        BookShelfMenuTest.touch(page, y, new int[][] {{MotionEvent.ACTION_DOWN, x}, {MotionEvent.ACTION_MOVE, x - 200},
                {MotionEvent.ACTION_CANCEL, x - 200}, {MotionEvent.ACTION_DOWN, x}, {MotionEvent.ACTION_UP, x}});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.rb_local_mode) != null));
    }

    private static Dialog menu(ContentActivity reader) {
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The menu, not a dialog that the reader's loading may show after it.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.rb_local_mode) != null)
                .reduce((first, last) -> last).get();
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
}
