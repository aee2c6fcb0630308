/*
 * Exercises SettingActivity under Robolectric against the local book server; openSettings reaches
 * it through MainActivity's fourth tab. One test picks a page animation from a dialog and opens
 * ContentActivity to check the reader view it builds. One writes two cache files and clears them
 * through a confirmation dialog, and one follows About to the licence text. The last runs the
 * update check, then binds and unbinds the update service. Dialog choices are clicked by their
 * visible text through the click helper.
 */
package com.zalratec.activity;

import static com.qihoo360.accounts.ui.a.AddAccountActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.utils.io.StoragePaths;
import com.zalratec.control.BookshelfController;
import com.zalratec.service.UpdateService;
import com.zalratec.setting.ReadSetting;
import com.zalratec.view.VerticalReadView;
import com.zalratec.widget.LineLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BookServer;

/** The settings, reached from the personal tab: a reading option, clearing the cache, About and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    /** The page turning chosen in the settings (each row and switch named) is the one the reader then turns its pages with. */
    @Test
    public void pageTurningChosenInTheSettingsIsTheReadersOwn() throws Exception {
        SettingActivity settings = openSettings();
        LineLayout row = settings.findViewById(R.id.layout_page_animation);
        assertEquals("翻页动画", ((TextView) row.findViewById(R.id.line_layout_title)).getText().toString());
        assertEquals("全屏阅读", ((TextView) settings.findViewById(R.id.switch_is_full_screen)).getText().toString());
        // Opens the animation choice dialog, whose entries are the page_animation_items strings.
        row.performClick();
        // Index 2 is the entry picked; the row's end text must then show the same string.
        String upAndDown = settings.getResources().getStringArray(R.array.page_animation_items)[2];
        click(ShadowDialog.getLatestDialog(), upAndDown);
        assertEquals(upAndDown, row.getEndText().getText().toString());

        // Puts book 1001 on the shelf before the reader opens it.
        BookshelfController.getInstance().addBookToArea("1001", 1);
        ContentActivity.launch(settings, "1001");
        ContentActivity reader = Robolectric.buildActivity(ContentActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        View pages = ((ViewGroup) reader.findViewById(R.id.view_reader)).getChildAt(0);
        ReadSetting.getInstance().setAnimationType(ReadSetting.AnimationType.Slide);
        // The reader's first child is already a VerticalReadView, built from the choice made in
        // the dialog.
        assertTrue(pages instanceof VerticalReadView);
        await(() -> ((VerticalReadView) pages).getCurChapter() != null);
    }

    /** The cache row shows what the pictures and logs take up; clearing it removes them. */
    @Test
    public void clearingTheCacheRemovesTheCachedFiles() throws Exception {
        String root = StoragePaths.getInstance().getRootPath();
        File[] cached = {new File(root, "pic/cover.jpg"), new File(root, "log/reader.log")};
        // Two files of 2048 bytes each, 4096 in all, go under the pic and log folders of the
        // storage root; their folders are created first.
        for (File file : cached) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[2048]);
            }
        }
        SettingActivity settings = openSettings();
        LineLayout row = settings.findViewById(R.id.text_view_clear_cache);
        // The cache size is filled in asynchronously, so the test waits for any text before
        // clicking.
        await(() -> row.getEndText().getText().length() > 0);

        row.performClick();
        // The question shows the two buttons that its caller sets, and no third.
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, question.findViewById(R.id.button3).getVisibility());
        assertEquals(settings.getString(R.string.cancel), ((TextView) question.findViewById(R.id.button2)).getText().toString());
        // recharge_finish is the confirming button in this dialog layout; clicking it starts the
        // clearing.
        question.findViewById(R.id.recharge_finish).performClick();
        // Waits for the success toast, which marks the end of the clearing, before checking the
        // files.
        await(() -> ShadowToast.showedToast(settings.getString(R.string.clear_cache_success)));
        assertFalse(cached[0].exists() || cached[1].exists());
        // After clearing, the size text is empty rather than showing zero.
        assertEquals("", row.getEndText().getText().toString());
    }

    /** About opens, and its licence row opens the licence text. */
    @Test
    public void aboutOpensTheLicence() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.linelayout_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        about.findViewById(R.id.linelayout_licence).performClick();
        AboutContentActivity licence = Robolectric.buildActivity(AboutContentActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        TextView text = licence.findViewById(R.id.textview_content);
        // Html.fromHtml renders the resource's markup; comparing with toString drops the spans, so
        // only the plain text must match.
        assertEquals(Html.fromHtml(licence.getString(R.string.licence_content)).toString(), text.getText().toString());
    }

    /** The update check asks the server, which has a newer version, and the update page shows it. */
    @Test
    public void updateCheckOpensTheUpdatePageWithTheServersVersion() throws Exception {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.line_check_update).performClick();
        // The intent is started only after the server answers; peek leaves it queued so
        // getNextStartedActivity can take it below.
        await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        ActivityController<VersionUpdateActivity> page = Robolectric.buildActivity(VersionUpdateActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        VersionUpdateActivity update = page.get();
        assertTrue(((TextView) update.findViewById(R.id.text_view_version)).getText().toString().endsWith("1.3.0"));

        // The download's progress comes through the bound service, which the page unbinds when it is left.
        shadowOf(update.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(update, UpdateService.class),
                Robolectric.buildService(UpdateService.class).create().get().onBind(null));
        update.findViewById(R.id.layout_update).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing the page is what unbinds; exactly one connection must be recorded as unbound.
        page.pause();
        assertEquals(1, shadowOf(update.getApplication()).getUnboundServiceConnections().size());
    }

    private static SettingActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.line_setting).performClick();
        // Each call builds a fresh MainActivity and opens the settings from the personal tab's
        // setting row.
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void click(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the dialog's whole window for views whose text contains the given string,
        // ignoring case, and clicks the first; with no match, get(0) throws.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
