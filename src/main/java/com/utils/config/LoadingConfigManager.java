/*
 * Manages a set of downloaded resource files described by a protobuf Resources config, which is
 * stored in a data file and reloaded at construction. handleAction accepts a newer config from the
 * config center, queues Wi-Fi-only DownloadManager jobs for each resource into the loading
 * directory, then stores the config. isValid checks the time window and every file's MD5,
 * re-queues the first missing or mismatched file, and records the main file that getPath and
 * getData then read. handleAction and isValid are synchronized because one replaces mResources
 * while the other reads it.
 */
package com.utils.config;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zalratec.ReaderApplication;
import com.zalratec.control.DownloadManagerWrapper;
import com.zalratec.util.StringUtils;
import com.utils.Date;
import com.utils.Utils;
import com.utils.io.FileUtils;
import com.utils.io.CloseUtil.IOUtils;
import com.utils.io.InnerSDFile;
import com.utils.io.SDFile;
import com.utils.log.Log;

import java.io.File;

import proto.Packet;
import proto.ReaderConfig;

public class LoadingConfigManager implements ConfigCenterClient.ConfigUpdater {

	private static final String LOG_TAG = LoadingConfigManager.class.getSimpleName();
	private final static String CONFIG_NAME = "LoadingConfig";
	private final static String mDir = "/loading/";
	private static LoadingConfigManager sInstance;

	private File mBaseFile;
	private String mMainPath;
	private DownloadManager mDownloadManager;
	private SDFile mSDFile;
	private ReaderConfig.Resources mResources = null;

	
	private LoadingConfigManager() {
		init();
	}
	
	public static LoadingConfigManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoadingConfigManager();
		}
		return sInstance;
	}
	
	private void init() {
    	// A missing or unparsable stored config leaves mResources null, which makes isValid false
    	// and the version 0.
    	if (FileUtils.hasDataFile("loading.config", "config")) {
    		byte[] data = FileUtils.readDataFile("loading.config", "config");
    		try {
				mResources = ReaderConfig.Resources.parseFrom(data);
			} catch (InvalidProtocolBufferException e) {
				Log.printException(LOG_TAG, e);
			}
    	}
    	
		mDownloadManager = (DownloadManager)ReaderApplication.getGlobalContext()
				.getSystemService(Context.DOWNLOAD_SERVICE);
		mSDFile = InnerSDFile.getInstance();
		if (!mSDFile.isFileExist(mDir)) {
			mSDFile.createSDDir(mDir);
		}
		
		mBaseFile = new File(mSDFile.getDir() + "/loading/");
	}
	
	public synchronized boolean isValid() {
		if (mResources == null || mResources.getResourcesCount() == 0) {
			return false;
		} else {
			int time = Date.getTimestamp();
			// A start or end of 0 leaves that side of the window open; with start 100, end 0 and
			// now 150, the window check passes.
			if ((mResources.getStart() == 0 || time >= mResources.getStart()) 
					&& (mResources.getEnd() == 0 || time <= mResources.getEnd())) {
				
				boolean ret = true;
				mMainPath = null;
				int resCount = mResources.getResourcesCount();
				String sdDir = mSDFile.getDir();
				for (int no = 0; no < resCount; no++) {
					ReaderConfig.Resource res = mResources.getResources(no);
					String filename = mDir + getNameFromUri(res.getUri());
					
					// The scan stops at the first missing or MD5-mismatched file, so each call
					// requests at most one re-download.
					if (!mSDFile.isFileExist(filename)) {
						reDownload(res.getUri());
						ret = false;
						break;
					}
					
					String md5name = res.getMd5();
					String md5file = Utils.md5File(sdDir + filename);
					if (!md5file.equals(md5name)) {
						reDownload(res.getUri());
						ret = false;
						break;
					}
					
					if (res.getIsmain()) {
						// mMainPath is set only by this scan, so getPath and getData depend on an
						// earlier isValid scan.
						mMainPath = filename;
					}
				}
				
				// A config without any resource marked main is never valid, even when every file
				// checks out.
				if (StringUtils.isEmpty(mMainPath)) {
					ret = false;
				}
				return ret;
				
			} else {
				return false;
			}
		}
	}
	
	/*
	 * return the local path
	 */
	public String getPath() {
		return "file://" + mSDFile.getDir() + mMainPath;
	}
	
	/*
	 * return the content of the main file
	 */
	public String getData() {
		byte[] data = mSDFile.readSDFile(mMainPath);
		String res = null;
		try {
			// A decoding failure is swallowed, leaving the result null.
			res = new String(data, "UTF-8");
		} catch(Exception e) {
		}
		return res;
	}
	
	/*
	 * return the time that loading page show 
	 */
	public long getShowTime() {
		return mResources == null ? 0 : mResources.getShow();
	}

	@Override
	public String getConfigName() {
		return CONFIG_NAME;
	}

	@Override
	public int getConfigVersion() {
		return mResources == null ? 0 : mResources.getConfigversion();
	}

	@Override
	public synchronized void handleAction(Packet.Action action) {
		if (!needUpdate()) {
			return;
		}
		
		if (CONFIG_NAME.equals(action.getName())) {
			// Two checks must pass: the action's version must exceed the local configversion, and
			// so must the parsed config's own configversion; with local 3, action 4 and embedded
			// 3, nothing is downloaded.
			if (action.getVersion() > getConfigVersion()) {
				try {
					ByteString bytes = action.getData();
					final ReaderConfig.Resources reses = ReaderConfig.Resources.parseFrom(bytes);
					if (reses.getResourcesCount() == 0) {
						return;
					}
					
					if (mResources == null || reses.getConfigversion() > mResources.getConfigversion()) {
						int resCount = reses.getResourcesCount();
						for (int no = 0; no < resCount; no++) {
							final ReaderConfig.Resource res = reses.getResources(no);
							final String name = getNameFromUri(res.getUri());
							// An unnamed resource aborts before the config is saved, but downloads
							// already queued for earlier resources stay queued.
							if (StringUtils.isEmpty(name)) {
								return;
							}
							download(res.getUri(), name);
						}
					} else {
						return;
					}
					
					// The raw bytes are persisted and mResources is replaced only after every
					// download was queued, so init reloads this same config.
					FileUtils.writeToDataFile("loading.config", "config", bytes.toByteArray());
					mResources = reses;
				} catch (Exception e) {
					Log.printException(LOG_TAG, e);
				}
			}
		}		
	}
	
	@Override
	public boolean needUpdate() {
		return true;
	}
	
	private String getNameFromUri(String uri) {
		// x/y/z.png gives z.png, while a trailing slash or no slash at all gives an empty name.
		int last = uri.lastIndexOf("/");
		return last >= 0 && last < uri.length() - 1 ? uri.substring(last+1) : "";
	}
	
	private void download(final String src, final String des) {
		if (!isDownloadManagerEnable()) {
			return;
		}		
		// Any earlier copy is deleted first, so isValid sees the file as missing until the new
		// download lands.
		if (mSDFile.isFileExist(mDir + des)) {
			mSDFile.deleteSDFile(mDir + des);
		}

		try {			
			DownloadManager.Request request = new DownloadManager  
                .Request(Uri.parse(src));
			// Downloads run only over Wi-Fi, never when roaming, with no notification, into
			// mBaseFile under the resource's file name.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			request.setAllowedOverRoaming(false);
			request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(mBaseFile), des));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

			mDownloadManager.enqueue(request);		
		} catch (Exception e) {
			// Enqueue failures are logged, and the resource stays missing until isValid re-queues
			// it.
			Log.printException(LOG_TAG, e);
		}
	}
	
	private void reDownload(final String uri) {
		Log.debug(LOG_TAG, "redownload:" + uri);
		
		if (!isDownloadManagerEnable() || StringUtils.isEmpty(uri)) {
			return;
		}
		
		String name = getNameFromUri(uri);
		if (StringUtils.isEmpty(name)) {
			return;
		}
		
		// skip when the same uri is still pending, running or paused
		DownloadManager.Query query = new DownloadManager.Query();
		// The statuses are bit flags, so OR-ing them makes one query match all three.
		query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
				| DownloadManager.STATUS_PAUSED);
		Cursor c = mDownloadManager.query(query);
	    if (c != null && c.moveToFirst()) {
	    	do {
	    		String srcUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
	    		if (uri.equals(srcUri)) {
	    			IOUtils.closeQuietly(c);
	    			return;
	    		}
	    	} while (c.moveToNext());
	    }
	    
	    IOUtils.closeQuietly(c);
	    download(uri, name);
	}
	
	private boolean isDownloadManagerEnable() {
		return DownloadManagerWrapper.isDownloadManagerEnable(ReaderApplication.getGlobalContext());
	}
}
