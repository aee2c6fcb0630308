/*
 * Stores favorites in SQLite through one shared helper. Each add, load and delete is queued on a
 * single worker thread, so requests run in the order they were made. Each result goes to every
 * registered observer together with the caller's token from requestToken. Failures call
 * onRemoteException on all observers instead of being thrown, and none of these calls returns a
 * result directly.
 */
package com.qihoo.haosou.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.haosou.QihooApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Favorites database. Requests run one after another on a worker thread; each reply goes to every
 * observer with the token of the request.
 */
public class DBFrontendManager extends SQLiteOpenHelper {
    private static DBFrontendManager instance;
    /**
     * Copy-on-write, so observers can be added or removed while the worker thread is going through
     * the list.
     */
    private final List<DBFrontendObserver> observers = new CopyOnWriteArrayList<DBFrontendObserver>();
    /**
     * One thread only, so a delete queued after an add always sees that insert.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Starts at 0, so the first token is 1.
     */
    private final AtomicInteger tokens = new AtomicInteger();

    private DBFrontendManager(Context context) {
        super(context, "msearch_frontend.db", null, 1);
    }

    public static synchronized DBFrontendManager getInstance() {
        if (instance == null) {
            instance = new DBFrontendManager(QihooApplication.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. The time column is what
        // getAllFavorites orders by.
        db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT, original_url TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int requestToken() {
        return tokens.incrementAndGet();
    }

    public void addObserver(DBFrontendObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(DBFrontendObserver observer) {
        observers.remove(observer);
    }

    public void addFavorite(final int token, final String url, final String title, final String originalUrl) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues values = new ContentValues();
                    values.put("url", url);
                    values.put("title", title);
                    values.put("original_url", originalUrl);
                    values.put("time", System.currentTimeMillis());
                    // insert returns the new row id, or -1 if the row could not be written.
                    // Observers get that value as it is.
                    long id = getWritableDatabase().insert("favorites", null, values);
                    for (DBFrontendObserver o : observers) {
                        o.onAddFavorites(token, id, url);
                    }
                } catch (Exception e) {
                    notifyException(e);
                }
            }
        });
    }

    public void getAllFavorites(final int token) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<FavoritesUrlInfo> favorites = new ArrayList<FavoritesUrlInfo>();
                    // Sorted with "time DESC", so the newest favorite comes first.
                    Cursor c = getReadableDatabase().query("favorites", new String[] { "_id", "url", "title" },
                            null, null, null, null, "time DESC");
                    try {
                        while (c.moveToNext()) {
                            favorites.add(new FavoritesUrlInfo(c.getLong(0), c.getString(1), c.getString(2)));
                        }
                    } finally {
                        // The cursor is closed even if building a row throws.
                        c.close();
                    }
                    for (DBFrontendObserver o : observers) {
                        o.onLoadedAllFavorite(token, favorites);
                    }
                } catch (Exception e) {
                    notifyException(e);
                }
            }
        });
    }

    public void deleteFavoriteById(final int token, final long id) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stays null when no row has this id. The delete then removes nothing, but
                    // observers are still called with a null url.
                    String url = null;
                    SQLiteDatabase db = getWritableDatabase();
                    // The url is read before the delete, because the row is gone afterwards.
                    Cursor c = db.query("favorites", new String[] { "url" }, "_id = ?",
                            new String[] { String.valueOf(id) }, null, null, null);
                    try {
                        if (c.moveToFirst()) {
                            url = c.getString(0);
                        }
                    } finally {
                        c.close();
                    }
                    db.delete("favorites", "_id = ?", new String[] { String.valueOf(id) });
                    for (DBFrontendObserver o : observers) {
                        o.onDeleteFavoriteById(token, id, url);
                    }
                } catch (Exception e) {
                    notifyException(e);
                }
            }
        });
    }

    /**
     * Every observer gets the exception without a token, so none can tell which request failed.
     */
    private void notifyException(Exception e) {
        for (DBFrontendObserver o : observers) {
            o.onRemoteException(e);
        }
    }
}
