/*
 * Runs the steps that follow choosing or signing in to an account. The account is attached to the
 * SSO API and copied into PersonalInfo, then member info is refreshed, then the bookshelf is
 * reloaded. MessageHandler chains these steps with the what codes 1003 and 1004. Each end of the
 * shown callbacks, success or failure, calls the listener's onFinished, and onShowDialog is called
 * only before the bookshelf load.
 */
package com.zalratec.uc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.sso.cli.QihooSsoAPI;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.MessageThread;
import com.zalratec.control.UserManager;
import com.zalratec.modal.Bookshelf;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.util.StringUtils;

public class LoginHelper {

	private static final String TAG = LoginHelper.class.getSimpleName();

	private Context context;
	private LoginListener listener;

	/**
	 * Created without a Looper, so it binds to the looper of the thread that constructs the
	 * LoginHelper, and that thread must have one.
	 */
	private Handler handler = new MessageHandler();

	public LoginHelper(Context context, LoginListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void onAccountLogin(QihooAccount act) {
		final QihooSsoAPI acm = QihooSsoAPI.getInstance(context, "YOUR_CLIENT_AUTH_FROM", "YOUR_SIGN_KEY",
				"YOUR_CRYPT_KEY");
		acm.attachAccount(act);

		PersonalInfo personalInfo = UserManager.getInstance().getPersonalInfo();
		StringUtils.checkNotEmpty((CharSequence) personalInfo.getId());
		personalInfo.update(act);

		// account stored, go on with fetching the member info
		handler.sendEmptyMessage(1003);
	}

	private void syncUserData(Message msg) {

		UserManager.getInstance().refreshMemberInfo(new UserManager.MemberCallback() {

			@Override
			public void onSuccess() {
				MessageThread.getInstance().sendEvent(MessageThread.Event.TASK_FINISH, 0);
				// Only a successful refresh goes on to the bookshelf; every failure below ends the
				// flow after a toast.
				handler.sendEmptyMessage(1004);
			}

			@Override
			public void onFailure(UserManager.ResultCode code) {
				// OUTOFDATE and SERVER_ERR get their own messages; any other code is shown as a
				// network error.
				if (code == UserManager.ResultCode.OUTOFDATE) {
					Toast.makeText(context, R.string.err_outofdate, Toast.LENGTH_SHORT).show();
				} else if (code == UserManager.ResultCode.SERVER_ERR) {
					Toast.makeText(context, R.string.err_server_busy, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.err_net, Toast.LENGTH_SHORT).show();
				}
				notifyFinished();
			}
		});
	}

	private void updateBookshelf(Message msg) {
		String msgText = getStringOrEmpty(R.string.update_bookshelf);
		notifyShowDialog("", msgText);

		// The load ends the flow the same way whether it errors, comes back empty or loads, with
		// an extra toast on error.
		BookshelfController.getInstance().loadBookshelf(new BookshelfController.BookshelfCallback() {

			@Override
			public void onError(String message) {
				Toast.makeText(context, R.string.err_update_bookshelf_fail, Toast.LENGTH_SHORT).show();
				notifyFinished();
			}

			@Override
			public void onEmpty() {
				notifyFinished();
			}

			@Override
			public void onLoaded(Bookshelf bookshelf) {
				notifyFinished();
			}

		}, 2, false);
	}

	private String getStringOrEmpty(int key) {
		// Lets the dialog text fall back to "" when no context was given.
		return context == null ? "" : context.getString(key);
	}

	private void notifyFinished() {
		if (listener != null) {
			listener.onFinished();
		}
	}

	private boolean isActivityFinishing() {
		// A non-Activity context never counts as finishing, so the chain always runs for it.
		if (context == null || !(context instanceof Activity)) {
			return false;
		}
		return ((Activity) context).isFinishing();
	}

	private void notifyShowDialog(String title, String message) {
		if (listener != null) {
			listener.onShowDialog(title, message);
		}
	}

	public interface LoginListener {

		void onShowDialog(String title, String message);

		void onFinished();
	}

	class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Once an Activity context is finishing, queued steps are dropped and onFinished is
			// not called.
			if (isActivityFinishing()) {
				return;
			}

			switch (msg.what) {
			case 1003:
				syncUserData(msg);
				break;

			case 1004:
				updateBookshelf(msg);
				break;
			}
		}
	}
}
