/*
 * Keeps the user's shelf as ReadRecord entries in an LRU MemCacher of up to 100 entries keyed by
 * book id. updateFromJson merges a server list into it. Unknown books are added only on the first
 * sync, and known books take reading progress and update data when the server's timestamps say
 * they are newer. getBookShelf copies entries out in reverse of the getAll order.
 */
package com.zalratec.database;

import com.zalratec.control.ConfigManager;
import com.zalratec.modal.ReadRecord;
import com.utils.cache.Cacher;
import com.utils.cache.MemCacher;
import com.utils.log.Log;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bookshelf {

	private static final String LOG_TAG = "Bookshelf";
	
	private MemCacher<String, ReadRecord> mCacher = null;
	
	public Bookshelf() {
		mCacher = new MemCacher<String, ReadRecord>(
				"cache/bookshelf_cache", Cacher.CacheType.LRUCache, 100);
	}
	
	public void dump() {
		mCacher.dump();
	}
	
	public boolean isIn(String id) {
		return mCacher.isIn(id);
	}
	
	public int getSize() {
		return mCacher.getCurCount();
	}

	/**
	 * Replaces any existing record for the id with a fresh one.
	 */
	public ReadRecord addBook(final String id) {
		ReadRecord cur = new ReadRecord(id);
		mCacher.set(id, cur);
		return cur;
	}
	
	public void removeBook(final String id) {
		mCacher.remove(id);
	}
	
	public ReadRecord getReadRecord(final String id) {
		return mCacher.get(id);
	}
	
	public void modifyReadRecord(String id, ReadRecord readRecord) {
		mCacher.set(id, readRecord);
	}
	
	/**
	 * Appends to the caller's list without clearing it, walking getAll from last to first.
	 */
	public void getBookShelf(ArrayList<ReadRecord> bookshelf) {
		Object entries[] = mCacher.getAll();
		for (int i = entries.length - 1; i >= 0; --i) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, ReadRecord> record = (Map.Entry<String, ReadRecord>)entries[i];
			bookshelf.add(record.getValue());
		}
	}
	
	public void updateFromJson(JSONArray jsonArr) throws JSONException {
		boolean isFirstGet = ConfigManager.isFirstGetBookshelf();
		
		for (int i = 0; i < jsonArr.length(); ++i) {
			JSONObject curBook = jsonArr.getJSONObject(i);
			String id = curBook.getString("gid");
			
			ReadRecord record = mCacher.get(id);

			if (record == null) {
				Log.debug(LOG_TAG, "local miss book:" + id);
				if (isFirstGet) {
					record = new ReadRecord(id);

					record.updateChapter(
							curBook.optInt("readchapterid", -1),
							curBook.optString("cid", ""),
							curBook.optString("cname", ""));
					
					record.setReadTimestamp(curBook.optInt("readerdate", 0));
					record.setUpdateTimestamp(curBook.optInt("timestamp", 0));
					record.setTotal(curBook.optInt("total", 0));
					mCacher.set(id, record);
				}
			} else {
				
				// Progress is overwritten when the server's readerdate is equal or newer; for
				// example, local 100 and server 100 updates it. getInt throws JSONException if
				// readerdate is absent, which ends the loop with the earlier books already merged.
				if (record.getReadTimestamp() <=  curBook.getInt("readerdate")) {
					record.updateChapter(
							curBook.optInt("readchapterid", -1),
							curBook.optString("cid", ""),
							curBook.optString("cname", ""));
					
					record.setReadTimestamp(curBook.optInt("readerdate", 0));
				}
				
				int updateTime = curBook.optInt("timestamp", 0);
				
				// Only a strictly newer timestamp counts. For a stored 50 with total 10 and server
				// 60 with total 12, lastTotal becomes 10, total 12 and hasNew true. An equal or
				// older timestamp clears hasNew.
				if (record.getUpdateTimestamp() < updateTime) {
					record.setUpdateTimestamp(updateTime);
					record.setLastTotal(record.getTotal());
					record.setTotal(curBook.optInt("total", 0));
					record.setHasNew(true);
				} else {
					record.setHasNew(false);
				}
				
				mCacher.set(id, record);
			}
		}

		// After the first sync the shelf is dumped and the flag cleared, so later syncs no longer
		// add unknown books.
		if (isFirstGet) {
			mCacher.dump();
			ConfigManager.setIsFirstGetBookshelf(false);
		}
	}
	
	public boolean isFull() {
		return mCacher.getCurCount() >= mCacher.getMaxCount();
	}
	
}
