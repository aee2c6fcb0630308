/*
 * Records one-shot switches as bits in a private SharedPreferences file. Ordinary ids 0 to 63 map
 * to a bit of the integer stored under "per-0" or "per-1". Ids with the top bit set share one
 * integer under "tmp-key", which clearTempData removes. isOn reports true until turnOff has set
 * the id's bit.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;

// 可丢弃资源管理器
public class DisposableResourceManager {
	public static int RESOURCE_CACHE_MANAGER = 1;
	public static int RESOURCE_DISCOVER_FARVOR = 2;
	public static int RESOURCE_LOCAL_BOOKMARK = 3;
	public static int RESOURCE_DISCOVER_COLLECT = 4;
	public static int RESOURCE_DISCOVER_DOWNLOAD = 5;

	/**
	 * RESOURCE_TMP_MASK marks temporary ids, and RESOURCE_TMP_MASK_D strips that mark to leave the
	 * flag bits that are actually tested.
	 */
	public static int RESOURCE_TMP_MASK = 0x80000000;
	public static int RESOURCE_TMP_MASK_D = 0x7fffffff;
	public static int RESOURCE_TMP_VOTE = 0x80000002;
	public static int RESOURCE_TMP_SUGGEST = 0x80000004;

	private static DisposableResourceManager sInstance;

	private static final String DB_NAME = "disposable-res";
	private static final int MAX_ELEM_NUM = 2;
	private static final int MAX_PER_ELEM = 32;
	private static final String PER_KEY = "per-";
	private static final String TMP_KEY = "tmp-key";

	private SharedPreferences mSp;

	private DisposableResourceManager() {
		mSp = ReaderApplication.getGlobalContext().getSharedPreferences(
				DB_NAME, Context.MODE_PRIVATE);
	}

	public static DisposableResourceManager getInstance() {
		if (sInstance == null) {
			sInstance = new DisposableResourceManager();
		}
		return sInstance;
	}

	public synchronized boolean isOn(int resourceId) {
		boolean stat = false;
		int swbit = 0;
		if (mSp != null) {
			if ((RESOURCE_TMP_MASK & resourceId) != 0) {
				// tmp res
				swbit = mSp.getInt(TMP_KEY, 0);
				// Example: RESOURCE_TMP_VOTE masks to 2, so it reads as on until bit 1 is set in
				// the stored integer.
				stat = ((swbit & resourceId & RESOURCE_TMP_MASK_D) != 0) ? false
						: true;
			} else {
				int per = getPerNo(resourceId);
				if (per >= 0) {
					swbit = mSp.getInt(PER_KEY + per, 0);
					// Java uses only the low five bits of the shift count, so id 34 tests bit 2 of
					// "per-1". An id with no group keeps the initial false.
					stat = ((1 << resourceId) & swbit) != 0 ? false : true;
				}
			}
		}
		return stat;
	}

	public synchronized void turnOff(int resourceId) {
		int swbit = 0;
		if (mSp != null) {
			if ((RESOURCE_TMP_MASK & resourceId) != 0) {
				// tmp res
				swbit = mSp.getInt(TMP_KEY, 0);
				if ((swbit & resourceId & RESOURCE_TMP_MASK_D) != 0) {
					return;
				}
				// The stored value also keeps the top bit, but every test masks it off first.
				swbit |= resourceId;
				SharedPreferences.Editor editor = mSp.edit();
				editor.putInt(TMP_KEY, swbit);
				editor.commit();
			}

			// A temporary id is negative, so its quotient here is negative; for example 0x80000002
			// / 32 is -67108863. getPerNo then returns -1 and this block is skipped.
			int per = getPerNo(resourceId);
			if (per >= 0) {
				swbit = mSp.getInt(PER_KEY + per, 0);
				if (((1 << resourceId) & swbit) == 0) {
					swbit |= (1 << resourceId);
					SharedPreferences.Editor editor = mSp.edit();
					editor.putInt(PER_KEY + per, swbit);
					editor.commit();
				}
			}
		}
	}

	public synchronized void clearTempData() {
		if (mSp != null) {
			SharedPreferences.Editor editor = mSp.edit();
			editor.remove(TMP_KEY);
			editor.commit();
		}
	}

	private int getPerNo(int resourceId) {
		// Each group holds 32 ids, and only groups 0 and 1 exist, so ids 64 and above or below 0
		// get -1.
		int per = resourceId / MAX_PER_ELEM;
		if (per >= MAX_ELEM_NUM || per < 0) {
			per = -1;
		}
		return per;
	}
}
