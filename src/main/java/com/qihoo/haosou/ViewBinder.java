/*
 * One shared instance installs a long-click listener on each bound view that puts a text view's
 * current text on the system clipboard as plain text.
 */
package com.qihoo.haosou;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/** A long press on a bound text view copies its text. */
public class ViewBinder {
    private static final ViewBinder instance = new ViewBinder();

    public static ViewBinder getInstance() {
        return instance;
    }

    public void bind(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so a view that is not a text
                // view copies nothing.
                if (!(v instanceof TextView)) {
                    return false;
                }
                ClipboardManager cm = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("text", ((TextView) v).getText()));
                return true;
            }
        });
    }
}
