package com.qihoo360.accounts.ui.a;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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
        AccountInfo signedIn;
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
        register("reader2@mail.example", "secret123");
        Screen screen = open(UCConstants.typeLogin);

        login(screen, "reader2@mail.example", "secret124");
        String expected = screen.getString(ResString.qihoo_accounts_login_pwd_error_first) + 4
                + screen.getString(ResString.qihoo_accounts_login_pwd_error_last);
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));

        assertNull(screen.signedIn);
    }

    private static Screen open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Screen.class)
                .putExtras(UCConstants.buildLoginBundle(type, ""));
        return Robolectric.buildActivity(Screen.class, intent).setup().get();
    }

    /** Registers by e-mail from the phone registration page; the server first asks for a captcha. */
    public static String register(String email, String password) throws Exception {
        Screen screen = open(UCConstants.typeRegister);
        screen.findViewById(ResId.register_email_button).performClick();
        ((QAccountEditText) screen.findViewById(ResId.register_qaet_account)).setText(email);
        ((EditText) screen.findViewById(ResId.register_email_password)).setText(password);
        screen.findViewById(ResId.register_email_click).performClick();
        await(() -> screen.findViewById(ResId.register_email_captcha_layout).getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(ResId.register_email_captcha_text)).setText(BookServer.accounts().lastCaptcha());
        screen.findViewById(ResId.register_email_click).performClick();
        await(() -> screen.registered != null);
        return screen.registered.userId;
    }

    public static void login(AddAccountActivity screen, String account, String password) {
        ((QAccountEditText) screen.findViewById(ResId.login_qaet_account)).setText(account);
        ((EditText) screen.findViewById(ResId.login_password)).setText(password);
        screen.findViewById(ResId.login_click).performClick();
    }

    /** The requests run on threads of their own and answer through the main looper. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
