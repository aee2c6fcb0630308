package com.qihoo.haosou.view.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.qihoo.haosou.subscribe.vertical.book.R;

/** Tells users of MIUI phones how to allow clipboard access for the copied text. */
public class XiaomiTipDialog {
    private final Context context;

    public XiaomiTipDialog(Context context) {
        this.context = context;
    }

    public void showTip() {
        new AlertDialog.Builder(context).setMessage(R.string.haosou_xiaomi_clipboard_tip)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
