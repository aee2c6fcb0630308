/*
 * Stores each Serializable value as its own file and keeps two in-memory layers above the files.
 * The first layer is an index MemCacher, persisted to its own file, that maps each key to a file
 * name. The second is a LimitedSizeLruMemCacher holding recently read or written values. A write
 * serializes the value to a file first, then updates the memory layer and the index. When the
 * index replaces or evicts a file name, its entryRemoved hook deletes the stale file. Reads try
 * memory, then the index and the file, under one ReadWriteLock whose write side also guards the
 * shared serialization buffer.
 */
package com.utils.cache;

import com.zalratec.util.StringUtils;
import com.utils.io.SDFile;
import com.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DiskCacher<K, V extends Serializable> implements Cacher<K, V> //@formatter:off
{	//K：索引  
	//当 secondKey 为  null 时，文件存为：mCacheDir + "diskcache-" + key.toString().replaceAll("[/:.]", "");
	//当 secondKey 不为 null 时，文件存为：mCacheDir + secondKey + "/diskcache-" + key.toString().replaceAll("[/:.]", "");
	private Cacher<K, String> 	mIndex;				//K - 数据主key， String - 文件名
	protected int				mCurCount;			//当前存储的Element个数
	protected int				mMaxCount;			//mCache最大存储Element个数

	protected String			mCacheDir; 			//文件缓存目录（包含目录自身）
	protected int				mMaxCacheCount;		//内存缓存最多的个数
	protected LimitedSizeLruMemCacher<K, V> mMemCache;
	protected ReadWriteLock		mLocker;			// 读写锁

	/**
	 * Reused and reset by every writeFile call; set holds the write lock around it, so concurrent
	 * set calls do not interleave bytes.
	 */
	private ByteArrayOutputStream mByteStream;

	public DiskCacher(String persistenceFileName, String cacheDir, CacheType cacheType, int maxCacheCount, int maxCount) 	
	{
		super();
		// The override fires when the index replaces or evicts an entry. It deletes the old file
		// only when the new name differs or is empty. Rewriting a key with the same secondKey
		// produces the same name, so the freshly overwritten file is kept.
		mIndex = new MemCacher<K, String>(persistenceFileName, cacheType, maxCount) {	//在子类中生成mIndex，做方法重载
			@Override
			protected void entryRemoved(K key, String oldFilename, String newFilename) 
			{
				if (!StringUtils.isEmpty(oldFilename)
					&& (StringUtils.isEmpty(newFilename) || !oldFilename.equals(newFilename))) 	//仅对毫不相干的文件名触发删除
				{
					DiskCacher.this.entryRemoved(key, oldFilename, newFilename);	
					removeFile(oldFilename);
				}
			}
		};

		this.mCacheDir = cacheDir;
		this.mMaxCacheCount = maxCacheCount;
		// The budget is 5% of the maximum heap, with sizes taken from getDataSize. With the
		// default of 1 per value, it effectively counts entries, alongside the maxCacheCount cap.
		this.mMemCache = new LimitedSizeLruMemCacher<K, V>(this.mMaxCacheCount, 5) {
			protected int getSize(V data)
			{
				return DiskCacher.this.getDataSize(data);
			}
		};
		this.mLocker = new ReentrantReadWriteLock();
		this.mByteStream = new ByteArrayOutputStream(1024);
		SDFile.getInstance().createSDDir(mCacheDir);
	}

	@Override 
	public Object[] getAll() {
		return this.mIndex.getAll();
	}

	@Override
	public boolean isIn(K key) {
		return mIndex.isIn(key);
	}

	@Override
	public boolean isInNoLock(K key) {
		return this.mIndex.isInNoLock(key);
	}

	/**
	 * Lookup goes memory first, then the index's file name, then the file. A value read from disk
	 * is promoted into memory. Returns null when the index has no name or the file cannot be
	 * deserialized.
	 */
	@Override
	public V getNoLock(K key)
	{
		if (key == null) {
			throw new NullPointerException("key == null");
		}

		V data = getMem(key);
		if (data != null) {
			return data;
		}

		String filename = this.mIndex.get(key);
		if(filename == null)
			return null;

		data = readFile(filename);	 	//文件读取
		if (data != null) {
			putMem(key, data);			//置入内存缓存
		}
		return data;
	}

	@Override
	public V get(K key)
	{
		// The index is checked first. If the index has evicted a key whose value still sits in the
		// memory layer, get returns null while getNoLock would still return that value.
		if (!this.isIn(key)) {
			return null;
		}
		V data = null;
		try {  
			this.mLocker.readLock().lock();
			data = getNoLock(key);
		} finally {  
			this.mLocker.readLock().unlock(); 
		}  
		return data;
	}

	@Override
	public void setNoLock(K key, V data) {
		setNoLock(key, null, data);
	}

	/**
	 * The file is written before anything else. If writing fails, neither memory nor the index
	 * changes, so any earlier value for the key stays reachable.
	 */
	public void setNoLock(K key, K secondKey, V data) {
		if (key == null || data == null) {
			throw new NullPointerException("null");
		}

		String newFilename = genFileByKey(key, secondKey);
		if (writeFile(newFilename, data))
		{
			putMem(key, data);
			this.mIndex.set(key, newFilename);
		}
	}

	@Override
	public void set(K key, V data) {
		set(key, null, data);
	}

	public void set(K key, K secondKey, V data) {
		try {
			mLocker.writeLock().lock();
			setNoLock(key, secondKey, data);
		} finally {
			mLocker.writeLock().unlock();
		}
	}

	@Override
	public void removeNoLock(K key)
	{
		// Removing from the index triggers its entryRemoved hook, which deletes the file. The
		// value is then dropped from memory.
		this.mIndex.remove(key);
		removeMem(key);
	}

	@Override
	public void remove(K key)
	{
		if (key == null) {
			throw new NullPointerException("key == null");
		}

		try {
			mLocker.writeLock().lock();
			removeNoLock(key);
		} finally {
			mLocker.writeLock().unlock();
		}
	}

	/**
	 * Any exception while reading or deserializing is logged and turned into a null result.
	 */
	protected V readFile(String filename) 
	{
		byte[] btyes = SDFile.getInstance().readSDFile(filename);
		V v = null;
		try
		{
			ObjectInputStream ois = new CacheObjectInputStream(btyes);
			v = (V) ois.readObject(); 
		}
		catch (Exception e)
		{
			Log.error("diskcache", "load file fail:" + filename);
			return null;
		}
		return v;
	}

	protected boolean writeFile(String filename, V data) 
	{
		this.mByteStream.reset();
		try 
		{
			ObjectOutputStream oos = new ObjectOutputStream(this.mByteStream);
			oos.writeObject(data);
			return SDFile.getInstance().writeSDFile(filename, this.mByteStream.toByteArray());
		} 
		catch (Exception e)
		{
			Log.error("diskcache", "write file fail:" + filename);
			return false;
		}
	}

	protected boolean removeFile(String filename) 
	{
		return SDFile.getInstance().deleteSDFile(filename);
	}

	protected void putMem(K key, V data)
	{
		this.mMemCache.put(key, data);
	}

	protected void removeMem(K key) 
	{
		this.mMemCache.remove(key);
	}

	protected V getMem(K key)
	{
		return this.mMemCache.get(key);
	}

	protected String genFileByKey(K key, K secondKey)
	{
		String reg = "[/:.]";
		String filename = secondKey == null ? mCacheDir + "diskcache-" + key.toString().replaceAll(reg, "") :
			mCacheDir + secondKey + "/diskcache-" + key.toString().replaceAll(reg, "");
		return filename;
	}

	@Override
	public void dump() {
		this.mIndex.dump();
	}

	/**
	 * Subclass hook called just before the index deletes a stale file, with the old and new file
	 * names.
	 */
	protected void entryRemoved(K key, String oldFilename, String newFilename) {
		;
	}

	@Override
	public int getCurCount() {
		return this.mIndex.getCurCount();
	}

	@Override
	public int getMaxCount() {
		return this.mIndex.getMaxCount();
	}

	/**
	 * Default size of 1 per value; override to make the memory budget measure something other than
	 * entry count.
	 */
	protected int getDataSize(V data) {
		return 1;
	}
}
