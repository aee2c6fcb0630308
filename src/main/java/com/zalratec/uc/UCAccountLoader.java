/*
 * Starts sign-in in one of two ways. Where TaskUtils reports SSO support, it goes through d.a(),
 * and the c_2 callback's a() builds an account from locally stored values and runs it through
 * LoginHelper behind a LoadingDialog. Otherwise it opens the account picker or the sign-in screen.
 * getLocalAccount also marks PersonalInfo as logged out when d.a().c(c) is false.
 */
package com.zalratec.uc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.morgoo.droidservices.c_2;
import com.morgoo.droidservices.d;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.sso.cli.QihooSsoAPI;
import com.zalratec.ReaderApplication;
import com.zalratec.control.UserManager;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.modal.PersonalInfo;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;

public class UCAccountLoader {

	public interface LoginCallback {
		
		public void onComplete();
	}
	
	public static QihooAccount getLocalAccount() {
		
		QihooAccount localAccount = null;
		LogUtils.Logger.error("test", "initUCInfo");
		
		Context c = ReaderApplication.getAppContext();
		PersonalInfo personInfo = UserManager.getInstance().getPersonalInfo();				
		
		// When this check is false the result stays null, so callers get no account.
		if(!d.a().c(c)){
			LogUtils.Logger.error("test", "not login");					
			personInfo.setLogin(false);
		} else {
			String qid = d.a().b(c);
			String qt = d.a().a(c);
			String userId = qid;
			String headUrl = "";
			String token = "";
			// qt carries two values separated by ';'
			if (!TextUtils.isEmpty(qt)) {
				int indexOf = qt.indexOf(";");
				if (indexOf > 0) {
					// Example: for qt "ab123;cdXYZe", indexOf is 5, so token is "123" and headUrl
					// is "XYZ"; with no ';' or one at index 0, both stay empty.
					token = qt.substring(2, indexOf);
					headUrl = qt.substring(indexOf+3, qt.length()-1);
				}
			}
			
			String phone = "";
			localAccount = new QihooAccount(phone, userId, token, headUrl, false, null);
		}
		
		return localAccount;
	}
	
	public static boolean startLogin(final Context context, final LoginCallback callback) {
		if (TaskUtils.isSupportSso()) {
			d.a().a(context, new c_2() {

				@Override
				public void b() {

				}

				@Override
				public void a() {
					QihooAccount account = getLocalAccount();
					// A null account ends here, with no dialog and no onComplete call.
					if (account != null) {
						final LoadingDialog dialog = new LoadingDialog(context);
						dialog.setCancelable(false);
						LoginHelper loginHelper = new LoginHelper(context, new LoginHelper.LoginListener() {

							@Override
							public void onShowDialog(String title, String message) {
								dialog.setMessage(message);
								dialog.show();
							}

							@Override
							public void onFinished() {
								// onComplete fires once LoginHelper's flow ends, whether the
								// member info or bookshelf step succeeded or not.
								dialog.hide();
								if (callback != null) {
									callback.onComplete();
								}
							}
						});
						
						loginHelper.onAccountLogin(account);
					}
				}});
		} else {
			QihooSsoAPI accountManager = QihooSsoAPI.getInstance(context);
			QihooAccount[] accounts = accountManager.getAccounts();
			
			Intent intent = null;
			// Stored accounts go to the picker as the "accounts" extra; a null or empty array
			// opens UCActivity instead.
			if(accounts != null && accounts.length != 0){
				intent = new Intent(context,
		        		ShowAccountsActivity.class);
		        intent.putExtra("accounts", accounts);
			}else{
				intent = new Intent(context,
						UCActivity.class);
			}
			
			if (context instanceof Activity) {
				TaskUtils.startActivitySafely((Activity) context, intent);
			} else {
				// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
		
		// Always true, in both branches.
		return true;
	}
}
