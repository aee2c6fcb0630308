/*
 * Keeps one rotation label in step with the system auto-rotate setting and the app's reading
 * settings. bind caches four label strings, draws the current state and registers an observer on
 * the accelerometer-rotation system setting. Each change re-runs refreshState, which picks the
 * label and replaces the click handler. With auto-rotate on, a click toggles the rotation lock;
 * with it off, a click toggles portrait and landscape. After each click the activity applies the
 * orientation. unbind unregisters the observer.
 */
package com.zalratec.activity.readview;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.BaseActivity;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.ScreenUtils;

public class RotationSettingHelper {
	private TextView titleView;
	private BaseActivity activity;
	private String verticalText;
	private String horizontalText;
	private String lockText;
	private String unlockText;

	public void bind(View view, BaseActivity activity) {
		this.titleView = (TextView) view;
		this.activity = activity;
		this.verticalText = activity.getResources().getString(
				R.string.more_setting_rotation_vertical);
		this.horizontalText = activity.getResources().getString(
				R.string.more_setting_rotation_horizontal);
		this.lockText = activity.getResources().getString(
				R.string.more_setting_rotation_lock);
		this.unlockText = activity.getResources().getString(
				R.string.more_setting_rotation_unlock);
		// The label is drawn before the observer is registered, so it is correct before any system
		// change arrives.
		refreshState();
		activity.getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false,
				observer);
	}

	public void unbind() {
		if (activity != null && observer != null)
			activity.getContentResolver().unregisterContentObserver(observer);
	}

	/**
	 * Replaces the click listener on every call, so only the handler for the current auto-rotate
	 * mode is attached.
	 */
	private void refreshState() {
		if (titleView == null) {
			return;
		}
		if (ScreenUtils.isAutoRotateOn()) {
			// allow screen auto rotate
			if (ReadSetting.getInstance().getIsLockRotaion()) {
				// is locked
				titleView.setText(unlockText);
			} else {
				// rotation lock
				titleView.setText(lockText);
			}

			titleView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ReadSetting settings = ReadSetting.getInstance();
					boolean state = settings.getIsLockRotaion();
					settings.setIsLockRotaion(!state);
					// state holds the value from before the toggle. false means rotation has just
					// been locked, so the label now offers unlocking.
					if (!state) {
						titleView.setText(unlockText);
						com.qihoo.sdk.report.QHStatAgent.onEvent(activity, "yuedu028");
					} else {
						titleView.setText(lockText);
						com.qihoo.sdk.report.QHStatAgent.onEvent(activity, "yuedu027");
					}
					if (activity != null) {
						activity.updateScreenOrientation();
					}
				}
			});
		} else {
			// not allow screen auto rotate
			if (!ReadSetting.getInstance().getIsPortrait()) {
				// is horizontal
				titleView.setText(horizontalText);
			} else {
				// is vertical
				titleView.setText(verticalText);
			}

			titleView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ReadSetting settings = ReadSetting.getInstance();
					// state holds the new portrait value, so true means portrait was just chosen.
					boolean state = !settings.getIsPortrait();
					settings.setIsPortrait(state);
					if (state) {
						titleView.setText(verticalText);
						com.qihoo.sdk.report.QHStatAgent.onEvent(activity, "yuedu025");
					} else {
						titleView.setText(horizontalText);
						com.qihoo.sdk.report.QHStatAgent.onEvent(activity, "yuedu026");
					}
					if (activity != null) {
						activity.updateScreenOrientation();
					}
				}
			});
		}
	}

	/**
	 * new Handler() uses the looper of the thread that constructs this helper, so onChange is
	 * delivered on that thread.
	 */
	private ContentObserver observer = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			refreshState();
		}
	};
}
