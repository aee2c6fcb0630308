package com.zalratec.modal;

import java.io.Serializable;

/**
 * A response kept in a memory cache with the time it was fetched: text (type 1) or bytes (type 2).
 */
public class CacheNode implements Serializable {
	private static final long serialVersionUID = 1L;

	public String data;
	public byte[] byteData;
	private int cacheType;
	private long createTime = System.currentTimeMillis();

	public CacheNode(String data) {
		this.data = data;
		cacheType = 1;
	}

	public CacheNode(byte[] data) {
		byteData = data;
		cacheType = 2;
	}

	public int getCacheType() {
		return cacheType;
	}

	public boolean isExpired(int seconds) {
		return System.currentTimeMillis() - createTime > seconds * 1000L;
	}
}
