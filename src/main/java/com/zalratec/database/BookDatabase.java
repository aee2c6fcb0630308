package com.zalratec.database;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zalratec.ReaderApplication;
import com.zalratec.control.ConfigManager;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.utils.io.StoragePaths;
import com.utils.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Books kept on the device: meta in the BookMeta table, and in books.db the chapter lists (kind 0 the
 * current list, kind 1 the list saved for offline reading) and the chapters (converted content, the
 * site's page text, and whether the chapter was cached for offline reading). Writes and
 * isChapterCached take (cid, bid), the other reads (bid, cid). books.db lies in the cache folder of
 * the storage chosen in CachePathDialog (the app's own folder until one is chosen), read each time
 * the database opens.
 */
public class BookDatabase extends SQLiteOpenHelper {

	private static final String LOG_TAG = "BookDatabase";
	private static final int LIST_CURRENT = 0;
	private static final int LIST_SAVED = 1;

	private RuntimeExceptionDao<DBBookMeta, String> mMetaDao;

	public BookDatabase() {
		super(new ContextWrapper(ReaderApplication.getAppContext()) {
			@Override
			public File getDatabasePath(String name) {
				String root = ConfigManager.getCurCachePath();
				File dir = new File(root.length() > 0 ? root : StoragePaths.getInstance().getRootPath(), "cache/bookinfo_permanently_cache");
				dir.mkdirs();
				return new File(dir, name);
			}
		}, "books.db", null, 1);
		mMetaDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getBookMetaDao();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE chapter_list (bid TEXT NOT NULL, kind INTEGER NOT NULL, data BLOB, PRIMARY KEY (bid, kind))");
		db.execSQL("CREATE TABLE chapter (bid TEXT NOT NULL, cid TEXT NOT NULL, title TEXT, content TEXT, url TEXT,"
				+ " type INTEGER, text TEXT, cached INTEGER DEFAULT 0, PRIMARY KEY (bid, cid))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public DBBookMeta getBookMeta(String bid) {
		return mMetaDao.queryForId(bid);
	}

	public void saveBookMeta(String bid, DBBookMeta meta) {
		if (meta != null) {
			mMetaDao.createOrUpdate(meta);
		}
	}

	/**
	 * Stores the meta, a new one too (as a shelf sync merges the server's books).
	 */
	public void updateBookMeta(String bid, DBBookMeta meta) {
		if (meta != null) {
			mMetaDao.createOrUpdate(meta);
		}
	}

	public Book.ChapterList getChapterList(String bid) {
		return readList(bid, LIST_CURRENT);
	}

	public void storeChapterList(String bid, Book.ChapterList list) {
		writeList(bid, LIST_CURRENT, list);
	}

	public Book.ChapterList getSavedChapterList(String bid) {
		return readList(bid, LIST_SAVED);
	}

	public void putChapterList(String bid, Book.ChapterList list) {
		writeList(bid, LIST_SAVED, list);
	}

	public boolean hasChapterList(String bid) {
		return count("SELECT COUNT(*) FROM chapter_list WHERE bid = ?", bid) > 0;
	}

	public void deleteChapterList(String bid) {
		getWritableDatabase().delete("chapter_list", "bid = ?", new String[]{bid});
	}

	/**
	 * Chapters of the current list, if it comes from the source sid (any source when sid is empty).
	 */
	public int getChapterCount(String bid, String sid) {
		Book.ChapterList list = getChapterList(bid);
		if (list == null || (sid != null && sid.length() > 0 && !sid.equals(list.getSid()))) {
			return 0;
		}
		return list.size();
	}

	public Book.ChapterContent getChapterContent(String bid, String cid) {
		Cursor c = getReadableDatabase().rawQuery("SELECT title, content, url, type FROM chapter WHERE bid = ? AND cid = ? AND content IS NOT NULL",
				new String[]{bid, cid});
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Book.ChapterContent content = new Book.ChapterContent();
			content.mCid = cid;
			content.mTitle = c.getString(0);
			content.mContent = c.getString(1);
			content.mUrl = c.getString(2);
			content.mType = c.getInt(3);
			return content;
		} finally {
			c.close();
		}
	}

	/**
	 * Stores a chapter read online.
	 */
	public void saveChapterContent(String cid, String bid, Book.ChapterContent content) {
		writeContent(cid, bid, content, false);
	}

	/**
	 * Stores a chapter downloaded for offline reading.
	 */
	public void cacheChapterContent(String cid, String bid, Book.ChapterContent content) {
		writeContent(cid, bid, content, true);
	}

	public String getChapterText(String bid, String cid) {
		Cursor c = getReadableDatabase().rawQuery("SELECT text FROM chapter WHERE bid = ? AND cid = ?", new String[]{bid, cid});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the site's page of a chapter downloaded for offline reading.
	 */
	public void saveChapterText(String cid, String bid, String text) {
		writeText(cid, bid, text, true);
	}

	/**
	 * Stores the site's page of a chapter read online.
	 */
	public void storeChapterText(String cid, String bid, String text) {
		writeText(cid, bid, text, false);
	}

	public boolean isChapterCached(String cid, String bid) {
		return getChapterCacheStatus(bid, cid) == 2;
	}

	/**
	 * 0 not stored, 1 stored from online reading, 2 cached for offline reading.
	 */
	public int getChapterCacheStatus(String bid, String cid) {
		Cursor c = getReadableDatabase().rawQuery("SELECT cached FROM chapter WHERE bid = ? AND cid = ?", new String[]{bid, cid});
		try {
			return !c.moveToFirst() ? 0 : (c.getInt(0) != 0 ? 2 : 1);
		} finally {
			c.close();
		}
	}

	public boolean deleteChapter(String bid, String cid) {
		return getWritableDatabase().delete("chapter", "bid = ? AND cid = ?", new String[]{bid, cid}) > 0;
	}

	/**
	 * True when chapters of the book were cached for offline reading.
	 */
	public boolean isBookStored(String bid) {
		return count("SELECT COUNT(*) FROM chapter WHERE bid = ? AND cached = 1", bid) > 0;
	}

	/**
	 * Drops the book's chapters and its offline list; meta and current list stay.
	 */
	public void clearBookCache(String bid) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("chapter", "bid = ?", new String[]{bid});
		db.delete("chapter_list", "bid = ? AND kind = ?", new String[]{bid, String.valueOf(LIST_SAVED)});
	}

	public void deleteBook(String bid) {
		clearBookCache(bid);
		deleteChapterList(bid);
		mMetaDao.deleteById(bid);
	}

	private void writeContent(String cid, String bid, Book.ChapterContent content, boolean cached) {
		if (content == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("title", content.mTitle);
		values.put("content", content.mContent);
		values.put("url", content.mUrl);
		values.put("type", content.mType);
		writeChapter(cid, bid, values, cached);
	}

	private void writeText(String cid, String bid, String text, boolean cached) {
		ContentValues values = new ContentValues();
		values.put("text", text);
		writeChapter(cid, bid, values, cached);
	}

	/**
	 * Updates the row or inserts it; a chapter once cached for offline stays so.
	 */
	private synchronized void writeChapter(String cid, String bid, ContentValues values, boolean cached) {
		SQLiteDatabase db = getWritableDatabase();
		if (cached) {
			values.put("cached", 1);
		}
		if (db.update("chapter", values, "bid = ? AND cid = ?", new String[]{bid, cid}) == 0) {
			values.put("bid", bid);
			values.put("cid", cid);
			db.insert("chapter", null, values);
		}
	}

	private Book.ChapterList readList(String bid, int kind) {
		Cursor c = getReadableDatabase().rawQuery("SELECT data FROM chapter_list WHERE bid = ? AND kind = ?",
				new String[]{bid, String.valueOf(kind)});
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0)));
			try {
				return (Book.ChapterList) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.error(LOG_TAG, e);
			return null;
		} finally {
			c.close();
		}
	}

	private void writeList(String bid, int kind, Book.ChapterList list) {
		if (list == null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(list);
			out.close();
			ContentValues values = new ContentValues();
			values.put("bid", bid);
			values.put("kind", kind);
			values.put("data", bytes.toByteArray());
			getWritableDatabase().replace("chapter_list", null, values);
		} catch (Exception e) {
			Log.error(LOG_TAG, e);
		}
	}

	private long count(String sql, String bid) {
		Cursor c = getReadableDatabase().rawQuery(sql, new String[]{bid});
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}
}
