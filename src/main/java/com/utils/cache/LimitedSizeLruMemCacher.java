/*
 * Keeps a map in access order, bounded both by a total size, measured by the subclass's getSize
 * against a percentage of the maximum heap, and by an entry count. Adding a new key first evicts
 * the largest entries until the new value fits. It then evicts the least recently used entry if
 * the count cap is reached. A replaced key only has its size adjusted. Only the scan in removeNext
 * synchronizes; callers provide any other locking.
 */
package com.utils.cache;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class LimitedSizeLruMemCacher<K, V extends Serializable>
{
	private static final float LOAD_FACTOR = 1.1f;
	private final int maxMemoryCacheSize;
	private final int maxCacheCount;

	private final AtomicInteger cacheSize;
	protected LinkedHashMap<K, V> mMap;	// 按访问顺序排列（LRU）

	/**
	 * The percentage must lie strictly between 0 and 100. With a 256 MiB max heap and 5%, the
	 * budget is (int)(268435456 × 0.05) = 13421772 size units.
	 */
	public LimitedSizeLruMemCacher(int maxCacheCount, int availableMemoryPercent)
	{
		if ((availableMemoryPercent <= 0) || (availableMemoryPercent >= 100))
		{
			throw new IllegalArgumentException(
					"availableMemoryPercent must be in range (0 < % < 100)");
		}

		long availableMemory = Runtime.getRuntime().maxMemory();
		maxMemoryCacheSize = (int) (availableMemory * (availableMemoryPercent / 100f));
		this.maxCacheCount = maxCacheCount;
		cacheSize = new AtomicInteger();

		this.mMap = new LinkedHashMap<K, V>(0, LOAD_FACTOR, true);
	}

	public void put(K key, V data)
	{
		V toDel = null;

		// Only a new key goes through eviction; an existing key is replaced and its size corrected
		// by the difference at the end.
		if (this.mMap.get(key) == null)
		{
			int valueSize = getSize(data);
			int curCacheSize = cacheSize.get();

			// A value whose size reaches the whole budget is silently not cached.
			if (valueSize >= maxMemoryCacheSize) 
				return;

			// Evicts the largest entry repeatedly until the value fits; removeNext returns null on
			// an empty map, which ends the loop.
			while (curCacheSize + valueSize > maxMemoryCacheSize)
			{
				toDel = removeNext();
				if (toDel != null) 
				{
					curCacheSize = cacheSize.addAndGet(-getSize(toDel));
				} 
				else
				{
					break;
				}
			}

			int currentCacheCount = this.mMap.size();
			// In access order the map's first key is the least recently used, so that entry is
			// dropped to respect maxCacheCount.
			if ((currentCacheCount >= maxCacheCount) && (!this.mMap.isEmpty())) 
			{
				K eldestKey = this.mMap.keySet().iterator().next();
				V eldest = this.mMap.remove(eldestKey);
				if (eldest != null) {
					cacheSize.addAndGet(-getSize(eldest));
				}
			}
			cacheSize.addAndGet(valueSize);
		} 
		V old = this.mMap.put(key, data);
		if (old != null) {
			cacheSize.addAndGet(getSize(data) - getSize(old));
		}
	}

	public V remove(K key)
	{
		V data = this.mMap.remove(key);
		if (data != null) {
			cacheSize.addAndGet(-getSize(data));
		}
		return data;
	}

	public V get(K key)
	{
		return this.mMap.get(key);
	}

	/**
	 * Scans all entries for the greatest getSize, seeded with the first entry. On ties, the
	 * earlier, less recently used entry wins. Returns null when the map is empty.
	 */
	protected V removeNext() 
	{
		V largestValue = null;
		K largestKey = null;
		Integer maxSize = null;

		Set<Map.Entry<K, V>> entries = this.mMap.entrySet();
		synchronized (this.mMap)
		{
			for (Map.Entry<K, V> entry : entries)
			{
				if (largestValue == null) {
					largestValue = entry.getValue();
					largestKey = entry.getKey();
					maxSize = getSize(largestValue);
					continue;
				}

				int size = getSize(entry.getValue());
				if (size > maxSize) 
				{
					maxSize = size;
					largestKey = entry.getKey();
				} 
			} 
		}
		return this.mMap.remove(largestKey);
	}

	protected abstract int getSize(V data);
}
