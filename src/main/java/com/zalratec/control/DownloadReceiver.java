/*
 * Base receiver for download broadcasts: onReceive checks the intent, filters it by book id
 * through isBookIdAccepted and routes progress and finish actions to the abstract onProgress and
 * onFinish. getIntentFilter supplies a shared filter matching both actions for registration.
 */
package com.zalratec.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalratec.modal.CacheJob;
import com.zalratec.modal.CacheJob.Status;
import com.zalratec.util.StringUtils;

public abstract class DownloadReceiver extends BroadcastReceiver {
	
	public static String ACTION_PROGRESS = "DOWNLOAD_PROGRESS";
	public static String ACTION_FINISH = "DOWNLOAD_FINISH";
	
	public static String EXTRA_PROGRESS = "DOWNLOAD_PROGRESS";
	public static String EXTRA_BOOK_ID = "DOWNLOAD_BOOKID";
	public static String EXTRA_RESULT = "DOWNLOAD_RESULT";
	public static String EXTRA_STATUS = "DOWNLOAD_STATUS";
	
	private static IntentFilter intentFilter = null;
	/**
	 * Built lazily on first call; every later call returns the same instance.
	 */
	public static IntentFilter getIntentFilter() {
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_PROGRESS);
			intentFilter.addAction(ACTION_FINISH);
		}
		return intentFilter;
	}
	
	public DownloadReceiver() {
		super();
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Intents without an action or without a book id are ignored.
		if (StringUtils.isEmpty(action)
				|| !intent.hasExtra(EXTRA_BOOK_ID))
			return;
		
		String bookId = intent.getStringExtra(EXTRA_BOOK_ID);
		
		// Subclasses override this to follow a single book; the default accepts every id.
		if (!isBookIdAccepted(bookId)) {
			return;
		}
		
		if (action.equals(ACTION_PROGRESS)) {
			int progress = intent.getIntExtra(EXTRA_PROGRESS, 0);
			onProgress(bookId, progress);
		} else if (action.equals(ACTION_FINISH)) {
			boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
			// A missing status extra falls back to the value of PAUSE and a missing result to
			// false, so a bare finish broadcast reads as an unsuccessful pause.
			Status status = CacheJob.Status.valueOf(
					intent.getIntExtra(EXTRA_STATUS, CacheJob.Status.PAUSE.getValue()));
			onFinish(bookId, result, status);
		}
	}
	
	public boolean isBookIdAccepted(String bookId) {
		return true;
	}
	
	public abstract void onProgress(String bookId, int progress);
	public abstract void onFinish(String bookId, boolean result, Status status);
}
