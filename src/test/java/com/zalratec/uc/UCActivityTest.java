/*
 * Tests sign-in, sign-out and profile edits as a user makes them from MainActivity's personal tab,
 * page 3 of its pager. Unlike the other classes here, a server starts before each test and stops
 * after it, and signOut also clears the user kept in UserManager, so no test sees another test's
 * account. Accounts are registered, signed in and waited for through AddAccountActivityTest's
 * helpers. Activities started by clicks are taken from Robolectric's record of started intents and
 * built with those intents. Results for the editor, the gallery pick and the crop are handed back
 * with receiveResult, in the order the screen asks for them.
 */
package com.zalratec.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.sso.cli.QihooSsoAPI;
import com.qihoo360.accounts.ui.a.AddAccountActivityTest;
import com.zalratec.HttpsTestRunner;
import com.zalratec.activity.EditorActivity;
import com.zalratec.activity.MainActivity;
import com.zalratec.activity.PersonalInfoActivity;
import com.zalratec.activity.SettingActivity;
import com.zalratec.control.UserManager;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.BookServer;

@RunWith(HttpsTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UCActivityTest {

    /** uc.example keeps a nickname for the app's token, which all readers share: each test has a server of its own. */
    @Before
    public void startServer() throws Exception {
        BookServer.start();
    }

    /** The user is kept in a singleton: each test starts signed out. */
    @After
    public void signOut() {
        UserManager.getInstance().getPersonalInfo().logout();
        BookServer.stop();
    }

    /** The personal tab opens the sign-in screen; once signed in, the tab and the info page name the user, and show
     * the user's own head picture, not the one of a reader signed in before. */
    @Test
    public void signInFromThePersonalTabShowsTheUser() throws Exception {
        // The account must exist on the server before the sign-in screen can log in with it.
        AddAccountActivityTest.register("reader3@mail.example", "secret123");
        String earlierHead = "http://books.example/head/earlier.png";
        // A head picture from an earlier reader is left in the personal info, so the test can tell
        // whether sign-in replaced it.
        UserManager.getInstance().getPersonalInfo().setHeadImg(earlierHead);
        ActivityController<MainActivity> controller = openPersonalTab();
        MainActivity main = controller.get();
        ViewGroup panel = signInFromThePanel(main, "reader3@mail.example");
        String head = UserManager.getInstance().getPersonalInfo().getHeadImg();
        // The new head must be under the server's head path and differ from the earlier one; an
        // unchanged value would mean the old picture was kept.
        assertTrue(head.startsWith("http://books.example/head/") && !head.equals(earlierHead));

        // The tab is read only after a pause and resume, the point at which the test expects it to
        // refresh.
        controller.pause().resume();
        TextView name = panel.findViewById(R.id.text_view_name);
        assertEquals("reader3@mail.example", name.getText().toString());
        // Once signed in, the panel's first child opens PersonalInfoActivity; signed out, the same
        // child opens UCActivity, as signInFromThePanel checks.
        panel.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, next).setup().get();
        assertEquals("reader3@mail.example", ((TextView) info.findViewById(R.id.text_view_personal_name)).getText().toString());
    }

    /** Signing out in the settings takes the signed-in lines off the personal tab. */
    @Test
    public void signOutInTheSettingsReturnsThePersonalTabToSignedOut() {
        // The signed-in state is set directly in the personal info, with account fields and the
        // login flag, without signing in through the server.
        UserManager.getInstance().getPersonalInfo().update(new QihooAccount("reader4", "100009", "q4", "t4", true, null));
        UserManager.getInstance().getPersonalInfo().setLogin(true);
        ActivityController<MainActivity> controller = openPersonalTab();
        MainActivity main = controller.get();
        // line_level must be visible while signed in and gone after logout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.line_level).getVisibility());

        main.findViewById(R.id.line_setting).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.view_logout).performClick();
        // recharge_finish is the button the test uses to confirm the logout dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        controller.pause().resume();

        assertEquals(View.GONE, main.findViewById(R.id.line_level).getVisibility());
    }

    /** The info page's new nickname (editor) and new avatar (picked, cropped, sent) show there and on the personal tab. */
    @Test
    public void newNicknameAndAvatarShowOnThePersonalTab() throws Exception {
        AddAccountActivityTest.register("reader5@mail.example", "secret123");
        ActivityController<MainActivity> controller = openPersonalTab();
        MainActivity main = controller.get();
        ViewGroup panel = signInFromThePanel(main, "reader5@mail.example");
        controller.pause().resume();
        panel.getChildAt(0).performClick();
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        info.findViewById(R.id.layout_personal_name).performClick();
        // The nickname editor is started for a result; its intent is kept so the result can be
        // matched to it.
        Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edit_text_content)).setText("书虫小王");
        editor.findViewById(R.id.text_view_save).performClick();
        // The editor's result code and intent are handed back to the info page, as happens when
        // the editor returns.
        shadowOf(info).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TextView infoName = info.findViewById(R.id.text_view_personal_name);
        // The name updates after the change is applied, so the test waits for the new nickname to
        // appear.
        AddAccountActivityTest.await(() -> "书虫小王".equals(infoName.getText().toString()));

        info.findViewById(R.id.layout_personal_head).performClick();
        // Choosing the gallery starts a pick for a result, answered with the content Uri of one
        // image.
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_from_gallery).performClick();
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The page then starts a crop whose EXTRA_OUTPUT names a file; the test writes a 37 by 37
        // PNG there in place of the cropper.
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        try (OutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(37, 37, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop result carries no data, so the page must read the file it named.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
        ImageView infoHead = info.findViewById(R.id.img_view_personal_head);
        // A width of 37 shows that the image on screen is the written file, not a default picture.
        AddAccountActivityTest.await(() -> infoHead.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) infoHead.getDrawable()).getBitmap().getWidth() == 37);

        // The member sync that runs at start and each new day keeps both.
        assertEquals(UserManager.ResultCode.SUCC, UserManager.getInstance().syncMemberInfo());
        controller.pause().resume();
        assertEquals("书虫小王", ((TextView) panel.findViewById(R.id.text_view_name)).getText().toString());
        ImageView head = panel.findViewById(R.id.img_view_personal);
        AddAccountActivityTest.await(() -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 37);
    }

    /** The personal tab's panel opens the sign-in screen (no account kept on the phone), where the user signs in. */
    private static ViewGroup signInFromThePanel(MainActivity main, String email) throws Exception {
        // Every kept account is detached, which is why the click below must open UCActivity, as
        // the assert checks.
        for (QihooAccount account : QihooSsoAPI.getInstance(main).getAccounts()) {
            QihooSsoAPI.getInstance(main).detachAccount(account);
        }
        ViewGroup panel = main.findViewById(R.id.layout_personal_info);
        panel.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UCActivity.class.getName(), next.getComponent().getClassName());
        UCActivity uc = Robolectric.buildActivity(UCActivity.class, next).setup().get();
        // Logs in with the password every test registers.
        AddAccountActivityTest.login(uc, email, "secret123");
        // The sign-in screen finishes once login succeeds, so isFinishing marks the end of the
        // login.
        AddAccountActivityTest.await(uc::isFinishing);
        // Returns the panel of the MainActivity that is still running, which callers read after a
        // pause and resume.
        return panel;
    }

    private static ActivityController<MainActivity> openPersonalTab() {
        // setup() takes the activity through resume; the controller is returned so tests can pause
        // and resume that same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        // Page 3 of the pager is the personal tab; idling the looper lets that page build its
        // views before they are looked up.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
