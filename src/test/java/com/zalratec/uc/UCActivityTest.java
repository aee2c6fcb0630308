package com.zalratec.uc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.sso.cli.QihooSsoAPI;
import com.qihoo360.accounts.ui.a.AddAccountActivityTest;
import com.zalratec.HttpsTestRunner;
import com.zalratec.activity.MainActivity;
import com.zalratec.activity.PersonalInfoActivity;
import com.zalratec.activity.SettingActivity;
import com.zalratec.control.UserManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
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

    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    /** The personal tab opens the sign-in screen; once signed in, the tab and the info page name the user. */
    @Test
    public void signInFromThePersonalTabShowsTheUser() throws Exception {
        AddAccountActivityTest.register("reader3@mail.example", "secret123");
        ActivityController<MainActivity> controller = openPersonalTab();
        MainActivity main = controller.get();
        for (QihooAccount account : QihooSsoAPI.getInstance(main).getAccounts()) {
            QihooSsoAPI.getInstance(main).detachAccount(account);
        }
        ViewGroup panel = main.findViewById(R.id.layout_personal_info);
        panel.getChildAt(0).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UCActivity.class.getName(), next.getComponent().getClassName());
        UCActivity uc = Robolectric.buildActivity(UCActivity.class, next).setup().get();
        AddAccountActivityTest.login(uc, "reader3@mail.example", "secret123");
        AddAccountActivityTest.await(uc::isFinishing);

        controller.pause().resume();
        TextView name = panel.findViewById(R.id.text_view_name);
        assertEquals("reader3@mail.example", name.getText().toString());
        panel.getChildAt(0).performClick();
        next = shadowOf(main).getNextStartedActivity();
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, next).setup().get();
        assertEquals("reader3@mail.example", ((TextView) info.findViewById(R.id.text_view_personal_name)).getText().toString());
    }

    /** Signing out in the settings takes the signed-in lines off the personal tab. */
    @Test
    public void signOutInTheSettingsReturnsThePersonalTabToSignedOut() {
        UserManager.getInstance().getPersonalInfo().update(new QihooAccount("reader4", "100009", "q4", "t4", true, null));
        UserManager.getInstance().getPersonalInfo().setLogin(true);
        ActivityController<MainActivity> controller = openPersonalTab();
        MainActivity main = controller.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.line_level).getVisibility());

        main.findViewById(R.id.line_setting).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.view_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        controller.pause().resume();

        assertEquals(View.GONE, main.findViewById(R.id.line_level).getVisibility());
    }

    private static ActivityController<MainActivity> openPersonalTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
