package com.qihoo360.accounts.ui.b;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the code field from a newly arrived message: the first run of 4 to 6 digits in its body.
 */
public class SmsContentObserver extends ContentObserver {

    private static final Pattern CODE = Pattern.compile("(?<![0-9])([0-9]{4,6})(?![0-9])");

    private final Context context;
    private final EditText codeEdit;

    public SmsContentObserver(Context context, EditText codeEdit) {
        super(new Handler(Looper.getMainLooper()));
        this.context = context;
        this.codeEdit = codeEdit;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (uri == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { "body" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                Matcher m = CODE.matcher(cursor.getString(0));
                if (m.find()) {
                    codeEdit.setText(m.group(1));
                    codeEdit.setSelection(codeEdit.getText().length());
                }
            }
        } catch (Exception e) {
            // Without the permission to read messages the code is typed by hand.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
