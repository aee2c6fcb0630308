/*
 * Stores Serializable values as files named from a key and an optional secondKey, with no index: a
 * file's existence is the lookup. A LimitedSizeLruMemCacher, limited to 1% of the heap, caches
 * only entries stored without a secondKey. get checks memory under the read lock, reads the file
 * with no lock held, then inserts into memory under the write lock. set writes memory under the
 * write lock and then writes the file outside it. Nothing in this class deletes files.
 */
package com.utils.cache;

import com.utils.io.SDFile;
import com.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileCacher<K, V extends Serializable> //@formatter:off
{	//K：索引  
	//当 secondKey 为  null 时，文件存为：mCacheDir + "diskcache-" + key.toString().replaceAll("[/:.]", "");
	//当 secondKey 不为 null 时，文件存为：mCacheDir + secondKey + "/diskcache-" + key.toString().replaceAll("[/:.]", "");
	private static final String LOG_TAG = "filecacher";

	protected String mCacheDir; // 文件缓存目录(包含目录自身)
	/**
	 * Entry-count cap passed to the memory layer.
	 */
	int 	mMaxCacheCount;		//内存缓存最多的个数
	protected LimitedSizeLruMemCacher<K, V> mMemCache;
	protected ReadWriteLock mLocker; // 读写锁

	public FileCacher(String cacheDir, int maxCacheCount)
	{
		this.mCacheDir = cacheDir;
		mMaxCacheCount = maxCacheCount;
		this.mMemCache = new LimitedSizeLruMemCacher<K, V>(this.mMaxCacheCount, 1) {
			protected int getSize(V data)
			{
				return FileCacher.this.getDataSize(data);
			}
		};
		this.mLocker = new ReentrantReadWriteLock();
	}

	/**
	 * Checks only the file. A value whose file write failed may still be in memory, yet isIn
	 * reports false.
	 */
	public boolean isIn(K key, K secondKey)
	{
		// 1 - 检查文件是否已经存在，没有则返回即可
		String filename = genFileByKey(key, secondKey);
		return SDFile.getInstance().isFileExist(filename);
	}

	public V getFromDisk(K key, K secondKey)
	{
		// 1 - 检查文件是否已经存在，没有则返回即可
		String filename = genFileByKey(key, secondKey);
		if (!SDFile.getInstance().isFileExist(filename))
		{
			return null;
		}

		// 2 - 读文件
		return readFile( filename);
	}

	/**
	 * Memory errors are logged and treated as a miss. The locks are not held across the disk read,
	 * so two callers may read the same file concurrently.
	 */
	public V get(K key, K secondKey)
	{
		if (key == null) {
			throw new NullPointerException("key == null");
		}
		// 1 - 查找本地内存
		V data = null;

		this.mLocker.readLock().lock();
		try
		{
			// Memory is keyed by key alone, while entries with the same key and different
			// secondKeys live in different files. Caching those entries would mix them up, so only
			// secondKey-less entries use memory.
			if (secondKey == null) data = this.mMemCache.get(key);
		} catch (Exception e)	{
			Log.printException(LOG_TAG, e);
		} finally	{
			this.mLocker.readLock().unlock();
		}

		if (data != null) {
			return data;
		}

		// 2 - 查丢本地文件
		data = getFromDisk(key, secondKey);
		if(data == null)
			return null;

		this.mLocker.writeLock().lock();
		try
		{
			if (secondKey == null) putMem(key, data);	//新读入的进来
		} catch (Exception e) {
			Log.printException(LOG_TAG, e);
		} finally	{
			mLocker.writeLock().unlock();
		}
		return data;
	}

	/**
	 * The boolean from writeFile is discarded, so a failed write is visible only in the log.
	 */
	public void setToDisk(K key, K secondKey, V data)
	{
		String filename = genFileByKey(key, secondKey);
		writeFile(filename, data);
	}

	/**
	 * Memory is updated before the disk. A failed disk write leaves the value in memory but not on
	 * disk.
	 */
	public void set(K key, K secondKey, V data)
	{
		if (key == null || data == null) {
			throw new NullPointerException("key == null");
		}

		// 写内存
		mLocker.writeLock().lock();
		try
		{
			if (secondKey == null) putMem(key, data);
		} catch (Exception e)		{
			Log.printException(LOG_TAG, e);
		} finally	{
			mLocker.writeLock().unlock();
		}

		setToDisk(key, secondKey, data);
	}

	/**
	 * Uses the same naming rule as DiskCacher.genFileByKey, so both classes map a key pair to the
	 * same path.
	 */
	protected String genFileByKey(K key, K secondKey)
	{
		String reg = "[/:.]";
		String filename = secondKey == null ? mCacheDir + "diskcache-" + key.toString().replaceAll(reg, "") :
			mCacheDir + secondKey + "/diskcache-" + key.toString().replaceAll(reg, "");
		return filename;
	}

	protected V readFile(String filename)
	{
		byte[] btyes = SDFile.getInstance().readSDFile(filename);
		V v = null;
		try
		{
			ObjectInputStream ois = new CacheObjectInputStream(btyes);
			v = (V) ois.readObject();
		} catch (Exception e)
		{
			Log.error("diskcache", "load file fail:" + filename);
			return null;
		}
		return v;
	}

	protected boolean writeFile(String filename, V data)
	{
		// A fresh buffer is made per call because writes run outside the lock and must not share
		// state.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(byteStream);
			oos.writeObject(data);
			return SDFile.getInstance().writeSDFile(filename,
					byteStream.toByteArray());
		} catch (Exception e)
		{
			Log.error("diskcache", "write file fail:" + filename);
			return false;
		}
	}

	private void putMem(K key, V data)
	{
		this.mMemCache.put(key, data);
	}

	protected void removeMem(K key)
	{
		this.mMemCache.remove(key);
	}

	protected int getDataSize(V data)
	{
		return 1;
	}

}
