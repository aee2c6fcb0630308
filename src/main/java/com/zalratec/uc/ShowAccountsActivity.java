package com.zalratec.uc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.ui.a.SelectAccountActivity;
import com.qihoo360.accounts.ui.b.AccountUiHelper;
import com.zalratec.Global;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.StatusBarUtil;
import com.utils.TaskUtils;

import java.lang.reflect.Method;

/**
 * Account picker shown when accounts are already stored. A pick goes through onAccountSelected(act) to
 * LoginHelper, which stores the account, syncs member info and bookshelf, then finishes this
 * activity.
 */
public class ShowAccountsActivity extends SelectAccountActivity {

	private LoginHelper loginHelper;
	private Method accountSelectedMethod;
	/**
	 * This field is never set to true here, so a list pick always reaches onAccountSelected(act). The same value
	 * is sent in getInitialArgs() as "sso_login_type".
	 */
	private boolean ssoLoginType = false;

	private View maskView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loginHelper = new LoginHelper(this, new LoginHelper.LoginListener() {

			@Override
			public void onShowDialog(String title, String message) {
				// The dialog is kept in the inherited field loadingDialog. show() is skipped once the activity
				// is finishing, because showing a dialog on a finishing activity can fail with a
				// window error.
				loadingDialog = AccountUiHelper.showLoadingDialog(ShowAccountsActivity.this, title, message);
				if (!isFinishing()) {
					loadingDialog.show();
				}
			}

			@Override
			public void onFinished() {
				// dismissLoading() runs before finish() here, and again in onDestroy.
				dismissLoading();
				finish();
			}
		});
		try {
			// selection handler of the parent activity, invoked by reflection
			accountSelectedMethod = SelectAccountActivity.class.getDeclaredMethod("selectAccount", QihooAccount.class);
		} catch (NoSuchMethodException e) {
			// no op
		}
		ListView lv = (ListView) findViewById(R.id.select_account_list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While isClickBlocked() is true, clicks are ignored.
				if (isClickBlocked()) {
					return;
				}
				// position indexes straight into adapter.accounts, so the list rows must stay in the same order
				// as that collection.
				com.qihoo360.accounts.QihooAccount act = adapter.accounts.get(position);
				if (accountSelectedMethod != null) {
					try {
						accountSelectedMethod.invoke(ShowAccountsActivity.this, act);
					} catch (Exception e) {
						// no op
					}
				}
				if (!ssoLoginType) {
					// 处理普通登录
					onAccountSelected(act);
				}
			}
		});
		
		// The status bar is tinted only on API 14 and up. Any failure leaves the default color.
		if (Global.getApiLevel() >= 14) {
			try {
			TypedValue typedValue = new TypedValue();    
		    getTheme().resolveAttribute(R.attr.main_color, typedValue, true);  
		    StatusBarUtil.setStatusBarColor(this, typedValue.resourceId); 	
			} catch (Exception e) {
				
			}
		}
		
		bindButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// This is checked on every resume, so a night mode change made while paused still applies.
		// readArguments dims the mask and loadAccounts clears it.
		if (ReadSetting.getInstance().isNightTheme()) {
			readArguments();
		} else {
			loadAccounts();
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissLoading();
		
		try {
			// This removes the mask created in bindButtons. Errors are ignored because the
			// activity is already going away.
			TaskUtils.removeMaskView(this, maskView);
		} catch (Exception e) {
			
		}
	}

	@Override
	protected void onAccountSelected(QihooAccount act) {
		super.onAccountSelected(act);
		loginHelper.onAccountLogin(act);
	}

	@Override
	protected Bundle getInitialArgs() {
		Bundle args = new Bundle();
		args.putString("client_auth_from", "YOUR_CLIENT_AUTH_FROM");
		args.putString("client_auth_sign_key", "YOUR_SIGN_KEY");
		args.putString("client_auth_crypt_key", "YOUR_CRYPT_KEY");
		args.putBoolean("sso_login_type", ssoLoginType);
		return args;
	}

	@Override
	public final void onRegister() {
		startUCActivity(UCConstants.typeRegister);
		finish();
	}

	@Override
	public final void onLoginOther() {
		startUCActivity(UCConstants.typeLogin);
		finish();
	}

	private void startUCActivity(int login) {
		Intent intent = new Intent(this, UCActivity.class);
		intent.putExtra(UCConstants.initUserKey, "");
		if (login==UCConstants.typeLogin) {
			intent.putExtra(UCConstants.userOpKey, UCConstants.typeLogin);
		} else {
			intent.putExtra(UCConstants.userOpKey, UCConstants.typeRegister);
		}
		startActivity(intent);
	}

	private void bindButtons() {
		maskView = TaskUtils.createMaskView((Context) this);
	}
	
	public void readArguments() {
		if (maskView != null) {
			maskView.setBackgroundResource(R.color.night_mask);
		}
	}
	
	public void loadAccounts() {
		if (maskView != null) {
			maskView.setBackgroundResource(R.color.transparent);
		}
	}
}
