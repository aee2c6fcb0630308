/*
 * Keeps a text button in step with the system auto-rotate setting and the saved orientation
 * choice. init loads four label strings, draws the button once, then registers an observer on the
 * accelerometer-rotation setting so each change redraws it; release unregisters that observer.
 * With auto-rotate on, a click toggles a saved rotation lock; with it off, it toggles a saved
 * portrait flag. Each click also relabels the button, records a statistics event and asks the
 * activity to update orientation.
 */
package com.zalratec.activity.readview;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.R;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.ResolutionUtil;

public class RotaionExtends {

	private TextView mRotaion;

	private String mRotaionVertical;
	private String mRotaionHorizontal;
	private String mRotaionLock;
	private String mRotaionUnlcok;

	private BaseReadViewActivity mReadActivity;

	// 屏幕自动旋转监听
	private ContentObserver mRotaionObserver = new ContentObserver(
			new Handler()) {
		// Runs on the Handler made with this object, which is bound to the looper of the thread
		// that built it.
		public void onChange(boolean selfChange) {
			initRotain();
		}
	};

	public void init(View autoRotaion, BaseReadViewActivity activity) {
		mRotaion = (TextView) autoRotaion;
		mReadActivity = activity;

		mRotaionVertical = activity.getResources().getString(
				R.string.more_setting_rotaion_vertical);
		mRotaionHorizontal = activity.getResources().getString(
				R.string.more_setting_rotaion_horizontal);
		mRotaionLock = activity.getResources().getString(
				R.string.more_setting_rotaion_lock);
		mRotaionUnlcok = activity.getResources().getString(
				R.string.more_setting_rotaion_unlock);

		// Draw once now, since the observer only fires on later changes.
		initRotain();

		// 屏幕自动旋转
		activity.getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
				false, mRotaionObserver);
	}

	public void release() {
		if (mReadActivity != null && mRotaionObserver != null) {
			mReadActivity.getContentResolver().unregisterContentObserver(
					mRotaionObserver);
		}
	}

	/**
	 * 初始化屏幕旋转设置界面
	 */
	private void initRotain() {
		if (mRotaion != null) {
			if (ResolutionUtil.isAccelerometerRotaion()) {
				// 当前重力旋转启动
				if (ReadSetting.getInstance().getIsLockRotaion()) {
					// 且锁定为竖屏
					mRotaion.setText(mRotaionUnlcok);
				} else {
					// 默认解锁
					mRotaion.setText(mRotaionLock);
				}
				// Each redraw installs a new listener, so the click behaviour always matches the
				// current auto-rotate mode.
				mRotaion.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ReadSetting setting = ReadSetting.getInstance();
						// The label shown after a click follows the new value: locking shows the
						// unlock string and unlocking shows the lock string.
						boolean portIsLock = setting.getIsLockRotaion();
						setting.setIsLockRotaion(!portIsLock);
						if (!portIsLock) {
							mRotaion.setText(mRotaionUnlcok);
							QHStatAgent.onEvent(mReadActivity,
									"yuedu028");
						} else {
							mRotaion.setText(mRotaionLock);
							QHStatAgent.onEvent(mReadActivity,
									"yuedu027");
						}

						if (mReadActivity != null) {
							mReadActivity.updateScreenOrientation();
						}
					}
				});
			} else {
				// 当前重力旋转未启动
				TextView autoRotaion = mRotaion;
				// Portrait shows the horizontal string and landscape the vertical string, the same
				// pairing the click handler sets after it toggles.
				if (ReadSetting.getInstance().getIsPortrait()) {
					// 且锁定为竖屏
					autoRotaion.setText(mRotaionHorizontal);
				} else {
					// 默认横屏
					autoRotaion.setText(mRotaionVertical);
				}
				autoRotaion.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ReadSetting setting = ReadSetting.getInstance();
						boolean portIsLock = setting.getIsPortrait();
						setting.setIsPortrait(!portIsLock);
						if (portIsLock) {
							mRotaion.setText(mRotaionVertical);
							QHStatAgent.onEvent(mReadActivity,
									"yuedu025");
						} else {
							mRotaion.setText(mRotaionHorizontal);
							QHStatAgent.onEvent(mReadActivity,
									"yuedu026");
						}

						if (mReadActivity != null) {
							mReadActivity.updateScreenOrientation();
						}
					}
				});
			}
		}
	}
}
