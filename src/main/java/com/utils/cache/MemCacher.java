/*
 * Keeps keys and values in a LinkedHashMap capped at mMaxCount, ordered by access for LRUCache or
 * by insertion for FIFOCache, and guarded by a ReadWriteLock. The constructor loads earlier
 * contents from mPersistenceFileName. dump writes them back as a protobuf CacherData, each node
 * holding Java-serialized key and value bytes. Every removal or replacement goes through
 * removeInternal, which keeps mCurCount in step and calls the entryRemoved hook; DiskCacher uses
 * that hook to delete files. The mDuty flag marks unsaved changes, so dump skips writing when
 * nothing changed.
 */
package com.utils.cache;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.utils.io.SDFile;
import com.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import proto.CacherPersistence;

public class MemCacher<K, V extends Serializable> implements Cacher<K, V>
{
	private static final String LOG_TAG = "mem cacher";
	protected int				mCurCount;			//当前存储的Element个数
	protected String			mPersistenceFileName;	// 磁盘保存路径
	protected int				mMaxCount;			//mCache最大存储Element个数
	protected ReadWriteLock 	mLocker;			// 读写锁
	protected CacheType 		mCacheType;			//缓存类型
	protected LinkedHashMap<K, V> mMap;	//取决于CacheType
	/**
	 * Set by every successful setNoLock and by removing a present key. Cleared after loading and
	 * when dump takes its snapshot.
	 */
	protected boolean 			mDuty;

	public MemCacher(String persistenceFileName, CacheType type, int maxCount) 
	{
		super();

		this.mPersistenceFileName = persistenceFileName;
		this.mMaxCount = maxCount;
		this.mLocker = new ReentrantReadWriteLock();
		this.mCacheType = type;
		if (this.mCacheType == CacheType.LRUCache) 
		{
			// Access order means get reorders entries, which is why get takes the write lock.
			this.mMap = new LinkedHashMap<K, V>(0, 0.75f, true);
		}
		else 
		{
			this.mMap = new LinkedHashMap<K, V>(0, 0.75f, false);
		}

		// mDuty is cleared after loading so freshly loaded contents are not written back until
		// something changes.
		load();
		SDFile.getInstance().createSDDir(SDFile.getInstance().getDirFromFilename(persistenceFileName));
		this.mDuty = false;
	}

	/**
	 * Returns a snapshot array of Map.Entry objects taken under the read lock.
	 */
	public Object[] getAll() 
	{
		this.mLocker.readLock().lock();
		Object[] obj = this.mMap.entrySet().toArray();
		this.mLocker.readLock().unlock();
		return obj;
	}

	@Override
	public boolean isIn(K key) 
	{
		try 
		{ 
			this.mLocker.readLock().lock();
			return this.mMap.containsKey(key);
		}
		finally 
		{  
			this.mLocker.readLock().unlock(); 
		} 
	}

	@Override
	public boolean isInNoLock(K key) 
	{
		// Delegates to isIn, so it still takes the read lock.
		return isIn(key);
	}

	@Override
	public V getNoLock(K key)
	{
		if (key == null) 
		{
			throw new NullPointerException("key == null");
		}

		return this.mMap.get(key);
	}

	@Override
	public V get(K key)
	{
		V v = null;
		try  
		{ 
			//全程操作LriquMap，因此此时均为持有writelock的
			this.mLocker.writeLock().lock();
			v = getNoLock(key);
		} 
		finally 
		{  
			this.mLocker.writeLock().unlock(); 
		}

		return v;
	}

	@Override
	public void setNoLock(K key, V data) 
	{
		// A replaced key is removed and reinserted, which moves it to the end even in FIFO order.
		// Count stays unchanged: decremented in removeInternal, incremented below. For a new key
		// at the cap, the head is evicted first. With maxCount 2 holding a,b, setting c evicts a,
		// leaving b,c with count 2.
		if (key == null || data == null) 
		{
			throw new NullPointerException("null");
		}

		V oldData = this.mMap.get(key);
		Map.Entry<K, V> e = null;
		if (oldData != null) 
		{
			removeInternal(key, oldData, data);
		}
		else if (this.mCurCount >= this.mMaxCount && (!this.mMap.isEmpty()))
		{
			// 淘汰最前面的元素
			e = this.mMap.entrySet().iterator().next();
			removeInternal(e.getKey(), e.getValue(), null);
		} 

		this.mMap.put(key, data);
		this.mCurCount++;
		this.mDuty = true;
	}

	@Override
	public void set(K key, V data)
	{
		try  
		{ 
			this.mLocker.writeLock().lock();
			setNoLock(key, data);
		} 
		finally 
		{  
			this.mLocker.writeLock().unlock(); 
		}   
	}

	@Override
	public void removeNoLock(K key)
	{
		if (key == null) 
		{
			throw new NullPointerException("null");
		}

		// An absent key still reaches removeInternal, so entryRemoved fires with a null old value.
		V oldData = this.mMap.get(key);
		if(oldData != null)
			this.mDuty = true;

		removeInternal(key, oldData, null);
	}

	@Override
	public void remove(K key)
	{
		try  
		{ 
			mLocker.writeLock().lock();
			removeNoLock(key);
		} 
		finally 
		{  
			mLocker.writeLock().unlock(); 
		}   
	}

	/**
	 * The count drops only when a value was present; the hook is called in every case.
	 */
	protected void removeInternal(K key, V oldData, V newData)
	{
		if (key != null && oldData != null)
		{
			this.mMap.remove(key);
			this.mCurCount--;
		}
		entryRemoved(key, oldData, newData);
	}

	protected void entryRemoved(K key, V oldValue, V newValue)
	{
		;//for extended class
	}

	@Override
	public int getCurCount()
	{
		return this.mCurCount;
	}

	@Override
	public int getMaxCount() 
	{
		return this.mMaxCount;
	}

	/**
	 * The snapshot is taken under the read lock, and mDuty is cleared before serializing, so
	 * changes made meanwhile mark it again. A failure restores the flag so a later dump retries. A
	 * count mismatch resets mCurCount to the number of nodes written.
	 */
	@Override
	public void dump()
	{
		if (!this.mDuty) 
		{
			Log.verbose(LOG_TAG, "no need dump beacause of not duty.");
			return;
		}
		this.mLocker.readLock().lock();
		Object[] datas = this.mMap.entrySet().toArray();
		this.mDuty = false;
		this.mLocker.readLock().unlock();

		try 
		{
			CacherPersistence.CacherData.Builder builder = CacherPersistence.CacherData.newBuilder();
			// One buffer serves every key and value. WriteObject resets it each time, and
			// ByteString.copyFrom copies the bytes out before the next reset.
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
			for (Object v : datas) 
			{
				CacherPersistence.CacherNode.Builder node = CacherPersistence.CacherNode.newBuilder();
				Map.Entry<K, V> e = (Map.Entry<K, V>) v;
				WriteObject(e.getKey(), byteStream);
				node.setKey(ByteString.copyFrom(byteStream.toByteArray()));		
				WriteObject(e.getValue(), byteStream);
				node.setData(ByteString.copyFrom(byteStream.toByteArray()));	
				builder.addNodes(node);
			}		
			builder.setNodeCurCount(builder.getNodesCount());
			if (builder.getNodesCount() != mCurCount) 
			{
				Log.error(LOG_TAG, "count missmatch while dump");
				this.mCurCount = builder.getNodesCount();
			}

			CacherPersistence.CacherData ret = builder.build();	
			SDFile.getInstance().writeSDFile(this.mPersistenceFileName, ret.toByteArray());
		} 
		catch (Exception e) 
		{
			this.mDuty = true;
			Log.error(LOG_TAG, "dump fail!");
		}			
	}

	/**
	 * A missing or unparsable file leaves the map empty. A stored count above mMaxCount loads
	 * nothing. Nodes that fail to deserialize are skipped, so mCurCount counts only loaded
	 * entries.
	 */
	protected void load() 
	{
		byte[] data = SDFile.getInstance().readSDFile(this.mPersistenceFileName);
		if (data == null) 
		{
			return;
		}

		CacherPersistence.CacherData tmp;
		try 
		{
			tmp = CacherPersistence.CacherData.parseFrom(data);
		}
		catch (InvalidProtocolBufferException e) 
		{
			Log.error(LOG_TAG, "parse from data fail.");
			return;
		}

		int toLoadCount = tmp.getNodeCurCount();
		Log.debug(LOG_TAG, "load count:" + toLoadCount);
		if (this.mMaxCount < toLoadCount) 
		{
			Log.error(LOG_TAG, "max is less than load count.");
			return;
		}
		this.mMap.clear();

		int realLoadCount = 0;
		for (int no = 0; no < toLoadCount; no++)
		{
			CacherPersistence.CacherNode node = tmp.getNodes(no);
			try  
			{
				K key = (K) ReadObject(node.getKey().toByteArray());
				V value = (V) ReadObject(node.getData().toByteArray());
				this.mMap.put(key, value);
				realLoadCount++;
			}
			catch (Exception e) 
			{
				Log.error(LOG_TAG, "parse fail!");
			}
		}
		this.mCurCount = realLoadCount;
		Log.info(LOG_TAG, "load succ!");
	}

	private Object ReadObject(byte[] bytes) throws Exception
	{
		return new CacheObjectInputStream(bytes).readObject();
	}

	/**
	 * Each call writes a complete serialization stream with its own header, so every key and value
	 * can be decoded independently by ReadObject.
	 */
	private void WriteObject(Object object, ByteArrayOutputStream byteStream) throws Exception 
	{
		if (byteStream == null) 
			byteStream = new ByteArrayOutputStream(1024);
		byteStream.reset();
		new ObjectOutputStream(byteStream).writeObject(object);
	}
}
