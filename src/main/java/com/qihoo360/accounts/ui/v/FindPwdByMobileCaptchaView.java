/*
 * Second page of password recovery by phone: shows the phone, lets the user resend the SMS code,
 * and submits the code with a new password to UserIntf.findAccountPwd. setArguments must run after
 * onFinishInflate because it writes to views found there; it reads the keys that createArguments
 * writes, then starts the SMS observer and the resend countdown. The verify token vt starts from
 * the arguments and is replaced by each resend reply. The committing and sending flags block
 * repeat requests until the matching callback clears them. A successful commit opens the login
 * page with auto-login arguments built from the phone and the new password.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.ResourceIds;
import com.qihoo360.accounts.common.util.PwdEncryptor;
import com.qihoo360.accounts.service.request.ApiRequest;
import com.qihoo360.accounts.service.request.SmsCodeRequest;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.config.error.RequestError;
import com.qihoo360.accounts.service.request.listener.ApiCallback;
import com.qihoo360.accounts.service.request.listener.SmsCodeListener;
import com.qihoo360.accounts.service.request.params.response.ApiResponse;
import com.qihoo360.accounts.ui.b.AccountUiHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 找回密码第二步：输入手机收到的短信验证码和新密码，提交后用新密码登录。
 */
public class FindPwdByMobileCaptchaView extends BaseUsercenterLayout implements View.OnClickListener {
    /**
     * Set in onFinishInflate; the callbacks, toasts and dialogs all use it.
     */
    private Context context;
    private TextView phoneText;
    private EditText smsCodeInput;
    private EditText passwordInput;
    private Button sendButton;
    /**
     * Set in commit and cleared in both branches of commitCallback.
     */
    private boolean committing = false;
    /**
     * Cleared in every resendListener method, so any reply lets the send button work again.
     */
    private boolean sending = false;
    private TimeoutDialog commitDialog;
    /**
     * Created on the first resend and reused after that, always reporting to resendListener.
     */
    private SmsCodeRequest smsRequest;
    private String countryCode;
    private String phone;
    /**
     * Verify token sent back by each resend. It starts from the previous page and is replaced by
     * each successful reply.
     */
    private String vt;

    /**
     * The keys must match those read in setArguments.
     */
    public static Bundle createArguments(String countryCode, String phone, String showPhone, String vt) {
        // The keys must match those read in setArguments; a missing key reads back as null.
        Bundle bundle = new Bundle();
        bundle.putString("_quc_subpage_findpwd_country_code", countryCode);
        bundle.putString("_quc_subpage_findpwd_phone", phone);
        bundle.putString("_quc_subpage_findpwd_show_phone", showPhone);
        bundle.putString("_quc_subpage_findpwd_vt", vt);
        return bundle;
    }

    /**
     * Passed to the ApiRequest made in commit with the main looper, so it runs on the UI thread.
     */
    private final ApiCallback commitCallback = new ApiCallback() {

        @Override
        public void onSuccess(ApiResponse response) {
            committing = false;
            AccountUiHelper.dismissDialogSafely(context, commitDialog);
            // 用新密码登录
            Bundle arguments = LoginView.createAutoLoginArguments(phone, passwordInput.getText().toString());
            // supportOverseaType picks which login page opens.
            navigate(supportOverseaType ? "overse_login_view" : "login_view", arguments, true);
        }

        @Override
        public void onError(int errorType, int errorCode, String errorMessage, ApiResponse response) {
            committing = false;
            AccountUiHelper.dismissDialogSafely(context, commitDialog);
            AccountUiHelper.showErrorToast(context, 3, errorType, errorCode, errorMessage);
        }
    };

    private final SmsCodeListener resendListener = new SmsCodeListener() {

        @Override
        public void onSmsSent(RequestError result, boolean firstTime) {
            sending = false;
            // Keeps the newest token, so the next resend sends it.
            vt = result.vt;
            // Restarts the countdown on the send button after each successful send.
            AccountUiHelper.startSmsCountdown(context, sendButton);
        }

        @Override
        public void onSmsNeedCaptcha() {
            // This page shows no captcha, so a captcha demand only re-enables sending.
            sending = false;
        }

        @Override
        public void onSmsWrongCaptcha() {
            sending = false;
        }

        @Override
        public void onSmsError(int errorType, int errorCode, String errorMessage) {
            sending = false;
            // Other send errors are shown as a toast.
            AccountUiHelper.showErrorToast(context, 4, errorType, errorCode, errorMessage);
        }
    };

    public FindPwdByMobileCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Stored before any click can use it.
        context = getContext();
        setTitle(ResourceIds.ResString.qihoo_accounts_webview_findpwd);

        phoneText = (TextView) findViewById(R.id.findpwd_by_mobile_captcha_phone);
        smsCodeInput = (EditText) findViewById(R.id.findpwd_by_mobile_sms_code);
        passwordInput = (EditText) findViewById(R.id.findpwd_by_mobile_new_password);
        sendButton = (Button) findViewById(R.id.findpwd_by_mobile_send_click);
        // Both buttons share onClick, which tells them apart by view id.
        sendButton.setOnClickListener(this);
        findViewById(R.id.findpwd_by_mobile_commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Commit has its own guard inside commit; a resend tap is ignored while sending is true.
        if (v.getId() == R.id.findpwd_by_mobile_commit) {
            commit();
        } else if (v.getId() == R.id.findpwd_by_mobile_send_click && !sending) {
            // 重新发送验证码
            sending = true;
            if (smsRequest == null) {
                smsRequest = new SmsCodeRequest(context, AccountConfig.getDefault(), resendListener);
            }
            // The account is countryCode followed by phone; for example "+86" and "12345" give
            // "+8612345".
            smsRequest.resendCode(countryCode + phone, vt);
        }
    }

    /**
     * The code must not be empty and the new password must pass the same checks as at register.
     */
    private void commit() {
        // The keyboard is hidden even when the checks below fail.
        AccountUiHelper.hideKeyboard(context, passwordInput);
        String smsCode = smsCodeInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Checking committing first ignores taps while a commit is pending. The || chain stops at
        // the first failure, so the password is not checked when the code is empty.
        if (committing || !AccountUiHelper.checkSmsCodeNotEmpty(context, smsCode)
                || !AccountUiHelper.isValidPassword(context, password)) {
            return;
        }
        committing = true;
        // Kept so that commitCallback or onRemove can dismiss it.
        commitDialog = AccountUiHelper.showDoingDialog(context, 3);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", countryCode + phone));
        // The code is trimmed before sending; the password is sent encrypted as typed.
        params.add(new BasicNameValuePair("smscode", smsCode.trim()));
        params.add(new BasicNameValuePair("password", PwdEncryptor.encrypt(password)));
        // A new request is made for each commit, and its callbacks run on the main looper.
        new ApiRequest(context, AccountConfig.getDefault(), context.getMainLooper(), commitCallback)
                .request("UserIntf.findAccountPwd", params, null, null);
    }

    /**
     * A code has just been sent by the previous page, so the countdown starts at once.
     */
    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        // Reads the keys written by createArguments.
        countryCode = arguments.getString("_quc_subpage_findpwd_country_code");
        phone = arguments.getString("_quc_subpage_findpwd_phone");
        vt = arguments.getString("_quc_subpage_findpwd_vt");
        String showPhone = arguments.getString("_quc_subpage_findpwd_show_phone");
        // Falls back to the raw phone when the display form is null or empty.
        phoneText.setText(TextUtils.isEmpty(showPhone) ? phone : showPhone);
        // Fills smsCodeInput from incoming messages.
        AccountUiHelper.registerSmsObserver(context, smsCodeInput);
        // The previous page has just sent a code, so the countdown starts at once.
        AccountUiHelper.startSmsCountdown(context, sendButton);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        // Dismisses the commit dialog when the page is removed, so it does not stay on screen
        // after the page is gone.
        AccountUiHelper.dismissDialog(commitDialog);
    }
}
