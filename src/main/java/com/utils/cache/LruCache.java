package com.utils.cache;

import java.io.Serializable;

/**
 * A memory LRU cache limited by entry count and by a share of the heap, each entry weighed by
 * sizeOf.
 */
public abstract class LruCache<K, V extends Serializable> extends LimitedSizeLruMemCacher<K, V> {

    public LruCache(int maxCacheCount, int availableMemoryPercent) {
        super(maxCacheCount, availableMemoryPercent);
    }

    protected abstract int sizeOf(V value);

    @Override
    protected int getSize(V data) {
        return sizeOf(data);
    }
}
