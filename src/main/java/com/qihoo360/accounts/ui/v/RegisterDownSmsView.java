/*
 * Drives a phone-number registration screen: it collects country code, phone, password and, once
 * one has been fetched, a captcha, then sends them through a RegisterSmsRequest if the license box
 * is checked. Clicks, the Enter key and touches on the field rows all lead into onClick or
 * submitRegister. The submitting and captchaLoading flags stop a second request from starting
 * while one is running. The request callback clears submitting and then reports the account
 * upward, fetches a captcha, shows an error toast or dialog, or opens the SMS-code screen with the
 * entered credentials. setArguments decides whether the email-registration button shows and
 * whether pressing it goes back or opens the email screen.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qihoo360.accounts.ResourceIds;
import com.qihoo360.accounts.service.request.CaptchaRequest;
import com.qihoo360.accounts.service.request.RegisterSmsRequest;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.config.error.RequestError;
import com.qihoo360.accounts.service.request.listener.CaptchaRequestListener;
import com.qihoo360.accounts.service.request.listener.RequestListener;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.service.request.model.CaptchaData;
import com.qihoo360.accounts.ui.b.AccountUiHelper;

public class RegisterDownSmsView extends BaseUsercenterLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String LOG_TAG = "ACCOUNT." + RegisterDownSmsView.class.getSimpleName();

    /**
     * Bundle key that createArguments writes and setArguments reads; when true, the email button
     * calls goBack instead of opening a new email screen.
     */
    private static String REGISTSMS_FROM_REGIST = "_quc_subpage_sms_from_regist";

    /**
     * Static, so the show/hide password choice is shared by all instances of this view and carries
     * over to a newly inflated one through updatePasswordVisibility.
     */
    private static Boolean passwordVisible = false;

    private Context context;

    private RegisterSmsRequest regSmsRequest;
    private CheckBox licenseCheck;

    /**
     * Starts true, so registration is allowed until the checkbox reports an uncheck; only
     * onCheckedChanged changes it, and submitRegister refuses to send while it is false.
     */
    private boolean licenseChecked = true;

    private ImageView captchaImage;

    private EditText captchaInput, phoneInput, passwordInput;

    private View captchaLayout;

    private Button clearCaptchaButton, clearPhoneButton, clearPasswordButton, showPasswordButton;

    /**
     * Null until the first captcha arrives; once set, submitRegister requires and sends captcha
     * text, and the error callback fetches a fresh image.
     */
    private CaptchaData captchaInfo;

    /**
     * captchaLoading blocks overlapping captcha fetches; submitting blocks a second register
     * request until a callback or the progress-dialog timeout clears it.
     */
    private boolean captchaLoading, submitting;

    private Dialog errorDialog;

    private TimeoutDialog progressDialog;

    private SelectCountriesItemView countrySelector;

    private boolean fromRegister = false;

    /**
     * Returns the phone exactly as typed, untrimmed and without the country code, unlike the
     * number submitRegister sends.
     */
    public String getPhone() {
        return phoneInput.getText().toString();
    }

    public String getPsw() {
        return passwordInput.getText().toString();
    }

    public RegisterDownSmsView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // initViews must run first because the three watchers use the inputs and clear buttons it
        // looks up.
        initViews();
        addPhoneWatcher();
        addPasswordWatcher();
        addCaptchaWatcher();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.ResId.register_email_button) {
            // When the arguments marked this screen as reached from registration, goBack is used
            // instead of pushing another email screen.
            if (fromRegister) {
                goBack();
            } else {
                navigateTo("regist_email", RegisterEmailView.createBundle(true));
            }
        } else if (id == ResourceIds.ResId.register_down_sms_reg) {
            submitRegister();
        } else if (id == ResourceIds.ResId.register_down_sms_delete_tel) {
            phoneInput.setText(null);
            AccountUiHelper.requestFocusView(phoneInput);
            AccountUiHelper.showKeyboard(context, phoneInput);
        } else if (id == ResourceIds.ResId.register_down_sms_delete_password) {
            passwordInput.setText(null);
            AccountUiHelper.requestFocusView(passwordInput);
            AccountUiHelper.showKeyboard(context, passwordInput);
        } else if (id == ResourceIds.ResId.register_down_sms_show_password) {
            // Flip the static flag and reapply the transformation, then put the cursor back at the
            // end of the text after the transformation change.
            passwordVisible = !passwordVisible;
            updatePasswordVisibility();
            passwordInput.setSelection(passwordInput.getText().toString().length());
        } else if (id == ResourceIds.ResId.register_down_sms_license) {
            // 打开用户使用协议
            AccountUiHelper.openLicensePage(context);
        } else if (id == ResourceIds.ResId.add_accounts_dialog_error_title_icon) {
            hideErrorDialog();
        } else if (id == ResourceIds.ResId.add_accounts_dialog_error_cancel_btn) {
            hideErrorDialog();
        } else if (id == ResourceIds.ResId.add_accounts_dialog_error_ok_btn) {
            // Only the dialog shown for error 1106 in onRegisterError uses this view as its
            // listener; OK logs in with the trimmed phone (without country code) and the untrimmed
            // password.
            hideErrorDialog();

            // 马上登录
            Bundle arguments = LoginView.createAutoLoginArguments(phoneInput.getText().toString().trim(), passwordInput.getText().toString());

            if (supportOverseaType) {
                navigate("overse_login_view", arguments, true);
            } else {
                navigate("login_view", arguments, true);
            }
        } else if (id == ResourceIds.ResId.register_dowm_delete_captcha_btn) {
            captchaInput.setText(null);
            AccountUiHelper.requestFocusView(captchaInput);
            AccountUiHelper.showKeyboard(context, captchaInput);
        } else if (id == ResourceIds.ResId.register_captcha_down_sms_imageView) {
            // 验证码区域
            requestCaptcha();
        }
    }

    // 绑定事件
    private void initViews() {
        // Cached once; every listener, dialog and request below uses this field.
        context = this.getContext();

        countrySelector = (SelectCountriesItemView) findViewById(ResourceIds.ResId.qihoo_accounts_select_country_item_view);
        // Also called from setArguments, so visibility is right whether the arguments arrive
        // before or after inflation.
        updateCountryVisibility();

        // 电话号码
        phoneInput = (EditText) findViewById(ResourceIds.ResId.register_down_sms_tel_text);
        // 密码
        passwordInput = (EditText) findViewById(ResourceIds.ResId.register_down_sms_password_text);
        // Enter in the password or captcha field submits; the phone field gets no key listener.
        passwordInput.setOnKeyListener(enterKeyListener);
        // 删除电话号码按钮
        clearPhoneButton = (Button) findViewById(ResourceIds.ResId.register_down_sms_delete_tel);
        clearPhoneButton.setOnClickListener(this);
        // 显示密码
        showPasswordButton = (Button) findViewById(ResourceIds.ResId.register_down_sms_show_password);
        showPasswordButton.setOnClickListener(this);
        // 删除密码按钮
        clearPasswordButton = (Button) findViewById(ResourceIds.ResId.register_down_sms_delete_password);
        clearPasswordButton.setOnClickListener(this);
        // 验证码区域
        captchaLayout = findViewById(ResourceIds.ResId.register_captcha_layout);
        // 验证码输入框
        captchaInput = (EditText) findViewById(ResourceIds.ResId.register_captcha_down_sms_text);
        captchaInput.setOnKeyListener(enterKeyListener);
        // 删除验证码按钮
        clearCaptchaButton = (Button) findViewById(ResourceIds.ResId.register_dowm_delete_captcha_btn);
        clearCaptchaButton.setOnClickListener(this);
        // 验证码图片显示
        captchaImage = (ImageView) findViewById(ResourceIds.ResId.register_captcha_down_sms_imageView);
        captchaImage.setOnClickListener(this);

        // 自动阅读
        licenseCheck = (CheckBox) findViewById(ResourceIds.ResId.register_down_sms_auto_read_lisence);
        licenseCheck.setOnCheckedChangeListener(this);

        // 注册
        findViewById(ResourceIds.ResId.register_down_sms_reg).setOnClickListener(this);
        findViewById(ResourceIds.ResId.register_email_button).setOnClickListener(this);
        findViewById(ResourceIds.ResId.register_down_sms_license).setOnClickListener(this);

        // Applies the static flag so a new instance starts in the password state last chosen.
        updatePasswordVisibility();

        RelativeLayout qphoneLayout = (RelativeLayout) findViewById(ResourceIds.ResId.qihoo_accounts_reg_down_sms_phone_layout);
        RelativeLayout qpswLayout = (RelativeLayout) findViewById(ResourceIds.ResId.qihoo_accounts_reg_down_sms_psw_layout);

        // Touching anywhere on a field's row focuses its input and opens the keyboard; returning
        // false leaves the touch for the row's normal handling.
        qphoneLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                AccountUiHelper.requestFocusView(phoneInput);
                AccountUiHelper.showKeyboard(context, phoneInput);
                return false;
            }
        });

        qpswLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.requestFocusView(passwordInput);
                AccountUiHelper.showKeyboard(context, passwordInput);
                return false;
            }
        });

        captchaLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.requestFocusView(captchaInput);
                AccountUiHelper.showKeyboard(context, captchaInput);
                return false;
            }
        });

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == ResourceIds.ResId.register_down_sms_auto_read_lisence) {
            // The id check means only the license checkbox can change the flag.
            licenseChecked = isChecked;
        }
    }

    /**
     * HideReturnsTransformationMethod shows the password as plain text, and the button label
     * switches to the opposite action.
     */
    private void updatePasswordVisibility() {
        if (passwordVisible) {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordButton.setText(ResourceIds.ResString.qihoo_accounts_hide_password);
        } else {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordButton.setText(ResourceIds.ResString.qihoo_accounts_show_password);
        }
    }

    private void addCaptchaWatcher() {
        captchaInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Each of the three watchers shows its field's clear button only while the field
                // has text, so an emptied field hides it again.
                if (TextUtils.isEmpty(captchaInput.getText().toString())) {
                    clearCaptchaButton.setVisibility(View.GONE);
                } else {
                    clearCaptchaButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void addPasswordWatcher() {
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // password
                if (passwordInput.getText().toString().length() > 0) {
                    clearPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordButton.setVisibility(View.GONE);
                }

            }
        });
    }

    private void addPhoneWatcher() {
        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                if (phoneInput.getText().toString().length() > 0) {
                    clearPhoneButton.setVisibility(View.VISIBLE);
                } else {
                    clearPhoneButton.setVisibility(View.GONE);
                }

            }

        });
    }

    /**
     * onKey sees both the down and the up event for Enter; both are consumed, but only the up event
     * runs submitRegister.
     */
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                // 设置光标
                AccountUiHelper.hideKeyboard(context, passwordInput);
                passwordInput.setSelection(passwordInput.getText().toString().length());
                // 处理发送
                submitRegister();
                return true;
            }
            return false;
        }
    };

    /**
     * If the progress dialog times out before any callback, this clears submitting so the user can
     * press register again.
     */
    private final TimeoutDialog.TimeoutListener dismissListener = new TimeoutDialog.TimeoutListener() {
        @Override
        public void onTimeout(Dialog dialog) {
            dialog.dismiss();
            submitting = false;
        }
    };

    /**
     * 点击注册，校验通过后发送注册请求
     */
    private final void submitRegister() {
        // The license check comes before the busy check, so an unchecked box shows its toast even
        // while a request is running.
        if (licenseChecked == false) {
            // 未选择
            AccountUiHelper.showErrorToast(context, 2, 10002, 201010, "");
            return;
        }

        // 自动隐藏键盘
        AccountUiHelper.hideKeyboard(context, phoneInput);
        AccountUiHelper.hideKeyboard(context, passwordInput);
        AccountUiHelper.hideKeyboard(context, captchaInput);

        // 是否正在处理中
        if (submitting) {
            return;
        }

        // The phone is checked against the selected country's pattern and the password by the
        // helper; if either fails, nothing is sent and submitting stays false.
        String phoneText = phoneInput.getText().toString();
        String passwordText = passwordInput.getText().toString();
        // 校验
        if (AccountUiHelper.isValidPhone(context, phoneText, countrySelector.getPattern())
                && AccountUiHelper.isValidPassword(context, passwordText)) {
            // 是否需要验证码
            String captchaText = captchaInfo != null ? captchaInput.getText().toString() : "";
            // With no captcha both strings are empty; with one, the id is sent only when text was
            // entered, and checkCaptchaNotEmpty then decides whether the request goes out.
            String captchaId = (captchaInfo != null && !TextUtils.isEmpty(captchaText)) ? captchaInfo.captchaId : "";

            if (captchaInfo == null || AccountUiHelper.checkCaptchaNotEmpty(context, captchaText)) {
                // 处理中
                submitting = true;

                // A new progress dialog is made for each attempt and kept so onDetach and
                // dismissDialogs can close it.
                progressDialog = AccountUiHelper.showDoingDialog(context, 2);
                progressDialog.setOnTimeoutListener(dismissListener);

                // The request is built once and reused; setListener is repeated on every submit so
                // requestCallback stays attached.
                if (regSmsRequest == null) {
                    regSmsRequest = new RegisterSmsRequest(context.getApplicationContext(),
                            AccountConfig.getDefault(), requestCallback);
                    regSmsRequest.setAutoLogin(false);
                }
                regSmsRequest.setListener(requestCallback);

                // The number sent is the trimmed country code joined to the trimmed phone: "+1"
                // and " 5550100 " become "+15550100"; the password is sent untrimmed.
                this.regSmsRequest.register(
                        countrySelector.getCountryCode().trim() + phoneText.trim(),
                        passwordText, captchaId, captchaText, true);
            }
        }
    }

    /**
     * Every callback clears submitting, and all but onSuccess close the progress dialog through
     * onDetach.
     */
    private final RequestListener requestCallback = new RequestListener() {

        @Override
        public void onSuccess(AccountInfo accountInfo) {
            submitting = false;

            // The account name is replaced with the phone as typed, trimmed and without the
            // country code, before it is passed up.
            accountInfo.account = phoneInput.getText().toString().trim();
            onRegisterSuccess(accountInfo);
        }

        // 错误
        @Override
        public void onError(int errorLevel, int errorCode, String errorInfo) {
            submitting = false;
            onDetach();

            // When a captcha was in use, any error fetches a fresh one before the error is shown,
            // so the next attempt gets a new image.
            if (captchaInfo != null) {
                requestCaptcha();
            }
            onRegisterError(errorLevel, errorCode, errorInfo);
        }

        @Override
        public void onNeedCaptcha() {
            submitting = false;
            onDetach();

            // Fetching sets captchaInfo in showCaptcha, which makes the next submit require
            // captcha text.
            requestCaptcha();
        }

        @Override
        public void onCaptchaInvalid(int errorLevel, int errorCode, String errorInfo) {
            submitting = false;
            onDetach();

            requestCaptcha();
            Toast.makeText(context, getResources().getText(ResourceIds.ResString.qihoo_accounts_login_error_captcha), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAborted() {
            submitting = false;
            onDetach();
        }

        @Override
        public void onNeedDownSms(RequestError requestError, boolean forcely) {
            submitting = false;
            onDetach();

            // Opens the SMS-code screen with the request's vt and showPhone values plus the
            // entered country code, phone and password.
            startDownSmsCaptcha(requestError);
        }
    };

    /**
     * Both callbacks clear captchaLoading, so tapping the image can fetch again afterwards.
     */
    private final CaptchaRequestListener captchaCallback = new CaptchaRequestListener() {
        @Override
        public void onCaptchaLoaded(CaptchaData captchaData) {
            captchaLoading = false;
            showCaptcha(captchaData);
        }

        @Override
        public void onCaptchaFailed(int errorCode) {
            captchaLoading = false;
            // A failed fetch shows a fixed error toast.
            hasDividerBefore(errorCode);
        }
    };

    private final void requestCaptcha() {
        // 已经在请求验证码
        if (captchaLoading) {
            return;
        }

        captchaLoading = true;
        new CaptchaRequest(context.getApplicationContext(), AccountConfig.getDefault(),
                context.getMainLooper(), captchaCallback)
                .request();
    }

    private final void showCaptcha(CaptchaData captchaData) {
        // captchaInfo is stored before decoding, so even if the image fails to decode, the next
        // submit still needs captcha text.
        captchaInfo = captchaData;
        captchaLayout.setVisibility(View.VISIBLE);

        byte[] captchaIconBytes = captchaData.imageData;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            // If decoding fails, the bitmap is null, setDensity throws, and the catch below clears
            // the previous image while the layout stays visible.
            Bitmap bitmap = BitmapFactory.decodeByteArray(captchaIconBytes, 0, captchaIconBytes.length, options);
            bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);

            captchaImage.setImageBitmap(bitmap);
            captchaImage.setAdjustViewBounds(true);
            // The image's bounds are capped by the show-password button's laid-out size, and
            // FIT_XY stretches the bitmap to fill them.
            captchaImage.setMaxHeight(showPasswordButton.getHeight());
            captchaImage.setMaxWidth(showPasswordButton.getWidth());
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable e) {
            captchaImage.setImageBitmap(null);
        }
    }

    private final void hasDividerBefore(int errorCode) {
        AccountUiHelper.showErrorToast(context, 1, 10002,
                201011, "");
    }

    public String getCountryCode() {
        return countrySelector.getCountryCode().trim();
    }

    private final void onRegisterSuccess(AccountInfo accountInfo) {
        notifyResponse(accountInfo);
    }

    private final void onRegisterError(int errorLevel, int errorCode, String errorInfo) {
        String resultInfo;
        // Error 1106 is remapped to 201013 and shown in a dialog instead of a toast, with the
        // country code joined to the untrimmed phone as its text; its OK button leads to
        // auto-login in onClick.
        if (errorCode == 1106) {
            // 弹出密码提示信息提示框
            errorCode = 201013;
            resultInfo = countrySelector.getCountryCode()
                    + phoneInput.getText().toString();
            errorDialog = AccountUiHelper.showErrorDialog(this.context, this, 2,
                    errorLevel, errorCode, resultInfo);
        } else {
            AccountUiHelper.showErrorToast(context, 2, errorLevel,
                    errorCode, errorInfo);
            resultInfo = errorInfo;
        }

        // Either way the parent is told of the error; for 1106 it gets the remapped code and the
        // full number instead of errorInfo.
        notifyErrorCode(errorLevel, errorCode, resultInfo);
    }

    private final void startDownSmsCaptcha(RequestError requestError) {
        // 要注册，取出账户密码和手机号，去激活
        Bundle arguments = RegisterDownSmsCaptchaView.createArguments(requestError.vt,
                countrySelector.getCountryCode(),
                phoneInput.getText().toString(),
                passwordInput.getText().toString(), true, requestError.showPhone);
        navigateTo("regist_down_sms_captcha", arguments);
    }

    /**
     * Called from onRemove so neither dialog outlives this view.
     */
    public final void dismissDialogs() {
        AccountUiHelper.dismissDialog(progressDialog);
        AccountUiHelper.dismissDialog(errorDialog);
    }

    @Override
    public final void onDetach() {
        AccountUiHelper.dismissDialogSafely(context, progressDialog);
    }

    private final void hideErrorDialog() {
        AccountUiHelper.dismissDialogSafely(context, errorDialog);
    }

    private void updateCountryVisibility() {
        if (supportOverseaType) {
            countrySelector.setVisibility(View.VISIBLE);
        } else {
            countrySelector.setVisibility(View.GONE);
        }
    }

    @Override
    public void addDividerMargins() {
        super.addDividerMargins();
        // Refreshes the country selector's text after the base layout's work.
        countrySelector.updateCountryText();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // countrySelector is still null if arguments arrive before inflation; initViews applies
        // the visibility in that case.
        if (countrySelector != null) {
            updateCountryVisibility();
        }

        // The email button shows when the low byte of add_email is zero: the default 0xff00 gives
        // 0x00 and shows it, while 0x0001 gives 0x01 and hides it.
        int mask = args.getInt("add_email", 0xff00);
        boolean bindPhoneVisible = (mask & 0xff) == 0;
        if (bindPhoneVisible) {
            findViewById(ResourceIds.ResId.register_email_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(ResourceIds.ResId.register_email_button).setVisibility(View.GONE);
        }

        fromRegister = args.getBoolean(REGISTSMS_FROM_REGIST, false);
    }

    /**
     * Builds the arguments that setArguments reads back under the same key.
     */
    public static Bundle createArguments(boolean fromRegist) {
        Bundle args = new Bundle();
        args.putBoolean(REGISTSMS_FROM_REGIST, fromRegist);
        return args;
    }

    @Override
    public void onRemove() {
        super.onRemove();

        // 移除对话框
        dismissDialogs();
    }

}
