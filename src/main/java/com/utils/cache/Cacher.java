/*
 * Defines a key-value cache whose values must be Serializable, and pairs each lookup and mutation
 * method with a NoLock variant.
 */
package com.utils.cache;

import java.io.Serializable;

public interface Cacher<K, V extends Serializable>
{
	/**
	 * MemCacher keeps LRUCache entries in access order and FIFOCache entries in insertion order,
	 * so eviction drops the least recently used or the oldest entry.
	 */
	public enum CacheType
	{
		LRUCache, FIFOCache,
	}

	// 锁内尽量别调用
	public Object[] getAll();

	public boolean isIn(K key);

	public boolean isInNoLock(K key);

	public V getNoLock(K key);

	public V get(K key);

	public void setNoLock(K key, V data);

	public void set(K key, V data);

	public void removeNoLock(K key);

	public void remove(K key);

	public int getCurCount();

	public int getMaxCount();

	public void dump();

}
