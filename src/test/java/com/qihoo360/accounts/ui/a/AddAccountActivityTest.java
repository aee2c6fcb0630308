/*
 * Exercises the account screens against the local book server: sign-in, registration and password
 * recovery by phone. The server's account part hands out captchas and SMS texts, which the tests
 * read back and type into the screens. Each flow fills fields by resource id and clicks. It then
 * calls await, which pumps the main looper until the screen reaches the expected state, because
 * the requests finish on other threads. Screen keeps what the success callbacks receive, and the
 * tests check their results there. register, login and await are public static, and other test
 * classes reuse them.
 */
package com.qihoo360.accounts.ui.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.ResourceIds.ResId;
import com.qihoo360.accounts.ResourceIds.ResString;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.ui.v.QAccountEditText;
import com.zalratec.uc.UCConstants;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.BookServer;

@RunWith(RobolectricTestRunner.class)
public class AddAccountActivityTest {

    /** The account screens as the reader subclasses them; the handlers keep what they get. */
    public static class Screen extends AddAccountActivity {
        /**
         * Set by onResultSuccess. It stays null if sign-in never succeeds, which the
         * wrong-password test asserts.
         */
        AccountInfo signedIn;
        /**
         * Set by onResponseSuccess when registration completes; await polls it until it is
         * non-null.
         */
        AccountInfo registered;

        @Override
        public void onResultSuccess(AccountInfo info) {
            signedIn = info;
        }

        @Override
        public void onResponseSuccess(AccountInfo info) {
            registered = info;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        BookServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BookServer.stop();
    }

    @Test
    public void wrongPasswordIsRefusedWithTheTriesLeft() throws Exception {
        // Registers through the UI first, so the account exists on the server before the wrong
        // password is tried.
        register("reader2@mail.example", "secret123");
        Screen screen = open(UCConstants.typeLogin);

        login(screen, "reader2@mail.example", "secret124");
        // The expected toast joins the two error strings around the number 4, the count of tries
        // left after one wrong password.
        String expected = screen.getString(ResString.qihoo_accounts_login_pwd_error_first) + 4
                + screen.getString(ResString.qihoo_accounts_login_pwd_error_last);
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));

        assertNull(screen.signedIn);
    }

    /** 忘记密码 on the sign-in screen: a code to the phone (after a captcha), a new password, then signed in with it. */
    @Test
    public void findPasswordByPhoneSignsInWithTheNewPassword() throws Exception {
        // Registers a phone account first. The first click shows the captcha field, the second
        // click with the captcha filled in sends the SMS code, and committing that code completes
        // the registration.
        Screen reg = open(UCConstants.typeRegister);
        ((EditText) reg.findViewById(R.id.register_down_sms_tel_text)).setText("13800000020");
        ((EditText) reg.findViewById(R.id.register_down_sms_password_text)).setText("secret123");
        reg.findViewById(R.id.register_down_sms_reg).performClick();
        await(() -> reg.findViewById(R.id.register_captcha_layout).getVisibility() == View.VISIBLE);
        ((EditText) reg.findViewById(R.id.register_captcha_down_sms_text)).setText(BookServer.accounts().lastCaptcha());
        reg.findViewById(R.id.register_down_sms_reg).performClick();
        // The code field is polled until it exists, because the view holding it appears only after
        // the SMS request answers.
        await(() -> reg.findViewById(R.id.register_down_sms_captcha_text) != null);
        ((EditText) reg.findViewById(R.id.register_down_sms_captcha_text)).setText(smsCode("13800000020"));
        reg.findViewById(R.id.register_down_sms_captcha_commit).performClick();
        await(() -> reg.registered != null);

        Screen screen = open(UCConstants.typeLogin);
        ((QAccountEditText) screen.findViewById(ResId.login_qaet_account)).setText("13800000020");
        // The problem link opens a popup sheet, and its first child is clicked to start recovery
        // by phone.
        screen.findViewById(ResId.qihoo_accounts_have_problem).performClick();
        ViewGroup sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.content_layout);
        sheet.getChildAt(0).performClick();
        screen.findViewById(R.id.findpwd_by_mobile_next).performClick();
        await(() -> screen.findViewById(R.id.findpwd_by_mobile_captcha_layout).getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.findpwd_by_mobile_captcha_text)).setText(BookServer.accounts().lastCaptcha());
        screen.findViewById(R.id.findpwd_by_mobile_next).performClick();
        await(() -> screen.findViewById(R.id.findpwd_by_mobile_sms_code) != null);
        ((EditText) screen.findViewById(R.id.findpwd_by_mobile_sms_code)).setText(smsCode("13800000020"));
        ((EditText) screen.findViewById(R.id.findpwd_by_mobile_new_password)).setText("newpass456");
        screen.findViewById(R.id.findpwd_by_mobile_commit).performClick();
        await(() -> screen.signedIn != null);

        // Matching user ids show that recovery changed the registered account rather than creating
        // a new one. The password field holding the new password shows that sign-in used it.
        assertEquals(reg.registered.userId, screen.signedIn.userId);
        assertEquals("newpass456", ((EditText) screen.findViewById(ResId.login_password)).getText().toString());
    }

    private static String smsCode(String phone) {
        // Keeps only the digits of the SMS text and takes the first six as the code, e.g. "Code
        // 123456, valid 10 min" becomes "12345610" and then "123456". Fewer than six digits throws
        // StringIndexOutOfBoundsException.
        return BookServer.accounts().sms(phone).replaceAll("[^0-9]", "").substring(0, 6);
    }

    private static Screen open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Screen.class)
                .putExtras(UCConstants.buildLoginBundle(type, ""));
        // setup takes the activity through create, start and resume, so its views exist when the
        // caller looks them up.
        return Robolectric.buildActivity(Screen.class, intent).setup().get();
    }

    /** Registers by e-mail from the phone registration page; the server first asks for a captcha. */
    public static String register(String email, String password) throws Exception {
        Screen screen = open(UCConstants.typeRegister);
        // Switches from the phone registration page to the e-mail one.
        screen.findViewById(ResId.register_email_button).performClick();
        ((QAccountEditText) screen.findViewById(ResId.register_qaet_account)).setText(email);
        ((EditText) screen.findViewById(ResId.register_email_password)).setText(password);
        screen.findViewById(ResId.register_email_click).performClick();
        // The first click only brings up the captcha; the second click, with the captcha filled
        // in, completes the registration.
        await(() -> screen.findViewById(ResId.register_email_captcha_layout).getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(ResId.register_email_captcha_text)).setText(BookServer.accounts().lastCaptcha());
        screen.findViewById(ResId.register_email_click).performClick();
        await(() -> screen.registered != null);
        return screen.registered.userId;
    }

    /**
     * Only fills the two fields and clicks; callers await the outcome themselves.
     */
    public static void login(AddAccountActivity screen, String account, String password) {
        ((QAccountEditText) screen.findViewById(ResId.login_qaet_account)).setText(account);
        ((EditText) screen.findViewById(ResId.login_password)).setText(password);
        screen.findViewById(ResId.login_click).performClick();
    }

    /** The requests run on threads of their own and answer through the main looper. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 seconds in
        // all, then asserts the condition so that a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
