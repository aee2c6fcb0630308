/*
 * Runs the step of phone registration that sends an SMS code and then registers with the code the
 * user types. setArguments supplies the country code, phone number, password and verify type, and
 * hands the combined number and password to a RegisterSmsRequest. The send and commit flows share
 * that one request object, and each sets its own listener just before issuing a call, so results
 * reach sendCallback or commitCallback. Pending flags and timeout dialogs block repeat taps until
 * a callback or timeout clears them. setArguments relies on onFinishInflate having run, and
 * onRemove dismisses both dialogs and cancels the request.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.common.util.PwdEncryptor;
import com.qihoo360.accounts.service.request.RegisterSmsRequest;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.config.error.RequestError;
import com.qihoo360.accounts.service.request.listener.RequestListener;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.ui.b.AccountUiHelper;

/**
 * 根据用户输入的手机号、密码进行注册，验证码下发到指定手机，然后使用带验证码的手机号注册。
 */
public class RegisterDownSmsCaptchaView extends BaseUsercenterLayout implements
        View.OnClickListener {

    /**
     * Set in initViews from getContext(), so it is null until onFinishInflate has run;
     * setArguments and every helper call depend on it.
     */
    private Context context;

    /**
     * One request object serves both sending and committing. Whichever path creates it first
     * passes its own callback, and later calls swap the listener with setListener.
     */
    RegisterSmsRequest requestManager;
    private EditText captchaInput;
    private Button deleteButton;
    private Button sendButton;
    /**
     * 发送请求dialog
     */
    private TimeoutDialog commitDialog;
    /**
     * 下发请求dialog
     */
    private TimeoutDialog sendDialog;
    /**
     * 是否正在请求中
     */
    private boolean commitPending;
    /**
     * 是否正在请求中
     */
    private boolean sendPending;

    // 用于下发的信息
    private String verifyType;
    private String countryCode;
    private String phoneNumber;
    private String phonePwd;

    /**
     * 发送请求dialog的监听
     */
    private final TimeoutDialog.TimeoutListener commitDismissListener = new TimeoutDialog.TimeoutListener() {
        // Only clears the flag so the user can commit again. Unlike the send listener, it does not
        // dismiss the dialog itself.
        @Override
        public void onTimeout(Dialog timeoutDialog) {
            commitPending = false;
        }
    };

    /**
     * 下发请求dialog的监听
     */
    private final TimeoutDialog.TimeoutListener sendDismissListener = new TimeoutDialog.TimeoutListener() {
        // Dismisses the dialog and clears the flag, so a send that never gets a reply can be
        // retried after the timeout.
        @Override
        public void onTimeout(Dialog timeoutDialog) {
            timeoutDialog.dismiss();
            sendPending = false;
        }
    };

    public RegisterDownSmsCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Views exist only after inflation, so lookups and listeners are wired here rather than in the
     * constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
        setupTextWatcher();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.register_down_sms_captcha_delete) {
            captchaInput.setText(null);
            AccountUiHelper.requestFocusView(captchaInput);
            AccountUiHelper.showKeyboard(context, captchaInput);
        } else if (id == R.id.register_down_sms_captcha_commit) {
            commit();
        } else if (id == R.id.register_down_sms_captcha_send_click) {
            sendCaptcha();
        }
    }

    private void initViews() {
        context = getContext();

        captchaInput = (EditText) findViewById(R.id.register_down_sms_captcha_text);
        captchaInput.setOnKeyListener(keyListener);

        deleteButton = (Button) findViewById(R.id.register_down_sms_captcha_delete);
        sendButton = (Button) findViewById(R.id.register_down_sms_captcha_send_click);

        deleteButton.setOnClickListener(this);
        findViewById(R.id.register_down_sms_captcha_commit).setOnClickListener(this);
        findViewById(R.id.register_down_sms_captcha_send_click).setOnClickListener(this);

        ((RelativeLayout) findViewById(R.id.qihoo_accounts_reg_down_sms_captcha_layout)).setOnTouchListener(new OnTouchListener() {
            // Tapping anywhere on the layout moves focus to the code field and opens the keyboard.
            // Returning false leaves the touch unconsumed, so normal handling continues.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.requestFocusView(captchaInput);
                AccountUiHelper.showKeyboard(context, captchaInput);
                return false;
            }
        });

    }

    private void setupTextWatcher() {
        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Reads the field's current text rather than s, and shows the delete button only while
            // at least one character is present.
            @Override
            public void afterTextChanged(Editable s) {
                if (captchaInput.getText().toString().length() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        });

    }

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            // Enter is consumed on ACTION_DOWN and acts only on ACTION_UP. One key press therefore
            // triggers commit once, not twice.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                // 隐藏键盘
                AccountUiHelper.hideKeyboard(context, captchaInput);
                // 将光标移到末尾
                captchaInput.setSelection(captchaInput.getText().toString().length());
                // 提交注册验证
                commit();
                result = true;
            }
            return result;
        }
    };

    /**
     * The keyboard is hidden even when a commit is already pending. A blank code stops here,
     * before the flag is set, so no dialog appears.
     */
    private void commit() {
        AccountUiHelper.hideKeyboard(context, captchaInput);
        // 请求未结束时不重复提交
        if (!commitPending) {
            String captcha = captchaInput.getText().toString();
            if (AccountUiHelper.checkSmsCodeNotEmpty(context, captcha)) {
                commitPending = true;
                // The dialog's timeout listener frees commitPending if no callback arrives. The
                // same value 3 is passed to showErrorToast when a commit fails.
                commitDialog = AccountUiHelper.showDoingDialog(context, 3);
                commitDialog.setOnTimeoutListener(commitDismissListener);
                // 处理输入的信息
                if (requestManager == null) {
                    requestManager = new RegisterSmsRequest(context, AccountConfig.getDefault(),
                            commitCallback);
                }
                // The listener is set even when the object already exists, because a previous send
                // may have left sendCallback attached.
                if (requestManager != null) {
                    requestManager.setListener(commitCallback);
                    requestManager.registerWithCaptcha(captcha);
                }
            }
        }
    }

    /**
     * 下发验证码
     */
    private void sendCaptcha() {
        // Setting sendPending and showing the dialog happen before the phone and password check,
        // which gates only the request itself.
        AccountUiHelper.hideKeyboard(context, captchaInput);
        // 请求未结束时不重复下发
        if (!sendPending) {
            sendPending = true;
            sendDialog = AccountUiHelper.showDoingDialog(context, 4);
            sendDialog.setOnTimeoutListener(sendDismissListener);
            if (requestManager == null) {
                requestManager = new RegisterSmsRequest(context, AccountConfig.getDefault(),
                        sendCallback);
            }
            // 手机号、密码非空时才下发
            if (requestManager != null) {
                // The server gets the country code joined to the number. For example, "+86" and
                // "123" become "+86123". The password goes out in the form returned by
                // PwdEncryptor.encrypt, not as typed.
                if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(phonePwd)) {
                    requestManager.setListener(sendCallback);
                    requestManager.sendSmsCaptcha(countryCode + phoneNumber,
                            PwdEncryptor.encrypt(phonePwd), verifyType);
                }
            }
        }
    }

    /**
     * 提交验证码注册回调接口
     */
    private final RequestListener commitCallback = new RequestListener() {
        @Override
        public void onSuccess(AccountInfo accountInfo) {
            // The phone number without the country code is written into the account before it is
            // passed upward.
            commitPending = false;
            accountInfo.account = phoneNumber;
            handleCommitSuccess(accountInfo);
        }

        @Override
        public void onError(int qid, int status, String errorMsg) {
            commitPending = false;
            dismissProgressDialog();
            reportCommitError(qid, status, errorMsg);
        }

        @Override
        public void onCaptchaInvalid(int qid, int status, String errorMsg) {
            commitPending = false;
            dismissProgressDialog();
        }

        @Override
        public void onNeedCaptcha() {
            commitPending = false;
            dismissProgressDialog();
        }

        @Override
        public void onAborted() {
            commitPending = false;
            dismissProgressDialog();
        }

        // Left empty because this callback is attached only for the captcha commit.
        @Override
        public void onNeedDownSms(RequestError err, boolean forceFinish) {
        }
    };

    /**
     * 下发验证码回调接口
     */
    private final RequestListener sendCallback = new RequestListener() {
        @Override
        public void onSuccess(AccountInfo accountInfo) {
            sendPending = false;
            handleCommitSuccess(accountInfo);
        }

        @Override
        public void onError(int qid, int status, String errorMsg) {
            sendPending = false;
            hideSendDialog();
            reportSendError(qid, status, errorMsg);
        }

        @Override
        public void onCaptchaInvalid(int qid, int status, String errorMsg) {
            sendPending = false;
            hideSendDialog();
        }

        @Override
        public void onNeedCaptcha() {
            sendPending = false;
            hideSendDialog();
        }

        @Override
        public void onAborted() {
            sendPending = false;
            hideSendDialog();
        }

        // The send path treats this callback as the sign that an SMS went out. It watches incoming
        // SMS for the code field and starts the resend countdown on the send button.
        @Override
        public void onNeedDownSms(RequestError err, boolean forceFinish) {
            sendPending = false;
            hideSendDialog();
            AccountUiHelper.registerSmsObserver(context, captchaInput);
            AccountUiHelper.startSmsCountdown(context, sendButton);
        }

    };

    /**
     * 注册验证码提交成功处理
     *
     * @param accountInfo 注册成功的账号信息
     */
    private final void handleCommitSuccess(AccountInfo accountInfo) {
        // 通知上层注册成功
        notifyResponse(accountInfo);
    }

    /**
     * Passes 3, the same value used for the commit dialog; the send path uses 4 in both places.
     */
    private final void reportCommitError(int qid, int status, String errorMsg) {
        AccountUiHelper.showErrorToast(context, 3, qid, status,
                errorMsg);
    }

    private final void reportSendError(int qid, int status, String errorMsg) {
        AccountUiHelper.showErrorToast(context, 4, qid,
                status, errorMsg);
    }

    public final void dismissDialogs() {
        AccountUiHelper.dismissDialog(commitDialog);
        AccountUiHelper.dismissDialog(sendDialog);
    }

    public final void dismissProgressDialog() {
        AccountUiHelper.dismissDialogSafely(context, commitDialog);
    }

    private final void hideSendDialog() {
        AccountUiHelper.dismissDialogSafely(context, sendDialog);
    }

    /**
     * Must run after onFinishInflate, since it uses the context field and looks up the phone
     * label. prepare() runs only when the request object is created here, not when commit or send
     * created it earlier.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // 处理输入的信息
        if (requestManager == null) {
            requestManager = new RegisterSmsRequest(context, AccountConfig.getDefault(),
                    commitCallback);
            requestManager.prepare();
        }

        verifyType = args.getString("_quc_subpage_regist_vt");
        phoneNumber = args.getString("_quc_subpage_regist_phone_number");
        phonePwd = args.getString("_quc_subpage_regist_phone_pwd");
        countryCode = args.getString("_quc_subpage_regist_phone_country_code");

        // Gives the request the same combined number and plain password that sendCaptcha later
        // sends encrypted.
        requestManager.setAccount(countryCode + phoneNumber, phonePwd);

        String showPhoneNumber = args.getString("_quc_subpage_regist_show_phone_number");
        // 设置界面相关文字
        TextView validText = (TextView) findViewById(R.id.register_down_sms_captcha_phone);
        // Shows the caller's display form of the number when one is given, and falls back to the
        // raw number without a country code.
        validText.setText(TextUtils.isEmpty(showPhoneNumber)
                ? phoneNumber : showPhoneNumber);
        // This lets the caller start the countdown when an SMS was already sent before this view
        // was shown. It is the same pair of calls as in onNeedDownSms.
        if (args.getBoolean("_quc_subpage_start_countdown")) {
            AccountUiHelper.registerSmsObserver(context, captchaInput);
            AccountUiHelper.startSmsCountdown(context, sendButton);
        }
    }

    /**
     * Builds the Bundle that setArguments reads. The keys here must match the ones read there, or
     * the values arrive as null.
     */
    public static Bundle createArguments(String verifyType, String countryCode,
                                         String phoneNumber, String phonePwd, boolean startCountdown, String showPhoneNumber) {
        Bundle args = new Bundle();
        args.putString("_quc_subpage_regist_vt", verifyType);
        args.putString("_quc_subpage_regist_phone_country_code", countryCode);
        args.putString("_quc_subpage_regist_phone_number", phoneNumber);
        args.putString("_quc_subpage_regist_phone_pwd", phonePwd);
        args.putBoolean("_quc_subpage_start_countdown", startCountdown);
        args.putString("_quc_subpage_regist_show_phone_number", showPhoneNumber);
        return args;
    }

    /**
     * Dismisses both dialogs and cancels the shared request, so no callback reaches this view
     * after removal.
     */
    @Override
    public void onRemove() {
        super.onRemove();
        dismissDialogs();
        requestManager.cancel();
    }
}
