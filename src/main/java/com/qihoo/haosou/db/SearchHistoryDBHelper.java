/*
 * Stores each searched query with the current time in its own SQLite database. Queries arrive as
 * SearchRequestEvent through the event bus.
 */
package com.qihoo.haosou.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.qihoo.haosou.event.SearchRequestEvent;

/** Keeps every searched query with its time; registered on the event bus for the requests. */
public class SearchHistoryDBHelper extends SQLiteOpenHelper {

    public SearchHistoryDBHelper(Context context) {
        super(context, "msearch_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, query TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * By the event bus naming convention this runs on a background thread, so the database write
     * does not block the UI.
     */
    public void onEventBackgroundThread(SearchRequestEvent event) {
        // Null or empty queries are skipped. A query of only spaces passes this check and is
        // stored as an empty string after trim.
        if (TextUtils.isEmpty(event.query)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("query", event.query.trim());
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insert("history", null, values);
    }
}
