/*
 * Opens a bare BaseActivity subclass and drives its share dialog. showPopupDialog shows the
 * dialog, a share button is clicked, and the main looper is idled so posted results run before the
 * toasts are checked.
 */
package com.zalratec.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
    /** A screen of the reader; its share menu item calls showPopupDialog. */
    public static class Screen extends BaseActivity {
    }

    @Test
    public void shareResultIsShownToTheUser() {
        // Screen adds nothing, so the dialog and its handlers are BaseActivity's own.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.showPopupDialog("http://reader.example/book/1", "A book");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_qq).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // A successful share must also close the dialog.
        assertFalse(dialog.isShowing());

        // WeChat takes the request: no "cancel" shown
        ShadowToast.reset();
        screen.showPopupDialog("http://reader.example/book/1", "A book");
        dialog.findViewById(R.id.btn_wx).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
