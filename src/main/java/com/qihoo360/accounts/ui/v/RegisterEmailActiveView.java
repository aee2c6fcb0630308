/*
 * Shows the email activation step: it displays the stored account token as the address, passes the
 * account name to AccountUiHelper.openUrl on submit, then opens a dialog whose buttons come back
 * to onClick. The dialog's OK button logs in with the stored token and qid and then clears both,
 * while its cancel button re-sends activation through EmailActiveRequest. A requesting flag,
 * cleared by either callback or by the progress-dialog timeout, stops duplicate activation
 * requests. A successful re-send runs sendActiveEmail again, which reopens the dialog.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qihoo360.accounts.ResourceIds;
import com.qihoo360.accounts.service.request.EmailActiveRequest;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.listener.EmailActiveListener;
import com.qihoo360.accounts.ui.b.AccountUiHelper;

public class RegisterEmailActiveView extends BaseUsercenterLayout implements View.OnClickListener {

    /**
     * Static, so a value set through setLoginNeedEmailActive applies to every instance.
     */
    private static boolean loginNeedEmailActive = false;

    private Context context;

    private Button submitButton;

    private boolean requesting;

    private TimeoutDialog progressDialog;

    private Dialog errorDialog;

    private String emailAddr;

    public RegisterEmailActiveView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public final void setLoginNeedEmailActive(boolean loginNeedEmailActive) {
        RegisterEmailActiveView.loginNeedEmailActive = loginNeedEmailActive;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setTitle(ResourceIds.ResString.qihoo_accounts_dialog_error_active_title);
        initViews();

        // 显示提交的账户
        TextView emailView = (TextView) findViewById(ResourceIds.ResId.register_email_addr);
        // The address shown is the stored account token, read once when the layout inflates.
        emailView.setText(AccountUiHelper.getAccountToken(context));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.ResId.register_email_submit) {
            sendActiveEmail();
        } else if (id == ResourceIds.ResId.add_accounts_dialog_error_title_icon) {
            dismissErrorDialog();
        } else if (id == ResourceIds.ResId.add_accounts_dialog_error_cancel_btn) {
            // Cancel re-sends activation; on success, activeCallback calls sendActiveEmail, which
            // shows this dialog again.
            dismissErrorDialog();

            // 直接再次发送
            requestActive();
        } else if (id == ResourceIds.ResId.add_accounts_dialog_error_ok_btn) {
            dismissErrorDialog();

            // 已经激活，直接登录
            navigate("login_view", LoginView.createAutoLoginArguments(
                            AccountUiHelper.getAccountToken(context),
                            AccountUiHelper.getAccountQid(context)),
                    true);
            // Token and qid are cleared only after being read into the login arguments above.
            AccountUiHelper.setAccountToken(context, "");
            AccountUiHelper.setAccountQid(context, "");
        }
    }

    private void initViews() {
        context = this.getContext();

        // 按钮
        submitButton = (Button) findViewById(ResourceIds.ResId.register_email_submit);
        submitButton.setOnClickListener(this);
    }

    private void sendActiveEmail() {
        emailAddr = AccountUiHelper.getAccountName(context);
        // 打开对应的邮箱链接
        AccountUiHelper.openUrl(context, emailAddr);
        // This view is the dialog's click listener, so its title icon, cancel and OK buttons come
        // back to onClick.
        errorDialog = AccountUiHelper.showErrorDialog(context, this,
                6, 10002, 20108,
                "");
    }

    private final TimeoutDialog.TimeoutListener dismissListener = new TimeoutDialog.TimeoutListener() {
        @Override
        public void onTimeout(Dialog dialog) {
            dialog.dismiss();
            // Clears the busy flag when no callback came before the timeout, so cancel can send
            // again.
            requesting = false;
        }
    };

    private final EmailActiveListener activeCallback = new EmailActiveListener() {
        @Override
        public void onActiveSuccess() {
            requesting = false;
            hideProgress();

            sendActiveEmail();
        }

        @Override
        public void onActiveError(int errorLevel, int errorCode, String errorInfo) {
            requesting = false;
            hideProgress();

            AccountUiHelper.showErrorToast(context, 5, errorLevel, errorCode, errorInfo);
        }
    };

    /**
     * 再次请求邮箱激活
     */
    private final void requestActive() {
        if (requesting) {
            return;
        }

        requesting = true;
        // 请求
        progressDialog = AccountUiHelper.showDoingDialog(context, 5);
        progressDialog.setOnTimeoutListener(dismissListener);
        EmailActiveRequest r = new EmailActiveRequest(context.getApplicationContext(),
                AccountConfig.getDefault(), context.getMainLooper(), this.activeCallback);
        // The request uses the stored account token, the same value shown as the address.
        r.request(AccountUiHelper.getAccountToken(context), "");
    }

    private final void dismissErrorDialog() {
        AccountUiHelper.dismissDialogSafely(context, errorDialog);
    }

    private final void hideProgress() {
        AccountUiHelper.dismissDialogSafely(context, progressDialog);
    }
}
