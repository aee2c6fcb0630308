package com.norbelix.mobile.lbs.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxSize entries in access order and drops the least recently used one.
 */
public class LruCache extends LinkedHashMap<Object, Object> {
	private final int maxSize;

	public LruCache(int maxSize) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
		return size() > maxSize;
	}
}
