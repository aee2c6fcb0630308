/*
 * Holds a user profile in memory and derives display values from it: the sex label, a level
 * computed from experience points, the experience needed for the next level and a title chosen by
 * level. Experience is clamped to 0..MAX_EXP when set and when read, and PersonalInfo overrides
 * the setters to add persistence.
 */
package com.zalratec.modal;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.ReaderApplication;
import com.zalratec.util.StringUtils;

public class PersonalInfoBase
{
	protected static final int MAX_EXP = 10000000;

	protected String[] gTitles = null;

	protected String mUserName = "";

	protected String mNickName = "";

	protected String mHeadImgPath = null;

	protected String mAvatarBorder = "";

	protected int mSex = 0;

	protected String mPhoneNum = null;

	protected String mMail = null;

	protected int mExperience = 0;

	public PersonalInfoBase()
	{
	}

	public String getUserName()
	{
		return !StringUtils.isEmpty(mNickName) ? mNickName : mUserName;
	}

	public void setUserName(String userName)
	{
		mUserName = userName;
	}

	public void setNickName(String nickName)
	{
		mNickName = nickName;
	}

	public String getHeadImg()
	{
		return mHeadImgPath;
	}

	public void setHeadImg(String path)
	{
		mHeadImgPath = path;
	}

	public void setSex(int sex)
	{
		mSex = sex;
	}

	public void setAvavarBorder(String uri)
	{
		mAvatarBorder = uri;
	}
	
	public String getAvavarBorder()
	{
		return mAvatarBorder;
	}
	
	/**
	 * Codes 1 and 2 map to the male and female strings; 0 and any other value give the secret
	 * string.
	 */
	public String getSex()
	{
		String sex = null;
		switch (mSex)
		{
		case 0:
			sex = ReaderApplication.getAppContext().getString(
					R.string.sex_secret);
			break;
		case 1:
			sex = ReaderApplication.getAppContext()
					.getString(R.string.sex_male);
			break;
		case 2:
			sex = ReaderApplication.getAppContext().getString(
					R.string.sex_female);
			break;
		default:
			sex = ReaderApplication.getAppContext().getString(
					R.string.sex_secret);
		}

		return sex;
	}

	public int getSexInt()
	{
		int sex = mSex;

		if (sex < 0 || sex >= 3)
			sex = 0;

		return sex;
	}

	public void setMail(String mail)
	{
		mMail = mail;
	}

	public String getMail()
	{
		return mMail;
	}

	public void setPhone(String phone)
	{
		mPhoneNum = phone;
	}

	public String getPhone()
	{
		return mPhoneNum;
	}

	public void setExperience(int exp)
	{
		mExperience = getValidExp(exp);
	}

	public int getExperience()
	{
		return getValidExp(mExperience);
	}

	public int getLevel()
	{
		// Level is sqrt((4*exp+225)/100) - 0.5 truncated, so 0 experience gives level 1 and 100
		// gives exactly level 2, since sqrt(6.25) = 2.5.
		return (int) (Math.sqrt(((mExperience * 4 + 225) / (float) 100)) - 0.5);
	}

	public int getNextLevelExp()
	{
		int startexp = 0;
		int nextlevel = getLevel() + 1;
		// Inverts the level formula: level n starts at 25*(n+n*n-2), so from level 1 the next
		// threshold is 25*(2+4-2) = 100.
		startexp = 25 * (nextlevel + nextlevel * nextlevel - 2);
		return startexp;
	}

	/*
	 * 每5级有一个称号，超出称号数量时使用最后一个称号
	 */
	public String getTitle()
	{
		// Titles load lazily on the first call; getAchievementCount and getAchievement in
		// PersonalInfo call this only to fill gTitles.
		if (gTitles == null)
			gTitles = ReaderApplication.getAppContext().getResources()
					.getStringArray(R.array.title_name);
		int ti = getLevel() / 5;
		return ti >= gTitles.length ? gTitles[gTitles.length - 1] : gTitles[ti];
	}
	
	protected int getValidExp(int exp)
	{
		if(exp<0)exp = 0;
		else if(exp>MAX_EXP)exp=MAX_EXP;
		return exp;
	}
}
