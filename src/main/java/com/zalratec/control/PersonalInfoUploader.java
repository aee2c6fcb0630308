/*
 * Sends the stored personal profile and head image to server endpoints from UrlConfigManager,
 * reading all data from Global.getPersonalInfo(). Profile fields go out as a query inside a signed
 * URL. The head image is sent only over Wi-Fi and only while the head-change flag is set, and a
 * successful upload clears that flag. verifyAndUpload runs both steps on the calling thread, while
 * asyncUploadHead runs only the head step on an AsyncTask.
 */
package com.zalratec.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zalratec.Global;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.util.HttpUtils;
import com.utils.NetUtils;
import com.utils.Utils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log;

public class PersonalInfoUploader
{

	private static final String LOG_TAG = "PERSONAL UPLOAD";
	/**
	 * The last head-upload task started, shared by all callers so that a new task starts only
	 * after Utils.isAsyncTaskFinish reports this one finished.
	 */
	private static AsyncTask sUploadHeadTask = null;

	static void uploadInfo()
	{
		Log.debug(LOG_TAG, "begin upload info");
		PersonalInfo info = Global.getPersonalInfo();
		// An experience of 0 counts as an unfilled profile, so nothing is sent.
		if (info.getExperience() == 0)
		{
			Log.error(LOG_TAG, "personal info invalid");
			return;
		}
		String tmp = Utils.format("exp=%d&name=%s&phone=%s&mail=%s&sex=%d",
				info.getExperience(), info.getUserName(), info.getPhone(),
				info.getMail(), info.getSexInt());
		try
		{
			// The same five fields follow the "register" tag into encryptionUrl; exceptions are
			// only printed, so callers never see a failure.
			HttpUtils.getString(Utils.encryptionUrl(
					UrlConfigManager.getInstance().getFormatUrl(
							"UPLOAD_USER_URL", tmp), "register", info
							.getExperience(), info.getUserName(), info
							.getPhone(), info.getMail(), info.getSexInt()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static void uploadHead()
	{
		if (!NetUtils.isWifiEnable()
				|| !Global.getPersonalInfo().isHeadChange())
		{
			return;
		}

		Log.debug(LOG_TAG, "begin upload head");
		Bitmap uploadMap = null;
		// An image already held in memory wins over the stored path; decodeFile returns null for a
		// missing or unreadable file, which ends the upload below.
		if (null != Global.getPersonalInfo().mHeadImg)
		{
			uploadMap = Global.getPersonalInfo().mHeadImg;
		}
		else
		{
			Bitmap map;
			String headIocPath = Global.getPersonalInfo().getHeadImg();
			map = BitmapFactory.decodeFile(headIocPath);
			uploadMap = map;
		}

		if (null == uploadMap)
		{
			return;
		}

		// Float division, so a 128-pixel-wide image gives 64/128*100 = 50 and a 32-pixel one gives
		// 200 before the cast truncates.
		int compress = (int) (64.0f / uploadMap.getWidth() * 100);
		boolean ret = HttpUtils.uploadMap(Utils
				.encryptionUrl(UrlConfigManager.getInstance().getFormatUrl(
						"UPLOAD_HEAD_URL", "head"), "upload"), "head",
				uploadMap, 0, compress);
		// On failure the flag stays set, so a later call tries again.
		if (ret)
		{
			Global.getPersonalInfo().setHeadChange(false);
		}

		Log.debug(LOG_TAG, "end upload head");
	}

	public static void verifyAndUpload()
	{
		uploadInfo();
		uploadHead();

	}

	

	public static void asyncUploadHead()
	{
		if (Utils.isAsyncTaskFinish(sUploadHeadTask))
		{
			sUploadHeadTask = new AsyncTask<Object, Object, Object>()
			{
				@Override
				protected Object doInBackground(Object... params)
				{
					uploadHead();
					return null;
				}
			};
			sUploadHeadTask.execute();
		}
	}

}
