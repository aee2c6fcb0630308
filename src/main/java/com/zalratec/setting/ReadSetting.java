/*
 * Holds the reader's display and behaviour options in one process-wide instance. The instance is
 * loaded once from the private "read_setting" preferences file when getInstance() first runs, and
 * later reads come from fields. Setters of stored options update their field, put the value on one
 * shared editor and commit it, so the field and the file stay in step. Sizes derived from the font
 * size level are turned into pixels through ResolutionUtil.dip2px. Enum settings are stored by
 * ordinal, recently read book ids are kept as a fixed-size string set, and a few flags are read
 * from the file on every call.
 */
package com.zalratec.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.content.res.Configuration;
import android.view.View;

import com.zalratec.R;
import com.zalratec.ReaderApplication;
import com.zalratec.utils.ResolutionUtil;
import com.zalratec.utils.SharedPreferencesUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class ReadSetting {

	private static ReadSetting sInstance = null;

	/**
	 * Preset reading color schemes; each constant carries a text color, a background color, a
	 * third color and the id of the view that selects it. The constructor restores a mode by
	 * indexing values() with the stored ordinal, so reordering or inserting constants changes
	 * which mode a saved value means.
	 */
	public enum ColorMode {

		/**
		 * CUSTOM carries View.NO_ID in place of a view id.
		 */
		SOFT(Color.parseColor("#222222"), Color.parseColor("#f6ece8"), Color
				.parseColor("#6f564c"), R.id.read_mode_soft), SAFE_EYE(
				Color.parseColor("#222222"), Color.parseColor("#cbecc1"),
				Color.parseColor("#979797"), R.id.read_mode_safe_eye), LIGHT(
				Color.parseColor("#222222"), Color.parseColor("#f7f7ef"),
				Color.parseColor("#979797"), R.id.read_mode_light), CLEAN(
				Color.parseColor("#222222"), Color.parseColor("#cbddf2"),
				Color.parseColor("#979797"), R.id.read_mode_clean), NIGHT(
				Color.parseColor("#4C4C4C"), Color.parseColor("#0d0d0d"),
				Color.parseColor("#4C4C4C"), R.id.read_mode_theme), CUSTOM(
				Color.parseColor("#222222"), Color.parseColor("#f7f7ef"),
				Color.parseColor("#979797"), View.NO_ID);

		public final int TextColor;
		public final int BgColor;
		public final int HAndfColor;
		public final int id;

		ColorMode(int textColor, int bgColor, int handColor, int id) {
			TextColor = textColor;
			BgColor = bgColor;
			HAndfColor = handColor;
			this.id = id;
		}
	}

	/**
	 * These -1 values are placeholders; the constructor overwrites all four with stored values or
	 * the defaults 1.2, 5, 20 and 30.
	 */
	private float mSpacingMulti = -1f;
	private float mSpacingAdd = -1f;
	private float mPaddingX = -1f;
	private float mPaddingY = -1f;

	private int mTextColor;
	private int mBackgroundColor;
	private int mFontSizeLevel;

	private ColorMode mColorMode = ColorMode.SOFT;
	private boolean mIsNightTheme = false;

	private int mBrightness;
	private int mScreenOffTimeInMinute = 0;
	private boolean mIsUseSystemBrightness = false;

	private boolean mShowReadGuideView = true;
	private boolean mShowCacheGuideView = true;
	private boolean mIsUseVolumnKeys = true;
	private boolean mIsAutoCachInWifi = true;
	private Set<String> mLastReadBookIdSet;

	/**
	 * Stored by ordinal under "key_animation_type", with 0 (Slide) as the default, so the same
	 * ordering rule as ColorMode applies.
	 */
	public static enum AnimationType {
		Slide, Fangzhen, Shangxia, None, WebView,
	}

	private AnimationType mAnimationType;

	// Reading options of the newer menus, read from the same file.
	private boolean mIsLockRotation;
	private boolean mIsPortrait;
	private boolean mIsFullScreen;
	private boolean mIsImmersive = false;
	private boolean mIsAutoReadMode = false;
	private boolean mShowClickGuide;
	private int mAutoRefreshSpeed;
	private int mLineSpaceLevel;
	private int mCustomColor;
	private int mTtsRole;
	private int mTtsSpeed;
	private SharedPreferences mPref;

	/**
	 * Synchronized so two threads making the first call cannot each build an instance and load the
	 * file twice.
	 */
	public static synchronized ReadSetting getInstance() {
		if (sInstance == null)
			sInstance = new ReadSetting();
		return sInstance;
	}

	/**
	 * One editor is shared by all setters, so anything put on it without a commit is written by
	 * the next setter's commit.
	 */
	private SharedPreferences.Editor mEditor;

	private ReadSetting() {
		SharedPreferences pref = ReaderApplication.getGlobalContext()
				.getSharedPreferences("read_setting", Context.MODE_PRIVATE);
		mEditor = pref.edit();
		mTextColor = pref.getInt("text_color", Color.rgb(0x33, 0x33, 0x33));
		mBackgroundColor = pref.getInt("background_color",
				Color.rgb(0xd9, 0xc8, 0xab));
		// A stored index past the last constant throws ArrayIndexOutOfBoundsException here, so
		// stored values must come from ordinal().
		mColorMode = ColorMode.values()[pref.getInt("read_mode",
				ColorMode.SOFT.ordinal())];
		mIsNightTheme = pref.getBoolean("night_theme", false);
		mIsUseSystemBrightness = pref.getBoolean("system_brightness", false);
		mFontSizeLevel = pref.getInt("font_size_level", 3);
		mSpacingMulti = pref.getFloat("spacing_multi", 1.2f);
		mSpacingAdd = pref.getFloat("spacing_add", 5f);
		mPaddingX = pref.getFloat("padding_x", 20f);
		mPaddingY = pref.getFloat("padding_y", 30f);
		// -1 marks a missing value: the default 90 is put on the editor but not committed here, so
		// it reaches the file with the next setter's commit.
		mBrightness = pref.getInt("brightness", -1);
		if (mBrightness == -1) {
			mBrightness = 90;
			mEditor.putInt("brightness", mBrightness);
		}
		mShowReadGuideView = pref.getBoolean("show_read_guide_view", true);
		mShowCacheGuideView = pref.getBoolean("show_cache_guide_view", true);
		mIsUseVolumnKeys = pref.getBoolean("use_volume_key", true);
		mIsAutoCachInWifi = pref.getBoolean("auto_cache_in_wifi", true);
		mScreenOffTimeInMinute = pref.getInt("screen_offtime_in_minute", 1);
		// The default is a LinkedHashSet, whose insertion order decides which id
		// pushLastReadBookId evicts.
		mLastReadBookIdSet = SharedPreferencesUtils.getStringSet(pref,
				"key_last_read_book_id_set",
				new LinkedHashSet<String>());
        // When nothing is stored, three fixed ids are seeded in memory only; they reach the file
        // the first time pushLastReadBookId saves the set, and they keep the set non-empty as that
        // method requires.
        if (mLastReadBookIdSet.isEmpty()) {
            mLastReadBookIdSet.add("11068063382886067460");
            mLastReadBookIdSet.add("13332463024155080533");
            mLastReadBookIdSet.add("11358786239094349744");
        }
		mAnimationType = AnimationType.values()[pref.getInt(
				"key_animation_type", 0)];
		// Kept so the flags at the end of the class read the file's current value on each call.
		mPref = pref;
		mIsLockRotation = pref.getBoolean("lock_rotation", false);
		mIsPortrait = pref.getBoolean("portrait", true);
		mIsFullScreen = pref.getBoolean("full_screen", false);
		mShowClickGuide = pref.getBoolean("show_click_guide", true);
		mAutoRefreshSpeed = pref.getInt("auto_refresh_speed", 5);
		mLineSpaceLevel = pref.getInt("line_space_level", 2);
		mCustomColor = pref.getInt("custom_color", Color.rgb(0x33, 0x33, 0x33));
		mTtsRole = pref.getInt("tts_role", 0);
		mTtsSpeed = pref.getInt("tts_speed", 5);
	}

	public int getTextColor() {
		return mTextColor;
	}

	/**
	 * Levels outside 0 to 8 are ignored without error, matching the cases getReaderFontSize
	 * handles; commit() writes synchronously on the calling thread.
	 */
	public void setReaderFontSizeLevel(int level) {
		if (level > 8 || level < 0)
			return;
		mFontSizeLevel = level;
		mEditor.putInt("font_size_level", mFontSizeLevel);
		mEditor.commit();
	}

	public int getReaderFontSizeLevel() {
		return mFontSizeLevel;
	}

	/**
	 * Maps the level to pixels, e.g. level 5 gives dip2px(20). Levels 2 and 3 both give 16 dp. The
	 * stored level is not range-checked on load, so any out-of-range value falls to the same 16 dp
	 * default.
	 */
	public int getReaderFontSize() {
		int fontSizeLevel = getReaderFontSizeLevel();
		switch (fontSizeLevel) {
		case 0:
			return ResolutionUtil.dip2px(10);
		case 1:
			return ResolutionUtil.dip2px(12);
		case 2:
			return ResolutionUtil.dip2px(16);
		case 3:
			return ResolutionUtil.dip2px(16);
		case 4:
			return ResolutionUtil.dip2px(18);
		case 5:
			return ResolutionUtil.dip2px(20);
		case 6:
			return ResolutionUtil.dip2px(22);
		case 7:
			return ResolutionUtil.dip2px(24);
		case 8:
			return ResolutionUtil.dip2px(26);
		default:
			return ResolutionUtil.dip2px(16);
		}
	}

	/**
	 * Only levels 2 and 3 differ here (5 and 4 dp); every other level, valid or not, gives 3 dp.
	 */
	public int getReaderFontSpacing() {
		int fontSizeLevel = getReaderFontSizeLevel();
		switch (fontSizeLevel) {
		case 0:
			return ResolutionUtil.dip2px(3);
		case 1:
			return ResolutionUtil.dip2px(3);
		case 2:
			return ResolutionUtil.dip2px(5);
		case 3:
			return ResolutionUtil.dip2px(4);
		case 4:
			return ResolutionUtil.dip2px(3);
		case 5:
			return ResolutionUtil.dip2px(3);
		case 6:
			return ResolutionUtil.dip2px(3);
		case 7:
			return ResolutionUtil.dip2px(3);
		case 8:
			return ResolutionUtil.dip2px(3);
		default:
			return ResolutionUtil.dip2px(3);
		}
	}

	/**
	 * Only levels 0 to 3 have their own value; levels 4 to 8 fall to the default 10 dp, less than
	 * level 3's 16 dp.
	 */
	public int getParagraphSpacing() {
		int fontSizeLevel = getReaderFontSizeLevel();
		switch (fontSizeLevel) {
		case 0:
			return ResolutionUtil.dip2px(8);
		case 1:
			return ResolutionUtil.dip2px(10);
		case 2:
			return ResolutionUtil.dip2px(12);
		case 3:
			return ResolutionUtil.dip2px(16);
		default:
			return ResolutionUtil.dip2px(10);
		}
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		mEditor.putInt("background_color", mBackgroundColor);
		mEditor.commit();
	}

	public ColorMode getColorMode() {
		return mColorMode;
	}

	/**
	 * Stores the ordinal that the constructor maps back to a mode; a null mode makes ordinal()
	 * throw.
	 */
	public void setColorMode(ColorMode mode) {
		mColorMode = mode;
		mEditor.putInt("read_mode", mColorMode.ordinal());
		mEditor.commit();
	}

	public boolean isNightTheme() {
		return mIsNightTheme;
	}

	public void setNightTheme(boolean on) {
		mIsNightTheme = on;
		mEditor.putBoolean("night_theme", mIsNightTheme);
		mEditor.commit();
	}

	public boolean isUseSystemBrightness() {
		return mIsUseSystemBrightness;
	}

	public void setUseSystemBrightness(boolean on) {
		mIsUseSystemBrightness = on;
		mEditor.putBoolean("system_brightness", mIsUseSystemBrightness);
		mEditor.commit();
	}

	public float getSpacingMulti() {
		return mSpacingMulti;
	}

	public void setSpacingMulti(float mpy) {
		mSpacingMulti = mpy;
		mEditor.putFloat("spacing_multi", mSpacingMulti);
		mEditor.commit();
	}

	public float getSpacingAdd() {
		return mSpacingAdd;
	}

	public void setSpacingAdd(float add) {
		mSpacingAdd = add;
		mEditor.putFloat("spacing_add", mSpacingAdd);
		mEditor.commit();
	}

	/**
	 * The padding is kept in dp and converted to pixels on every call, so the default 20 becomes
	 * dip2px(20) for the current density.
	 */
	public int getPaddingX() {
		return ResolutionUtil.dip2px(mPaddingX);
	}

	public int getPaddingY() {
		return ResolutionUtil.dip2px(mPaddingY);
	}

	public void setBrightness(int brightness) {
		mBrightness = brightness;
		mEditor.putInt("brightness", brightness);
		mEditor.commit();
	}

	public int getBrightness() {
		return mBrightness;
	}

	public void setScreenOffTime(int minute) {
		mScreenOffTimeInMinute = minute;
		mEditor.putInt("screen_offtime_in_minute", mScreenOffTimeInMinute);
		mEditor.commit();
	}

	public int getScreenOffTime() {
		return mScreenOffTimeInMinute;
	}

	public boolean isShowReadGuideView() {
		return mShowReadGuideView;
	}

	public void setShowReadGuideView(boolean show) {
		mShowReadGuideView = show;
		mEditor.putBoolean("show_read_guide_view", mShowReadGuideView);
		mEditor.commit();
	}

	public boolean isShowCacheGuideView() {
		return mShowCacheGuideView;
	}

	public void setShowCacheGuideView(boolean show) {
		mShowCacheGuideView = show;
		mEditor.putBoolean("show_cache_guide_view", mShowCacheGuideView);
		mEditor.commit();
	}

	public boolean isUseVolumeKeys() {
		return mIsUseVolumnKeys;
	}

	public void setUseVolumeKeys(boolean use) {
		mIsUseVolumnKeys = use;
		mEditor.putBoolean("use_volume_key", mIsUseVolumnKeys);
		mEditor.commit();
	}

	public boolean isAutoCacheInWifi() {
		return mIsAutoCachInWifi;
	}

	public void setAutoCacheInWifi(boolean cache) {
		mIsAutoCachInWifi = cache;
		mEditor.putBoolean("auto_cache_in_wifi", mIsAutoCachInWifi);
		mEditor.commit();
	}

	public Set<String> getLastReadBookIdSet() {
		return mLastReadBookIdSet;
	}

	/**
	 * Keeps the set at a fixed size. A new id evicts the element the iterator returns first, which
	 * is the oldest for an insertion-ordered set, and is then appended before the whole set is
	 * saved. An id already present is ignored and its position is not refreshed. An empty set
	 * makes next() throw NoSuchElementException.
	 */
	public void pushLastReadBookId(String newItem) {
		if (!mLastReadBookIdSet.contains(newItem)) {
			String oldItem = mLastReadBookIdSet.iterator().next();
			mLastReadBookIdSet.remove(oldItem);
			mLastReadBookIdSet.add(newItem);
			SharedPreferencesUtils.putSet(mEditor, "key_last_read_book_id_set",
					mLastReadBookIdSet);
			mEditor.commit();
		}
	}

	/**
	 * Writes only when the type changes, so repeated calls do not commit; a null argument makes
	 * at.ordinal() throw.
	 */
	public void setAnimationType(AnimationType at) {
		if (at != mAnimationType) {
			mEditor.putInt("key_animation_type", at.ordinal());
			mAnimationType = at;
			mEditor.commit();
		}
	}

	public AnimationType getAnimationType() {
		return mAnimationType;
	}

	public boolean getIsLockRotaion() {
		return mIsLockRotation;
	}

	public void setIsLockRotaion(boolean lock) {
		mIsLockRotation = lock;
		mEditor.putBoolean("lock_rotation", lock);
		mEditor.commit();
	}

	public boolean getIsPortrait() {
		return mIsPortrait;
	}

	public void setIsPortrait(boolean portrait) {
		mIsPortrait = portrait;
		mEditor.putBoolean("portrait", portrait);
		mEditor.commit();
	}

	/**
	 * The saved orientation as a Configuration.ORIENTATION_ value.
	 */
	public int getOrientation() {
		return mIsPortrait ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isFullScreen() {
		return mIsFullScreen;
	}

	public void setFullScreen(boolean full) {
		mIsFullScreen = full;
		mEditor.putBoolean("full_screen", full);
		mEditor.commit();
	}

	/**
	 * Immersive (wap) reading and auto reading last for the running process only.
	 */
	public void setImmersive(boolean immersive) {
		mIsImmersive = immersive;
	}

	public void setAutoReadMode(boolean auto) {
		mIsAutoReadMode = auto;
	}

	public boolean isShowClickGuide() {
		return mShowClickGuide;
	}

	public void setShowClickGuide(boolean show) {
		mShowClickGuide = show;
		mEditor.putBoolean("show_click_guide", show);
		mEditor.commit();
	}

	public int getAutoRefreshSpeed() {
		return mAutoRefreshSpeed;
	}

	public void setAutoRefreshSpeed(int speed) {
		mAutoRefreshSpeed = speed;
		mEditor.putInt("auto_refresh_speed", speed);
		mEditor.commit();
	}

	/**
	 * Levels 0 to 4; each level adds a tenth of the text height between lines.
	 */
	public int getLineSpaceLevel() {
		return mLineSpaceLevel;
	}

	/**
	 * Rejects levels outside 0 to 4, then derives the multiplier as 1 + level × 0.1, e.g. level 3
	 * gives 1.3. The commit inside setSpacingMulti also writes the staged "line_space_level".
	 */
	public void setLineSpaceLevel(int level) {
		if (level > 4 || level < 0)
			return;
		mLineSpaceLevel = level;
		mEditor.putInt("line_space_level", level);
		setSpacingMulti(1f + level * 0.1f);
	}

	/**
	 * Extra pixels between lines taken from the multiplier: with a 48 px font and multiplier 1.2,
	 * 48 × 0.2 is about 9.6, which truncates to 9.
	 */
	public int getLineMargin() {
		return (int) (getReaderFontSize() * (getSpacingMulti() - 1f));
	}

	public int getCustomColor() {
		return mCustomColor;
	}

	/**
	 * The picture chosen as the background of the custom mode, or null when there is none.
	 */
	public Bitmap getCustomBackground() {
		// The file is decoded anew on each call with no caching; decodeFile also returns null when
		// the file exists but cannot be decoded.
		java.io.File file = new java.io.File(ReaderApplication.getAppContext().getFilesDir(), "custom_background");
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public int getTtsRole() {
		return mTtsRole;
	}

	public int getTtsSpeed() {
		return mTtsSpeed;
	}

	/**
	 * These four flags have no cached field and are read from mPref on each call.
	 */
	public boolean isAutoSpeakDisabled() {
		return mPref.getBoolean("auto_speak_disabled", false);
	}

	public boolean isAutoTransPreferred() {
		return mPref.getBoolean("auto_trans_preferred", true);
	}

	public boolean isShowTransStatus() {
		return mPref.getBoolean("show_trans_status", true);
	}

	public boolean isTransMode() {
		return mPref.getBoolean("trans_mode", false);
	}
}
