/*
 * Stores recent reading positions as ReadRecord entries in an LRU MemCacher of up to 100 entries
 * keyed by book id. getAll copies them out in reverse of the cache's getAll order.
 */
package com.zalratec.database;

import com.zalratec.modal.ReadRecord;
import com.utils.cache.Cacher;
import com.utils.cache.MemCacher;

import java.util.ArrayList;
import java.util.Map;

public class ReadRecordDatabase {
	
	private MemCacher<String, ReadRecord> mCacher = null;
	
	public ReadRecordDatabase() {
		mCacher = new MemCacher<String, ReadRecord>(
				"cache/readrecord_cache", Cacher.CacheType.LRUCache, 100);
	}
	
	/**
	 * Always builds a new record, so fields of an existing record for the id other than the
	 * chapter are not carried over.
	 */
	public void addBook(final String id, int cidx, final String cid, final String cname) {
		
		ReadRecord cur = new ReadRecord(id);
		cur.updateChapter(cidx, cid, cname);
		mCacher.set(id, cur);
	}
	
	public void addBook(ReadRecord readRecord) {
		// The key is taken from the record's own id.
		mCacher.set(readRecord.getId(), readRecord);
	}

	public void removeBook(final String id) {
		mCacher.remove(id);
	}
	
	public ReadRecord getReadRecord(final String id) {
		return mCacher.get(id);
	}
	
	public void dump() {
		mCacher.dump();
	}
	
	/**
	 * Appends to the caller's list without clearing it.
	 */
	public void getAll(ArrayList<ReadRecord> readRecord) {
		Object entries[] = mCacher.getAll();
		for (int i = entries.length - 1; i >= 0; --i) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, ReadRecord> rec = (Map.Entry<String, ReadRecord>)entries[i];
			readRecord.add(rec.getValue());
		}
	}

}
