package com.zalratec.uc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo360.accounts.QihooAccount;
import com.zalratec.activity.MainActivity;
import com.zalratec.activity.SettingActivity;
import com.zalratec.control.UserManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.BookServer;

@RunWith(RobolectricTestRunner.class)
public class UCActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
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
