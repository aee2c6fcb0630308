/*
 * Caches database-backed values in a count-capped LinkedHashMap that is filled from a query at
 * construction, and mirrors every write to storage through the value's save and delete. Public
 * get, set and remove hold the write lock around the NoLock variants, whose callers must hold it
 * themselves.
 */
package com.utils.cache;

import com.j256.ormlite.stmt.QueryBuilder;
import com.utils.log.Log;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DBCacher<K, V extends DBCacher.DBCacherValue> implements Cacher<K, V> {

	private static final String LOG_TAG = "DBCacher";
	
	protected ReadWriteLock mLocker;
	protected int mMaxCount;
	protected int mCurCount;	
	protected LinkedHashMap<K, V> mMap;
	protected Cacher.CacheType mCacheType;
	
	public DBCacher(QueryBuilder<V, ?> queryBuilder, Cacher.CacheType cacheType, int maxCount) {

		mMaxCount = maxCount;
		mLocker = new ReentrantReadWriteLock();
		
		mCacheType = cacheType;
		// Access order makes the first map entry the least recently read or written one, so
		// eviction in setNoLock is LRU; otherwise it drops the oldest inserted key.
		if (mCacheType == Cacher.CacheType.LRUCache) {
			mMap = new LinkedHashMap<K, V>(0, 0.75f, true);
		} else {
			mMap = new LinkedHashMap<K, V>(0, 0.75f, false);
		}

		try {
		    final List<V> list = queryBuilder.query();
		    load(list);
		} catch(SQLException e) {
			Log.printException(LOG_TAG, e);
		}
	}
	
	public Object[] getAll() {
		mLocker.readLock().lock();		
		Object[] result = mMap.entrySet().toArray(); 			
		mLocker.readLock().unlock();		
		
		return result;		
	}
	
	public boolean isIn(K key) {

		boolean isContain = false;
		try {
			mLocker.readLock().lock();
			isContain = mMap.containsKey(key);
		} finally {
			mLocker.readLock().unlock();
		}
		
		return isContain;
	}
	
	public boolean isInNoLock(K key) {
		return isIn(key);
	}

	public V getNoLock(K key) {
		if (key == null) {
			throw new NullPointerException("key == null");
		}
		
		V v = mMap.get(key);
		if (v != null) {
			v.updateTs();
		}
		return v;
	}
	
	public V get(K key) {
		
		V mapValue = null;
		try {
			// The write lock is needed even for a read because an access-ordered map reorders
			// itself on get, and updateTs changes the value.
			mLocker.writeLock().lock();
			mapValue = this.getNoLock(key);
		} finally {
			mLocker.writeLock().unlock();
		}
		
		return mapValue;
	}
	
	public void setNoLock(K key, V data) {

		if (key == null || data == null) {
			throw new NullPointerException("null");
		}

		V mapValue = mMap.get(key);
		// A replaced value is deleted from storage before the new one is saved, and the decrement
		// in removeInternal balances the increment below.
		if (mapValue != null) {
			removeInternal(key, mapValue, data);
		} else if (mCurCount >= mMaxCount && !mMap.isEmpty()) {				
			Map.Entry<K, V> toEvict = mMap.entrySet().iterator().next();
			removeInternal(toEvict.getKey(), toEvict.getValue(), null);
		}

		data.updateTs();
		data.save();		
		mMap.put(key, data);
		++mCurCount;
	}

	@Override
	public void set(K key, V data) {
		try {
			mLocker.writeLock().lock();
			setNoLock(key, data);
		} finally {
			mLocker.writeLock().unlock();
		}
	}	
	
	@Override
	public void removeNoLock(K key) {
		if (key == null) {
			throw new NullPointerException("null");
		}		
		
		V mapValue = mMap.get(key);			
		// An absent key gives null here, so nothing is removed, but entryRemoved still runs.
		removeInternal(key, mapValue, null);
	}
	
	public void remove(K key) {
		
		try {
			mLocker.writeLock().lock();
			removeNoLock(key);
		} finally {
			mLocker.writeLock().unlock();
		}
	}

	protected void removeInternal(K key, V oldData, V newData) {

		if (key != null) {
			if (oldData != null) {
				mMap.remove(key);
				oldData.delete();
				--mCurCount;
			}
		}
		entryRemoved(key, oldData, newData);
	}

	/**
	 * Hook for subclasses, called with newValue set on replacement and null on eviction or
	 * removal.
	 */
	protected void entryRemoved(K key, V oldValue, V newValue) {
		
	}

	public int getCurCount() {
		return mCurCount;
	}

	public int getMaxCount() {
		return mMaxCount;
	}

	public void dump() {

	}
	
	protected void load(List<V> values) {
		
		if (values != null) {
			Log.debug(LOG_TAG, "load count:" + values.size());

			if (mMaxCount < values.size()) {
				Log.error(LOG_TAG, "max is less than load count.");
			}

			mMap.clear();
			for (V value : values) {
				// Rows sharing a key keep only the last one, and loading past the cap only logs an
				// error, so mCurCount can start above mMaxCount.
				mMap.put((K) value.getKey(), value);
			}

			mCurCount = mMap.size();			
			Log.info(LOG_TAG, "load succ!");
		}
	}
	
    public static interface DBCacherValue extends java.io.Serializable {
    	
        String getKey();
        
        void updateTs();
        
        void delete();
        
        void save();        
    }
}
