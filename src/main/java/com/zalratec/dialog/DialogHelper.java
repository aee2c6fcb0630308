/*
 * Static shortcuts that build, configure and show the app's warning, input and share dialogs in
 * one call. The three-argument overloads pass false as locked to their four-argument versions.
 */
package com.zalratec.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.qihoo.haosou.subscribe.vertical.book.R;

public class DialogHelper {

	public static void showMessage(Context context, String msg,
			View.OnClickListener callback) {
        showMessage(context, msg, callback, false);
	}

    /**
     * Confirm runs callback, and cancel is given a null listener. locked is passed on to
     * setTypeLocked.
     */
    public static void showMessage(Context context, String msg,
                                   View.OnClickListener callback, boolean locked) {
        WarningDialog dlg = new WarningDialog(context);
        dlg.setTitle(R.string.alert_title);
        dlg.setMessage(msg);
        dlg.setFinishButton(R.string.confirm, callback);
        dlg.setSecondButton(R.string.cancel, null);
        dlg.setTypeLocked(locked);
        dlg.show();
    }

	public static void showMessageRes(Context context, int msgRes,
			View.OnClickListener callback) {
        showMessageRes(context, msgRes, callback, false);
	}

    /**
     * Same setup as showMessage, except the message comes from a string resource id.
     */
    public static void showMessageRes(Context context, int msgRes,
                                      View.OnClickListener callback, boolean locked) {
        WarningDialog dlg = new WarningDialog(context);
        dlg.setTitle(R.string.alert_title);
        dlg.setMessage(msgRes);
        dlg.setFinishButton(R.string.confirm, callback);
        dlg.setSecondButton(R.string.cancel, null);
        dlg.setTypeLocked(locked);
        dlg.show();
    }

	public static void showInput(Context context, int hintRes,
                                 InputDialog.InputValidator callback) {
        showInput(context, hintRes, callback, false);
	}

    /**
     * Editor for a short text, with a fixed title and hint and input capped at four characters.
     * The minimum width is 250dp converted to pixels for this screen, e.g. 500px at density 2.0.
     */
    public static void showInput(Context context,
                                 InputDialog.InputValidator callback) {
        InputDialog dlg = new InputDialog(context);
        dlg.setTitle(R.string.edit_title);
        dlg.setHint(R.string.edit_hint);
        dlg.setMaxLength(4);
        float margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources().getDisplayMetrics());
		  dlg.setMinWidth(margin);
        dlg.setPositiveAction(R.string.confirm, callback);
        dlg.setNegativeAction(R.string.cancel, (View.OnClickListener) null);
        dlg.show();
    }


    /**
     * Puts the given hint under the alert title and sets no length cap. The validator decides
     * whether confirm closes the dialog.
     */
    public static void showInput(Context context, int hintRes,
                                 InputDialog.InputValidator callback, boolean locked) {
        InputDialog dlg = new InputDialog(context);
        dlg.setTitle(R.string.alert_title);
        dlg.setHint(hintRes);
        dlg.setPositiveAction(R.string.confirm, callback);
        dlg.setNegativeAction(R.string.cancel, (View.OnClickListener) null);
        dlg.show();
    }

    /**
     * Shows a ShareDialog owned by the given activity, with its type locked.
     */
    public static void showProgress(Activity activity) {
        ShareDialog dlg = new ShareDialog(activity);
        dlg.setOwnerActivity(activity);
        dlg.setTypeLocked(true);
        dlg.show();
    }

}
