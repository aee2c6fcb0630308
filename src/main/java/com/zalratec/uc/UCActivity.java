/*
 * Sign-in and registration screen built on SocializeAddAccountActivity. Its success callbacks hand
 * the account to LoginHelper, whose listener shows the inherited loading UI and, at the end,
 * releases layouts and finishes the activity. getDefaultArguments picks login or register from the
 * user_op extra. A mask view created in onCreate is tinted for night theme on every resume and
 * removed on destroy.
 */
package com.zalratec.uc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.socialize.a.SocializeAddAccountActivity;
import com.zalratec.Global;
import com.zalratec.control.UserManager;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.StatusBarUtil;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;

public class UCActivity extends SocializeAddAccountActivity {

	private LoginHelper loginHelper;

	private View maskView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loginHelper = new LoginHelper(this, new LoginHelper.LoginListener() {

			@Override
			public void onShowDialog(String title, String message) {
				showLoading(title, message);
			}

			@Override
			public void onFinished() {
				// releaseLayouts() runs before finish() once LoginHelper's flow ends.
				releaseLayouts();
				finish();
			}
		});

		// The status bar is tinted with the theme's main_color only from API 19 up; any failure
		// leaves the default color.
		if (Global.getApiLevel() >= 19) {
			try {
				TypedValue typedValue = new TypedValue();
				getTheme().resolveAttribute(R.attr.main_color, typedValue,
						true);
				StatusBarUtil.setStatusBarColor(this, typedValue.resourceId);
			} catch (Exception e) {

			}
		}

		initMaskView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so a theme change made elsewhere shows on return.
		if (ReadSetting.getInstance().isNightTheme()) {
			showNightMask();
		} else {
			hideNightMask();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// Any exception from removing the mask is ignored, so destroy still completes.
			TaskUtils.removeMaskView(this, maskView);
		} catch (Exception e) {

		}
	}

	@Override
	public void onResultSuccess(com.qihoo360.accounts.service.request.model.AccountInfo accountInfo) {
		// Both success handlers pass the account from accountInfo.getAccount() to LoginHelper. LoginHelper finishes
		// this activity when its flow ends.
		loginHelper.onAccountLogin(accountInfo.getAccount());
		LogUtils.Logger.info("uc", "login succuss");
	}

	@Override
	public void onResponseSuccess(com.qihoo360.accounts.service.request.model.AccountInfo accountInfo) {
		loginHelper.onAccountLogin(accountInfo.getAccount());
	}

	@Override
	protected Bundle getDefaultArguments() {
		Intent intent = getIntent();
		// A missing user_op extra means login; ShowAccountsActivity always sets it explicitly.
		int type = intent.getIntExtra(UCConstants.userOpKey, UCConstants.typeLogin);
		// The stored user id pre-fills the form as init_user.
		String initUser = UserManager.getInstance().getPersonalInfo()
				.getUserId();
		return UCConstants.buildLoginBundle(type, initUser);
	}

	@Override
	protected void releaseLayouts() {
		super.releaseLayouts();
	}

	@Override
	protected void showLoading(String title, String message) {
		super.showLoading(title, message);
	}

	private void initMaskView() {
		maskView = TaskUtils.createMaskView((Context) this);
	}

	public void showNightMask() {
		if (maskView != null) {
			maskView.setBackgroundResource(R.color.night_mask);
		}
	}

	public void hideNightMask() {
		if (maskView != null) {
			maskView.setBackgroundResource(R.color.transparent);
		}
	}
}
