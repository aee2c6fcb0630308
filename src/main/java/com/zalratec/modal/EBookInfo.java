package com.zalratec.modal;

import org.json.JSONObject;

/**
 * An e-book file found on a site: what the search shows of it, up to three download addresses, and
 * the state of its download on this device.
 */
public class EBookInfo {
	public String mName = "";
	public String mAuthor = "";
	public String mCategory = "";
	public String mCoverUrl = "";
	public int mSize;
	public int mUpTime;
	public String mSite = "";
	public String mIntroUrl = "";
	public String mDownUrl1 = "";
	public String mDownUrl2 = "";
	public String mDownUrl3 = "";
	// When the download was started here (seconds), 0 when none
	public int mLastDownloadingTs;
	public boolean mIsCanceled;

	/**
	 * @return false when the item has no name or no download address
	 */
	public boolean loadFromJson(JSONObject item) {
		mName = item.optString("name");
		mAuthor = item.optString("author");
		mCategory = item.optString("category");
		mCoverUrl = item.optString("cover");
		mSize = item.optInt("size");
		mUpTime = item.optInt("uptime");
		mSite = item.optString("site");
		mIntroUrl = item.optString("intro_url");
		mDownUrl1 = item.optString("down_url1");
		mDownUrl2 = item.optString("down_url2");
		mDownUrl3 = item.optString("down_url3");
		return mName.length() > 0 && mDownUrl1.length() > 0;
	}

	/**
	 * The name of the downloaded file: the book's name with ".ebook", which the e-book import takes
	 * (a zip or rar archive, or plain text).
	 */
	public String getName() {
		return mName + ".ebook";
	}

	/**
	 * A file name without its extension.
	 */
	public static String getReadableName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}
}
