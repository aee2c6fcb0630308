/*
 * Screen shown after a third-party platform sign-in that collects a phone number, an SMS code and,
 * when needed, a password, then posts them with the platform token to CommonAccount.oauthLogin.
 * setArguments supplies the access token, openid, platform name and head-icon size that every
 * submission carries. When the phone field loses focus, an account-existence check runs, and its
 * reply shows or hides the password row. The send-SMS button requests a code, and error codes 5010
 * and 5011 from that request fetch an image captcha that must then be filled in. The flags
 * loginInProgress, smsSending and captchaRequested block repeat requests until a callback or a
 * dialog timeout clears them.
 */
package com.qihoo.socialize.ui;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qihoo.socialize.result.OAuthResult;
import com.qihoo360.accounts.common.util.DeviceUtils;
import com.qihoo360.accounts.common.util.PwdEncryptor;
import com.qihoo360.accounts.service.ApiTypes;
import com.qihoo360.accounts.service.request.ApiRequest;
import com.qihoo360.accounts.service.request.CaptchaRequest;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.params.response.ApiResponse;
import com.qihoo360.accounts.service.request.data.response.UserInfo;
import com.qihoo360.accounts.service.request.listener.ApiCallback;
import com.qihoo360.accounts.service.request.listener.CaptchaRequestListener;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.service.request.model.CaptchaData;
import com.qihoo360.accounts.ui.b.AccountUiHelper;
import com.qihoo360.accounts.ui.v.BaseUsercenterLayout;
import com.qihoo360.accounts.ui.v.SelectCountriesItemView;
import com.qihoo360.accounts.ui.v.TimeoutDialog;
import com.qihoo360.res.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 登陆分享平台后补充用户信息
 */
public class CompleteUserInfoView extends BaseUsercenterLayout implements View.OnClickListener {
    private static final String TAG = CompleteUserInfoView.class.getSimpleName();

    private String accessToken;
    private String openId;
    private String platformName;
    /**
     * Set when an oauthLogin request goes out. It is cleared by either oauth callback or by the
     * loading dialog's timeout, and submitBinding ignores clicks while it is set.
     */
    private boolean loginInProgress;
    private TimeoutDialog loadingDialog;
    private Context context;
    private Button topRightButton;
    private SelectCountriesItemView countrySelector;
    private EditText phoneInput;
    private Button clearPhoneButton;
    private View passwordLayout;
    private EditText passwordInput;
    private Button clearPasswordButton;
    /**
     * Static, so the show/hide choice is shared by every instance of this view and carries over to
     * a newly inflated one in the same process.
     */
    private static Boolean passwordVisible = false;
    private Button showPasswordButton;
    private View captchaLayout;
    private EditText captchaInput;
    private Button clearCaptchaButton;
    private ImageView captchaImage;
    private EditText smsCaptchaInput;
    private Button clearSmsCaptchaButton;
    /**
     * True from sending an SMS request until smsCallback answers or smsDialog times out;
     * sendSmsCode returns early while it is set.
     */
    private boolean smsSending;
    private Button sendSmsButton;
    private TimeoutDialog smsDialog;
    /**
     * Last captcha loaded. While it is non-null, sendSmsCode requires the captcha field and sends
     * this captcha's id together with the typed text.
     */
    private CaptchaData captchaInfo;
    /**
     * Guards requestCaptcha against overlapping fetches; both captcha callbacks clear it.
     */
    private boolean captchaRequested;
    /**
     * Sent as head_type; setArguments falls back to "s" when the arguments give no value.
     */
    private String headIconSize = "s";
    /**
     * checkPhoneExists returns at once while this is true.
     */
    private boolean phoneCheckPending = false;
    /**
     * Controls the password row's visibility and makes submitBinding check the password length.
     * The existence check sets or clears it, and an oauth reply that carries an access token sets
     * it.
     */
    private boolean passwordRequired = false;
    /**
     * Value returned by the SMS request, which asks for the vt field. submitBinding sends it back
     * as vt when it is non-empty.
     */
    private String verifyToken;

    /**
     * Timeout of the SMS progress dialog: it closes the dialog and re-enables sending even though
     * no reply has arrived.
     */
    private final TimeoutDialog.TimeoutListener smsDialogCallback = new TimeoutDialog.TimeoutListener() {
        @Override
        public void onTimeout(Dialog dialog) {
            dialog.dismiss();
            smsSending = false;
        }
    };

    /**
     * Timeout of the login dialog: it closes the dialog and lets the user submit again without
     * waiting for the reply.
     */
    private final TimeoutDialog.TimeoutListener loadingDialogCallback = new TimeoutDialog.TimeoutListener() {
        @Override
        public void onTimeout(Dialog dialog) {
            dialog.dismiss();
            loginInProgress = false;
        }
    };

    /**
     * Handles the oauthLogin reply. A result whose access token is empty is taken as complete: its
     * UserInfo is copied into an AccountInfo and handed to notifyResult. A non-empty token instead
     * turns on the password row and detaches, which dismisses the loading dialog so the user can
     * submit again with a password.
     */
    private final ApiCallback oauthCallback = new ApiCallback() {
        @Override
        public void onSuccess(ApiResponse response) {
            loginInProgress = false;
            // The cast holds because the parser in submitBinding builds only OAuthResult objects.
            OAuthResult result = (OAuthResult) response;
            if(TextUtils.isEmpty(result.getAccessToken())){
                UserInfo userInfo = result.getUser();
                AccountInfo info = new AccountInfo();
                // Account name preference is the typed phone, then the email, then the user name.
                // For example, an empty phone field and an empty email give userName.
                String account = phoneInput.getText().toString();
                if(TextUtils.isEmpty(account)) account = userInfo.email;
                info.account = TextUtils.isEmpty(account) ? userInfo.userName : account;
                info.userId = userInfo.userId;
                info.userName = userInfo.userName;
                info.nickName = userInfo.nickName;
                info.q = userInfo.q;
                info.t = userInfo.t;
                info.platformName = platformName;
                info.email = userInfo.email;
                // Any non-zero status becomes true and 0 becomes false; avatarFlag below follows
                // the same rule.
                info.totpEnabled = userInfo.totpStatus != 0;
                info.vip = userInfo.vip;
                info.avatarUrl = userInfo.avatarUrl;
                info.avatarFlag = userInfo.avatarFlag != 0;
                info.securePhoneNumber = userInfo.securePhone != null ? userInfo.securePhone.number : null;
                info.userId = userInfo.userId;
                notifyResult(info);
            } else {
                passwordRequired = true;
                updatePasswordLayout();
                onDetach();
            }
        }

        @Override
        public void onError(int httpStatusCode, int qihooCode, String message, ApiResponse response) {
            loginInProgress = false;
            // Detaching first dismisses the loading dialog, so the error toast shows over the
            // form.
            onDetach();
            showError(httpStatusCode, qihooCode, message);
        }
    };


    /**
     * Receives the result of requestCaptcha. Both paths clear captchaRequested, so tapping the
     * image can start another fetch.
     */
    private final CaptchaRequestListener captchaCallback = new CaptchaRequestListener() {
        @Override
        public void onCaptchaLoaded(CaptchaData info) {
            captchaRequested = false;
            showCaptcha(info);
        }

        @Override
        public void onCaptchaFailed(int errorCode) {
            captchaRequested = false;
            hasDividerBefore(errorCode);
        }
    };

    /**
     * Reply to CommonAccount.sendSmsCodeNew. Both paths free smsSending and close the progress
     * dialog before doing anything else.
     */
    private final ApiCallback smsCallback = new ApiCallback() {

        @Override
        public void onSuccess(ApiResponse response) {
            smsSending = false;
            dismissSmsDialog();
            // Stored as verifyToken so that the next submitBinding can send it as vt.
            verifyToken = response.getResultValue();
            // Registers an SMS observer tied to the code field, which onRemove unregisters, and
            // starts the resend countdown on the send button.
            AccountUiHelper.registerSmsObserver(context, smsCaptchaInput);
            AccountUiHelper.startSmsCountdown(context, sendSmsButton);
        }

        @Override
        public void onError(int httpStatusCode, int errorCode, String responseText, ApiResponse response) {
            smsSending = false;
            dismissSmsDialog();
            // handleError may fetch an image captcha, which sendSmsCode then requires on the next
            // attempt.
            handleError(httpStatusCode, errorCode, responseText);
        }
    };

    public CompleteUserInfoView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Writes the three values under the same keys that setArguments reads, so callers should build
     * the view's arguments here to keep the key strings matched.
     */
    public static Bundle buildArguments(String accessToken, String openId, String platformName){
        Bundle bundle = new Bundle();
        bundle.putString("_quc_subpage_access_token", accessToken);
        bundle.putString("_quc_subpage_open_id", openId);
        bundle.putString("_quc_subpage_platform_name", platformName);
        return bundle;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setTitle(R.string.qihoo_accounts_bind_phone_title);

        // Views are looked up here, so setArguments, which touches countrySelector, must run only
        // after inflation.
        initViews();
        bindPhoneFocusListener();
    }

    /**
     * Looks up every field, pairs each with its clear button and routes the button clicks to
     * onClick. passwordRequired is still false at this point, so the password row starts hidden.
     */
    private void initViews() {
        context = getContext();

        topRightButton = (Button) findViewById(R.id.qihoo_accounts_top_right);
        topRightButton.setVisibility(View.VISIBLE);
        topRightButton.setText(R.string.qihoo_accounts_bind_phone_jump);
        topRightButton.setOnClickListener(this);

        //国家选择器
        countrySelector = (SelectCountriesItemView) findViewById(R.id.qihoo_accounts_select_country_item_view);

        //手机号码输入框
        phoneInput = (EditText) findViewById(R.id.auth_down_sms_tel_text);
        clearPhoneButton = (Button) findViewById(R.id.auth_down_sms_delete_tel);
        clearPhoneButton.setOnClickListener(this);
        bindClearButton(phoneInput,  clearPhoneButton);

        //密码输入框
        passwordInput = (EditText) findViewById(R.id.auth_password);
        clearPasswordButton = (Button) findViewById(R.id.auth_delete_password);
        showPasswordButton = (Button) findViewById(R.id.auth_show_password);
        showPasswordButton.setOnClickListener(this);
        clearPasswordButton.setOnClickListener(this);
        // Applies the static passwordVisible, so a new instance matches the last toggle.
        updatePasswordVisibility();

        bindClearButton(passwordInput,  clearPasswordButton);
        passwordLayout = findViewById(R.id.qihoo_accounts_auth_psw_total_layout);
        updatePasswordLayout();

        //图片验证码
        captchaLayout = findViewById(R.id.auth_captcha_layout);
        captchaInput = (EditText) findViewById(R.id.auth_captcha_text);
        clearCaptchaButton = (Button) findViewById(R.id.auth_delete_captcha_btn);
        captchaImage = (ImageView) findViewById(R.id.auth_captcha_imageView);
        clearCaptchaButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);
        bindClearButton(captchaInput,  clearCaptchaButton);


        //短信验证码
        smsCaptchaInput = (EditText) findViewById(R.id.auth_down_sms_captcha_text);
        clearSmsCaptchaButton = (Button) findViewById(R.id.auth_down_sms_captcha_delete);
        sendSmsButton = (Button) findViewById(R.id.auth_down_sms_captcha_send_click);
        clearSmsCaptchaButton.setOnClickListener(this);
        sendSmsButton.setOnClickListener(this);
        bindClearButton(smsCaptchaInput,  clearSmsCaptchaButton);


        //提交按钮
        View submitBtn = findViewById(R.id.auth_click);
        submitBtn.setOnClickListener(this);


        // 获取Relative布局设置单独监听事件
        RelativeLayout phoneLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_auth_down_sms_phone_layout);
        // This local shadows the passwordLayout field and names an inner layout that is used only
        // for its touch listener.
        RelativeLayout passwordLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_auth_psw_layout);
        phoneLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.requestFocusView(phoneInput);
                AccountUiHelper.showKeyboard(context, phoneInput);
                // Returning false leaves the touch to the layout's normal handling after the field
                // is focused and the keyboard is opened; the other two touch listeners do the
                // same.
                return false;
            }
        });
        passwordLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.requestFocusView(passwordInput);
                AccountUiHelper.showKeyboard(context, passwordInput);
                return false;
            }
        });
        captchaLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.requestFocusView(captchaInput);
                AccountUiHelper.showKeyboard(context, captchaInput);
                return false;
            }
        });
    }

    private void bindPhoneFocusListener() {
        phoneInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The check runs only on losing focus, not while typing.
                if(!hasFocus) checkPhoneExists();
            }
        });
    }

    /**
     * Asks CommonAccount.checkAccountExist about the country code plus phone. A reply whose
     * errorCode is 0 makes the password required and shows its row, and any other code hides it. A
     * number that fails the country pattern sends no request, and a failed request leaves the row
     * as it was.
     */
    private void checkPhoneExists(){
        if(phoneCheckPending) return;

        final String phone = phoneInput.getText().toString();
        if(!AccountUiHelper.isPhoneMatch(context, phone, countrySelector.getPattern())) return;

        ApiRequest apiRequest = new ApiRequest(context, AccountConfig.getDefault(), context.getMainLooper(), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                if(apiResponse.errorCode == 0){
                    passwordRequired = true;
                    updatePasswordLayout();
                } else {
                    passwordRequired = false;
                    updatePasswordLayout();
                }
            }

            @Override
            public void onError(int statusCode, int errorCode, String errorMessage, ApiResponse response) {

            }
        });
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The country code is prepended without trimming, unlike the mobile value that
        // submitBinding builds.
        params.add(new BasicNameValuePair("account", countrySelector.getCountryCode() + phone));
        params.add(new BasicNameValuePair("type", "2"));
        apiRequest.request("CommonAccount.checkAccountExist", params, null, ApiTypes.ResponseFormat.RESPONSE_STRING);
    }

    /**
     * 根据密码是否显示，设置密码显示状态.
     */
    private void updatePasswordVisibility() {
        if (passwordVisible) {// 设置密码可见
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_hide_password);
        } else {// 设置密码隐藏
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_show_password);
        }
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        accessToken = arguments.getString("_quc_subpage_access_token");
        openId = arguments.getString("_quc_subpage_open_id");
        platformName = arguments.getString("_quc_subpage_platform_name");
        headIconSize = arguments.getString("user_head_icon_size");
        if(TextUtils.isEmpty(headIconSize)) headIconSize = "s";
        if (supportOverseaType) {//海外模式下显示国家选择器
            countrySelector.setVisibility(View.VISIBLE);
        } else {//当国内模式下不需要显示所选国家代码的布局
            countrySelector.setVisibility(View.GONE);
        }
    }

    @Override
    public void addDividerMargins() {
        super.addDividerMargins();
        // Refreshes the selected country's label after the base layout's own handling.
        countrySelector.updateCountryText();
    }

    @Override
    public void onClick(View v) {
        // Clear buttons empty their field, focus it and open the keyboard. Tapping the captcha
        // image empties the field and fetches a new captcha. Submit sends skip_fill "0" with the
        // form fields, and the top-right button sends "1" without them.
        int id = v.getId();
        if (id == R.id.auth_down_sms_delete_tel) {//删除电话号码

            phoneInput.setText(null);
            AccountUiHelper.requestFocusView(phoneInput);
            AccountUiHelper.showKeyboard(context, phoneInput);
        } else if (id == R.id.auth_delete_password) {//删除密码
            passwordInput.setText(null);
            AccountUiHelper.requestFocusView(passwordInput);
            AccountUiHelper.showKeyboard(context, passwordInput);
        } else if (id == R.id.auth_delete_captcha_btn) {//清空验证码
            captchaInput.setText(null);
            AccountUiHelper.requestFocusView(captchaInput);
            AccountUiHelper.showKeyboard(context, captchaInput);
        }else if (id == R.id.auth_captcha_imageView) {//验证码
            captchaInput.setText(null);
            AccountUiHelper.requestFocusView(captchaInput);
            this.requestCaptcha();
        }else if (id == R.id.auth_show_password) {//切换密码显示状态
            passwordVisible = !passwordVisible;
            updatePasswordVisibility();
            // Moves the cursor back to the end after the transformation method changes.
            passwordInput.setSelection(passwordInput.getText().toString().length());
        }else if (id == R.id.auth_down_sms_captcha_send_click) {//发送短信
            this.sendSmsCode();
        } else if (id == R.id.auth_click) {// 点击提交按钮
            submitBinding("0");
        } else if (id == R.id.auth_down_sms_captcha_delete) {//删除短信验证码
            smsCaptchaInput.setText(null);
            AccountUiHelper.requestFocusView(smsCaptchaInput);
            AccountUiHelper.showKeyboard(context, smsCaptchaInput);
        } else if (id == R.id.qihoo_accounts_top_right) {//跳过按钮
            submitBinding("1");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AccountUiHelper.dismissDialogSafely(context, loadingDialog);
    }

    /**
     * Posts CommonAccount.oauthLogin with the platform token fields. With skipFill "0", the phone,
     * the SMS code and, when passwordRequired is set, the password length are checked first. Any
     * failed check returns before loginInProgress is set, so the user can correct the field and
     * resubmit.
     */
    private void submitBinding(String skipFill){
        // The keyboard is hidden even when the click is ignored because a login is in progress.
        AccountUiHelper.hideKeyboard(context, smsCaptchaInput);
        if(this.loginInProgress) return;

        ApiRequest apiRequest = new ApiRequest(context, AccountConfig.getDefault(), context.getMainLooper(), this.oauthCallback);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("platform", this.platformName));
        params.add(new BasicNameValuePair("skip_fill", skipFill));
        params.add(new BasicNameValuePair("access_token", this.accessToken));
        params.add(new BasicNameValuePair("openid", this.openId));
        params.add(new BasicNameValuePair("head_type", this.headIconSize));

        if(skipFill.equals("0")) {
            String phone = phoneInput.getText().toString();
            if (!AccountUiHelper.isValidPhone(context, phone, countrySelector.getPattern())) return;

            String smsCode = smsCaptchaInput.getText().toString();
            if (!AccountUiHelper.checkSmsCodeNotEmpty(context, smsCode)) return;

            String password = passwordInput.getText().toString();

            if(this.passwordRequired){
                if(!AccountUiHelper.isPasswordLengthValid(context, password)) return;
            }

            // The trimmed country code goes before the phone. The password is sent only when
            // non-empty, and only after PwdEncryptor has encrypted it.
            params.add(new BasicNameValuePair("mobile", countrySelector.getCountryCode().trim() + phone));
            if (!TextUtils.isEmpty(password))
                params.add(new BasicNameValuePair("password", PwdEncryptor.encrypt(password)));
            params.add(new BasicNameValuePair("smscode", smsCode));
            if (!TextUtils.isEmpty(verifyToken))
                params.add(new BasicNameValuePair("vt", verifyToken));
        }
        this.loginInProgress = true;
        // The loading dialog is created once and reused for later submissions, keeping its timeout
        // listener.
        if (this.loadingDialog == null) {
            this.loadingDialog = AccountUiHelper.showLoadingDialog(context, "", getResources().getString(R.string.qihoo_accounts_auth_loading));
            this.loadingDialog.setOnTimeoutListener(this.loadingDialogCallback);
        }
        this.loadingDialog.show();
        // The parser builds an OAuthResult from the body and yields null when parsing fails.
        apiRequest.requestWithParser("CommonAccount.oauthLogin", params, null, null, new ApiRequest.ResponseParser() {
            @Override
            public ApiResponse parse(String data) {
                OAuthResult result = new OAuthResult();
                if(!result.parse(data))
                    return null;
                else
                    return result;
            }
        });
    }

    private void showError(int httpStatusCode, int qihooCode, String message){
        AccountUiHelper.showErrorToast(this.context, 9, httpStatusCode, qihooCode, message);
    }

    /**
     * Shows the clear button only while the field has text. Before the first edit, the button
     * keeps whatever visibility the layout gave it.
     */
    private void bindClearButton(final EditText editText,final Button clearButton){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(editText.getText().toString().length()>0){
                    clearButton.setVisibility(View.VISIBLE);
                }else{
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Loads a new image captcha unless a fetch is already in flight; the reply comes back on the
     * main looper to captchaCallback.
     */
    private final void requestCaptcha() {
        if (captchaRequested) {
            return;
        }
        captchaRequested = true;
        CaptchaRequest request = new CaptchaRequest(context.getApplicationContext(), AccountConfig.getDefault(), context.getMainLooper(), this.captchaCallback);
        request.request();
    }

    /**
     * Stores the captcha for sendSmsCode, makes its row visible and decodes the image bytes into
     * the ImageView.
     */
    private final void showCaptcha(CaptchaData info) {
        captchaInfo = info;
        captchaLayout.setVisibility(View.VISIBLE);
        byte[] data = info.imageData;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decodes at full size in ARGB_8888, with no downsampling.
            opts.inSampleSize = 1;
            // decodeByteArray returns null for bytes it cannot decode; the exception that follows,
            // like any other here, is caught and the previous image is cleared.
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            b.setDensity(240);
            captchaImage.setImageBitmap(b);
            captchaImage.setAdjustViewBounds(true);
            // The image size is capped from the phone field's height; for example, a height of 100
            // px gives at most 100 by 290 px.
            captchaImage.setMaxHeight(phoneInput.getHeight());
            captchaImage.setMaxWidth((int) (phoneInput.getHeight() * 2.9));
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable e) {
            captchaImage.setImageBitmap(null);
        }
    }

    private final void hasDividerBefore(int errorCode) {
        // Shows one fixed error toast for any captcha failure.
        AccountUiHelper.showErrorToast(this.context, 1, 10002, 201011, "");
    }

    /**
     * Requests an SMS code for the country code plus phone through CommonAccount.sendSmsCodeNew
     * and asks for the vt field back. Once a captcha has been loaded, the captcha text must be
     * non-empty, and both its id (sc) and the text (uc) are sent; before that, both are empty
     * strings.
     */
    private void sendSmsCode(){
        AccountUiHelper.hideKeyboard(context, smsCaptchaInput);
        if(this.smsSending) return;

        String phone = phoneInput.getText().toString();
        if(!AccountUiHelper.isValidPhone(context, phone, countrySelector.getPattern())) return;

        String uc = captchaInfo != null ? this.captchaInput.getText().toString() : "", sc = captchaInfo != null ? captchaInfo.captchaId : "";
        if(captchaInfo != null){
            if(!AccountUiHelper.checkCaptchaNotEmpty(context, uc)) return;
        }

        // A second check on the captcha pair: when an id is present but no text was typed,
        // handleError shows code 20016 and nothing is sent.
        if(!TextUtils.isEmpty(sc)){
            if(TextUtils.isEmpty(uc)){
                // 提示输入验证码
                this.handleError(10002, 20016, null);
                return;
            }
        }

        this.smsSending = true;
        // A new dialog is made for each send, and its timeout frees smsSending.
        this.smsDialog = AccountUiHelper.showDoingDialog(context, 4);
        this.smsDialog.setOnTimeoutListener(this.smsDialogCallback);
        ApiRequest apiRequest = new ApiRequest(context.getApplicationContext(), AccountConfig.getDefault(), context.getMainLooper(), this.smsCallback);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", countrySelector.getCountryCode() + phone));
        params.add(new BasicNameValuePair("condition", "0"));
        params.add(new BasicNameValuePair("mid", DeviceUtils.getMid(context)));
        params.add(new BasicNameValuePair("sc", sc));
        params.add(new BasicNameValuePair("uc", uc));
        apiRequest.requestWithFormat("CommonAccount.sendSmsCodeNew", params, null, null, ApiTypes.ResponseFormat.RESPONSE_STRING, "vt");
    }

    /**
     * Code 5010 only fetches a new captcha, with no message. Code 5011 fetches one and also shows
     * a toast, and every other code only shows the toast.
     */
    private final void handleError(int statusCode, int errorCode, String message) {
        if (errorCode == 5010) {
            this.requestCaptcha();
        } else if (errorCode == 5011) {
            this.requestCaptcha();
            AccountUiHelper.showErrorToast(this.context, 4, statusCode, errorCode, message);
        } else {
            AccountUiHelper.showErrorToast(this.context, 4, statusCode, errorCode, message);
        }
    }

    private final void dismissSmsDialog() {
        AccountUiHelper.dismissDialogSafely(this.context, this.smsDialog);
    }

    /**
     * Keeps the password row in step with passwordRequired; it is called after each change to that
     * flag.
     */
    private void updatePasswordLayout(){
        if(this.passwordRequired){
            passwordLayout.setVisibility(View.VISIBLE);
        } else {
            passwordLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRemove() {
        // Both dialogs are dismissed and the code field's observer unregistered before the base
        // layout is removed.
        AccountUiHelper.dismissDialog(loadingDialog);
        AccountUiHelper.dismissDialog(smsDialog);
        AccountUiHelper.unregisterSmsObserver(context);
        super.onRemove();
    }
}
