/*
 * Keeps the logged-in account's profile and session values in a private SharedPreferences file
 * named "personal-info" and mirrors the session into WebView cookies. The constructor loads every
 * field from the preferences. Each setter updates its field and writes it through PrefsHelper with
 * the one shared editor, and setLogin and the constructor call resetCookie so the cookies follow
 * the stored login state. update copies a QihooAccount in, logout clears the session values and
 * toAccount rebuilds an account from them, while getValidLevel checks local experience against the
 * server copy.
 */
package com.zalratec.modal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo360.accounts.QihooAccount;
import com.zalratec.Global;
import com.zalratec.ReaderApplication;
import com.zalratec.control.TaskManager;
import com.zalratec.control.UserManager;
import com.zalratec.util.CryptUtils;
import com.zalratec.util.PrefsHelper;
import com.zalratec.util.StringUtils;
import com.utils.log.Log.Logger;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.config.AppConfig;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;

public class PersonalInfo extends
		PersonalInfoBase
{
	private static final String LOG_TAG = PersonalInfo.class.getSimpleName();

	private String mId = null;
	// The own account's password, kept for this run only.
	private String mPwd = null;

	private String mUserId = null;

	private int mLastLoginTimestamp = 0;

	private int mLastModifyExpTimestamp = 0;

	private String lastQ = "";

	private String lastT = "";
	
	private boolean mIsHeadImgDefault = false;

	public Bitmap mHeadImg = null;

	private boolean mIsHeadChange = false;
	
	private boolean mIsLogin = false;

	protected int mServerExperience = 0;

	private String lastU = "";
	
	private String lastS = "";
	
	/**
	 * Preference keys; renaming one drops the value saved under the old key.
	 */
	private final String PERSONALINFO_IS_LOGIN = "personal-is-login";

	private final String PERSONALINFO_QID = "personal-qid";

	private final String PERSONALINFO_ID = "personal-user-id";

	private final String PERSONALINFO_USER_NAME = "personal-user-name";

	private final String PERSONALINFO_NICK_NAME = "personal-nick-name";

	private final String PERSONALINFO_HEAD_IMG = "personal-head-img";

	private final String PERSONALINFO_SEX = "personal-sex";

	private final String PERSONALINFO_EMAIL = "personal-email";

	private final String PERSONALINFO_EXP = "personal-exp";

	private final String PERSONALINFO_SERVER_EXP = "personal-server-exp";

	private final String PERSONALINFO_PHONE = "personal-phone";

	private final String PERSONALINFO_LAST_LOGIN_TIMESTAMP = "personal-last-login-timestamp";

	private final String PERSONALINFO_Q = "personal-last-q";

	private final String PERSONALINFO_T = "personal-last-t";

	private final String PERSONALINFO_LAST_MODIFY_EXP_TIMESTAMP = "personal-last-modify-exp-timestamp";

	private final String PERSONALINFO_IS_HEAD_IMG_DEFAULT = "personal-is-head-img-default";

	private final String PERSONALINFO_IS_HEAD_CHANGE = "personal-is-head-change";

	private final String PERSONALINFO_AVARTAR_BORDER = "personal-avartar_border";
	
	private final String PERSONALINFO_U = "personal-last-u";
	
	private final String PERSONALINFO_S = "personal-last-s";
	
	private SharedPreferences mSharedPreferences;

	/**
	 * One editor, created in the constructor and shared by every setter for its writes.
	 */
	private SharedPreferences.Editor mEditor;

	public PersonalInfo()
	{
		super();
		mSharedPreferences = ReaderApplication.getAppContext()
				.getSharedPreferences("personal-info", Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		
		mIsLogin = mSharedPreferences.getBoolean(PERSONALINFO_IS_LOGIN, false);
		mId = mSharedPreferences.getString(PERSONALINFO_QID, "");
		mUserId = mSharedPreferences.getString(PERSONALINFO_ID, "");
		mUserName = mSharedPreferences.getString(PERSONALINFO_USER_NAME, "");
		mNickName = mSharedPreferences.getString(PERSONALINFO_NICK_NAME, "");
		mHeadImgPath = mSharedPreferences.getString(PERSONALINFO_HEAD_IMG, "");
		mSex = mSharedPreferences.getInt(PERSONALINFO_SEX, 0);
		mMail = mSharedPreferences.getString(PERSONALINFO_EMAIL, "");
		mPhoneNum = mSharedPreferences.getString(PERSONALINFO_PHONE, "");
		mExperience = mSharedPreferences.getInt(PERSONALINFO_EXP, 0);
		mLastLoginTimestamp = mSharedPreferences.getInt(
				PERSONALINFO_LAST_LOGIN_TIMESTAMP, 0);
		lastQ = mSharedPreferences.getString(PERSONALINFO_Q, "");
		lastT = mSharedPreferences.getString(PERSONALINFO_T, "");
		mLastModifyExpTimestamp = mSharedPreferences.getInt(
				PERSONALINFO_LAST_MODIFY_EXP_TIMESTAMP, 0);
		mIsHeadImgDefault = mSharedPreferences.getBoolean(PERSONALINFO_IS_HEAD_IMG_DEFAULT, false);
		mIsHeadChange = mSharedPreferences.getBoolean(PERSONALINFO_IS_HEAD_CHANGE, false);
		mServerExperience = mSharedPreferences.getInt(PERSONALINFO_SERVER_EXP,
				0);
		mAvatarBorder = mSharedPreferences.getString(PERSONALINFO_AVARTAR_BORDER, "");
		lastU = mSharedPreferences.getString(PERSONALINFO_U, "");
		lastS = mSharedPreferences.getString(PERSONALINFO_S, "");
		// Runs after all fields are read, since isLogin depends on the loaded flag, id, Q and T.
		resetCookie();
	}

	@Override
	public String getUserName()
	{
		// Falls back from nickname to user name, then to a default string followed by the first
		// five characters of the device key.
		return !StringUtils.isEmpty(mNickName) ? mNickName
				: !StringUtils.isEmpty(mUserName) ? mUserName
						: ReaderApplication.getAppContext().getString(
								R.string.default_user_name)
								+ getUid();
	}
	
	public String getNickName()
	{
		return mNickName;
	}

	@Override
	public void setUserName(String userName)
	{
		mUserName = userName;
		PrefsHelper.put(mEditor, PERSONALINFO_USER_NAME, mUserName);
	}

	@Override
	public void setNickName(String nickName)
	{
		mNickName = nickName;
		PrefsHelper.put(mEditor, PERSONALINFO_NICK_NAME, mNickName);
	}

	private String getUid()
	{
		String uid = null;
		final String deviceKey = UserManager.getDeviceKey();
		uid = deviceKey.substring(0, 5);
		return uid;
	}

	@Override
	public void setHeadImg(String path)
	{
		if (!StringUtils.isEmpty(path))
		{
			// An empty or null path is ignored so the stored image stays; a "/48_48_" segment
			// found after the first character is swapped once for "/100_100_".
			if(path.indexOf("/48_48_")>0)path = path.replaceFirst("/48_48_", "/100_100_");
			mHeadImgPath = path;
			PrefsHelper.put(mEditor, PERSONALINFO_HEAD_IMG, mHeadImgPath);
		}
	}

	@Override
	public void setSex(int sex)
	{
		mSex = sex;
		PrefsHelper.put(mEditor, PERSONALINFO_SEX, mSex);
	}

	@Override
	public void setMail(String mail)
	{
		mMail = mail;
		PrefsHelper.put(mEditor, PERSONALINFO_EMAIL, mMail);
	}

	@Override
	public void setPhone(String phone)
	{
		mPhoneNum = phone;
		PrefsHelper.put(mEditor, PERSONALINFO_PHONE, mPhoneNum);
	}

	@Override
	public void setExperience(int exp)
	{
		mExperience = getValidExp(exp);
		PrefsHelper.put(mEditor, PERSONALINFO_EXP, mExperience);
	}

	public void setServerExperience(int exp)
	{
		mServerExperience = getValidExp(exp);
		PrefsHelper.put(mEditor, PERSONALINFO_SERVER_EXP, mServerExperience);
	}

	public int getValidLevel()
	{
		// Compares the local gain over the server's experience with an allowance of 160 per day,
		// where days counts from the last login's day to the last experience change's day
		// inclusively and is at least 1. Example: local 1000, server 500 and two days gives 500 >
		// 320, so the level comes from the server value: sqrt((2000+225)/100) - 0.5 ≈ 4.2,
		// truncated to 4. Within the allowance the local getLevel is used.
		int validLevel = mExperience - mServerExperience;
		int days = TimeUtils.getDayIndex(mLastModifyExpTimestamp)
				- TimeUtils.getDayIndex(mLastLoginTimestamp) + 1;
		
		days = days>=1 ? days : 1;
		
		if(validLevel <= days*160)
			return this.getLevel();
		else{
			return (int) (Math.sqrt(((mServerExperience*4+225)/(float)100))-0.5);
		}
	}

	public void addExperience(int exp)
	{
		// Zero is ignored so the modify time is left alone; otherwise the sum is clamped and the
		// current time is recorded as the last experience change, which getValidLevel reads.
		if(exp != 0){
			mExperience += exp;
			mExperience = getValidExp(mExperience);
			PrefsHelper.put(mEditor, PERSONALINFO_EXP, mExperience);
			setLastModifyTime(TimeUtils.currentTimestamp());
		}
	}

	public void setLastModifyTime(long modifytime)
	{
		// Narrowed to int to match the other stored timestamps.
		int lastmodifytime = (int) modifytime;
		Logger.d("test", "set modify:" + lastmodifytime);
		mLastModifyExpTimestamp = lastmodifytime;
		PrefsHelper.put(mEditor, PERSONALINFO_LAST_MODIFY_EXP_TIMESTAMP,
				lastmodifytime);
	}

	public int getLastModifyExpTime()
	{
		return mLastModifyExpTimestamp;
	}
	
	public boolean isLogin()
	{
		// The stored flag alone is not enough: the id, Q and T must all be non-empty too.
		return mIsLogin && !StringUtils.isEmpty(mId)
				&& !StringUtils.isEmpty(lastQ) && !StringUtils.isEmpty(lastT);
	}
	
	public void setLogin(boolean login)
	{
		// The login time is stored before the flag, so getValidLevel's day count starts from this
		// login; resetCookie runs last so the cookies follow the new flag.
		if(login == true){
			mLastLoginTimestamp = TimeUtils.currentTimestamp();
			PrefsHelper.put(mEditor, PERSONALINFO_LAST_LOGIN_TIMESTAMP,
					mLastLoginTimestamp);
		}
		mIsLogin = login;
		PrefsHelper.put(mEditor, PERSONALINFO_IS_LOGIN, mIsLogin);
		resetCookie();
	}

	public void logout()
	{
		// setLogin(false) already writes blank cookies because isLogin is then false; Q, T, U and
		// S are cleared afterwards in memory and preferences.
		setLogin(false);
		setQ("");
		setT("");
		setU("");
		setS("");
	}

	@Override
	public void setAvavarBorder(String border)
	{
		mAvatarBorder = border;
		PrefsHelper.put(mEditor, PERSONALINFO_AVARTAR_BORDER, mAvatarBorder);
	}

	@Override
	public String getAvavarBorder()
	{
		return mAvatarBorder;
	}

	public String getId()
	{
		return mId;
	}

	public void setId(String id)
	{
		mId = id;
		PrefsHelper.put(mEditor, PERSONALINFO_QID, mId);
	}

	/**
	 * The titles reached so far, one every five levels (see getTitle), are the achievements.
	 */
	public int getAchievementCount()
	{
		// Called only to make sure gTitles is loaded. Level 12 gives 12/5+1 = 3 achievements,
		// capped at the number of titles.
		getTitle();
		return Math.min(getLevel() / 5 + 1, gTitles.length);
	}

	public Achievement getAchievement(int index)
	{
		getTitle();
		// The description is formatted with the starting level of that title, index*5; an index at
		// or past gTitles.length throws.
		return new Achievement(gTitles[index], ReaderApplication.getAppContext()
				.getString(R.string.achievement_desc, index * 5));
	}

	public void setPwd(String pwd)
	{
		mPwd = pwd;
	}

	public String getUserId()
	{
		return !StringUtils.isEmpty(mUserId) ? mUserId : "";
	}
	
	public void setUserId(String id)
	{
		mUserId = id;
		PrefsHelper.put(mEditor, PERSONALINFO_ID, mUserId);
	}

	public int getLastLoginTimestamp()
	{
		return mLastLoginTimestamp;
	}

	public String getQ()
	{
		return lastQ;
	}

	public String getT()
	{
		return lastT;
	}

	public String getEQ()
	{
		// An empty value is returned as "" without calling CryptUtils.
		return TextUtils.isEmpty(lastQ) ? "" : CryptUtils.encrypt(lastQ);
	}

	public String getET()
	{
		return TextUtils.isEmpty(lastT) ? "" : CryptUtils.encrypt(lastT);
	}

	public void setQ(String q)
	{
		lastQ = q;
		PrefsHelper.put(mEditor, PERSONALINFO_Q, lastQ);
	}

	public void setT(String t)
	{
		lastT = t;
		PrefsHelper.put(mEditor, PERSONALINFO_T, lastT);
	}
	
	public void setU(String u)
	{
		lastU = u;
		PrefsHelper.put(mEditor, PERSONALINFO_U, lastU);
	}
	
	public void setS(String s)
	{
		lastS = s;
		PrefsHelper.put(mEditor, PERSONALINFO_S, lastS);
	}
	
	public String getU()
	{
		return lastU;
	}
	
	public String getS()
	{
		return lastS;
	}

	public void setIsHeadImgDefault(boolean flag)
	{
		mIsHeadImgDefault = flag;
		PrefsHelper.put(mEditor, PERSONALINFO_IS_HEAD_IMG_DEFAULT, mIsHeadImgDefault);
	}
	
	public boolean isHeadImgDefault()
	{
		return mIsHeadImgDefault;
	}

	/**
	 * Marks a new head image that is not uploaded yet; kept across restarts.
	 */
	public void setHeadChange(boolean changed)
	{
		mIsHeadChange = changed;
		PrefsHelper.put(mEditor, PERSONALINFO_IS_HEAD_CHANGE, mIsHeadChange);
	}

	public boolean isHeadChange()
	{
		return mIsHeadChange;
	}

	public void update(QihooAccount account)
	{
		// An account without a qid changes nothing. When a different account replaces a stored
		// one, experience, sex, the modify time and the tasks are reset first so they do not carry
		// over.
		if (!StringUtils.isEmpty(account.qid))
		{
			if (!account.qid.equals(mId) && !StringUtils.isEmpty(mId))
			{
				setExperience(0);
				setSex(0);
				setLastModifyTime(0);
				TaskManager.getInstance().resetTasks();
			}
			setId(account.qid);
			setQ(account.q);
			setT(account.t);
			// Only id, Q and T are taken from the account here; U and S from an earlier session
			// are cleared.
			setU("");
			setS("");
			// In offline mode only the session values change and the stored profile fields are
			// kept.
			if(!TaskUtils.isOfflineMode()){
				setUserId(account.accountName);
				setUserName(account.getUserName());
				setNickName(account.getNickName());
				setMail(account.getEmail());
				setPhone(account.getPhone());
				setHeadImg(account.getAvatarUrl());
				setIsHeadImgDefault(account.getAvatarFlag().equals("1"));
			}
		}
	}

	private void resetCookie()
	{
		try
		{
			// Below API 21 CookieSyncManager must exist before CookieManager is used and sync
			// persists the cookies; from 21 on flush does it.
			if (Global.getApiLevel() < 21)
				CookieSyncManager.createInstance(ReaderApplication
						.getAppContext());
			CookieManager cookieManager = CookieManager.getInstance();
			ArrayList<String> hosts = new ArrayList<String>();
			hosts.add(UrlConfigManager.communityHost);
			// The second target URL depends on AppConfig.isTestServer.
			hosts.add(AppConfig.isTestServer ?  "http://203.0.113.10/app/index.php?m=Community" : "http://community.example/app/index.php?m=Community");
			for (int i = 0; i < hosts.size(); ++i)
			{
				final String cookieUrl = hosts.get(i);
				// When logged in, each host gets T, Q, U and S; otherwise each gets the same names
				// with empty values, which overwrites earlier session cookies.
				if (isLogin())
				{
					cookieManager.setCookie(cookieUrl, "T=" + lastT);
					cookieManager.setCookie(cookieUrl, "Q=" + lastQ);
					cookieManager.setCookie(cookieUrl, "U=" + lastU);
					cookieManager.setCookie(cookieUrl, "S=" + lastS);
				}
				else
				{
					cookieManager.setCookie(cookieUrl, "T=");
					cookieManager.setCookie(cookieUrl, "Q=");
					cookieManager.setCookie(cookieUrl, "U=");
					cookieManager.setCookie(cookieUrl, "S=");
				}
			}
			cookieManager.setAcceptCookie(true);
			if (Global.getApiLevel() >= 21)
				cookieManager.flush();
			else
				CookieSyncManager.getInstance().sync();
		}
		catch (Exception e)
		{
		}
	}

	public QihooAccount toAccount()
	{
		QihooAccount account = null;
		// Returns null unless user id, qid, Q and T are all non-empty, and also when the account
		// constructor throws, which is logged.
		if (!StringUtils.isEmpty(mUserId) && !StringUtils.isEmpty(mId)
				&& !StringUtils.isEmpty(lastQ) && !StringUtils.isEmpty(lastT))
		{
			try
			{
				account = new QihooAccount(mUserId, mId, lastQ, lastT, true, null);
			}
			catch (Exception e)
			{
				Logger.e(LOG_TAG, e);
			}
		}
		return account;
	}
}
