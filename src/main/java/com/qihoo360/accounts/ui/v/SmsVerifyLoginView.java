/*
 * Runs the second step of SMS-code login: it shows the phone number passed in by the previous
 * screen, takes the SMS code the user received, and sends it with the country code and phone to
 * AccountLoginRequest. setArguments must run after inflation, because it fills phoneText and may
 * start the resend countdown. The login, SMS-resend and captcha requests each report back through
 * one of the listener fields, which clear the matching busy flag (verifying, sending,
 * fetchingCaptcha) and dismiss progress dialogs. A graphic captcha stays hidden until the server
 * asks for one; once one is loaded, every later login must include its text.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.accounts.ResourceIds;
import com.qihoo360.accounts.service.request.AccountLoginRequest;
import com.qihoo360.accounts.service.request.CaptchaRequest;
import com.qihoo360.accounts.service.request.SmsCodeRequest;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.config.error.RequestError;
import com.qihoo360.accounts.service.request.listener.CaptchaRequestListener;
import com.qihoo360.accounts.service.request.listener.LoginListener;
import com.qihoo360.accounts.service.request.listener.SmsCodeListener;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.service.request.model.CaptchaData;
import com.qihoo360.accounts.ui.b.AccountUiHelper;
import com.qihoo360.accounts.ui.html.ProtocolTagHandler;

import org.json.JSONObject;

public class SmsVerifyLoginView extends BaseUsercenterLayout implements View.OnClickListener {
    private Context context;
    private TextView phoneText;
    private TextView protocolText;
    private EditText captchaInput;
    private Button captchaDeleteButton;
    private Button sendCaptchaButton;
    private EditText loginCaptchaInput;
    private Button loginCaptchaDeleteButton;
    private Button loginButton;
    private SmsCodeRequest smsRequest;
    private ImageView captchaImage;
    private View captchaLayout;
    /**
     * Guards requestSmsCode against overlapping resends; it is set there and cleared by onSmsSent,
     * onSmsError or the send dialog's timeout.
     */
    private boolean sending = false;
    private TimeoutDialog loadingDialog = null;
    /**
     * Guards doLogin against double submission; it is set just before the request and cleared by
     * the success, error, captcha callbacks and cancelListener.
     */
    private boolean verifying = false;
    private TimeoutDialog loginDialog = null;
    /**
     * Stays null until the first captcha image loads and is never reset here, so from then on
     * doLogin requires image text for every attempt.
     */
    private CaptchaData captchaInfo = null;
    private boolean fetchingCaptcha = false;
    private String phone;
    private String sendSmsType;
    private String countryCode;

    private final LoginListener smsListener = new LoginListener() {

        @Override
        public void onLoginSuccess(AccountInfo accountInfo) {
            verifying = false;

            // Stores the bare phone without the country code as the account name, even though the
            // login itself used countryCode + phone.
            accountInfo.account = phone;

            finishLogin(accountInfo);
        }

        @Override
        public void onLoginError(int errorNo, int errorSubNo, String errorMsg, JSONObject data) {
            verifying = false;
            // onDetach dismisses the login progress dialog (loginDialog), not the SMS send dialog.
            onDetach();
            // Fetches a fresh image only when a captcha is already on screen, so a plain error
            // never makes the captcha section appear.
            if (captchaInfo != null) {
                requestCaptcha();//刷新图形验证码
            }
            showLoginError(errorNo, errorSubNo, errorMsg, data);
        }

        @Override
        public void onAccountNotice(String name, String address) {
        }

        @Override
        public void onNeedCaptcha() {
            // Nothing is resent here: the captcha section appears when the image loads, and the
            // user must press login again with the image text.
            verifying = false;
            onDetach();
            requestCaptcha();
        }

        @Override
        public void onWrongCaptcha() {//图形验证码错误
            verifying = false;
            onDetach();
            requestCaptcha();

            Toast.makeText(context, getResources().getText(ResourceIds.ResString.qihoo_accounts_login_error_captcha), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoginRedirect(int code, String url, JSONObject data) {

        }
    };

    private final CaptchaRequestListener captchaListener = new CaptchaRequestListener() {

        @Override
        public void onCaptchaLoaded(CaptchaData captchaData) {
            fetchingCaptcha = false;
            showCaptcha(captchaData);
        }

        @Override
        public void onCaptchaFailed(int errorNo) {
            fetchingCaptcha = false;
            showCaptchaLoadError(errorNo);
        }

    };

    /**
     * Runs when the SMS-resend progress dialog times out; it clears sending so the resend button
     * works again even if the request never answered.
     */
    private final TimeoutDialog.TimeoutListener dismissListener = new TimeoutDialog.TimeoutListener() {

        @Override
        public void onTimeout(Dialog dialog) {
            dialog.dismiss();
            sending = false;
        }
    };

    /**
     * Only clears verifying, which lets the user retry; timeoutTask has already dismissed the
     * dialog if it was showing, and a late server reply still reaches smsListener.
     */
    private final TimeoutDialog.TimeoutListener cancelListener = new TimeoutDialog.TimeoutListener() {

        @Override
        public void onTimeout(Dialog dialog) {
            verifying = false;
        }
    };

    private final SmsCodeListener sendCodeListener = new SmsCodeListener() {

        @Override
        public void onSmsSent(RequestError res, boolean firstTime) {

            sending = false;
            dismissLoginDialog();
            // Same observer and countdown that setArguments starts, restarted here so the resend
            // button counts down again after each successful send.
            AccountUiHelper.registerSmsObserver(context, captchaInput);
            AccountUiHelper.startSmsCountdown(context, sendCaptchaButton);
        }

        @Override
        public void onSmsNeedCaptcha() {

        }

        @Override
        public void onSmsWrongCaptcha() {

        }

        @Override
        public void onSmsError(int errCode, int errorSubNo, String errMsg) {

            sending = false;
            dismissLoginDialog();

            // Uses error type 4, where login errors in showLoginError use type 1.
            showError(errCode, errorSubNo, errMsg);
        }
    };


    private final OnKeyListener captchaKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            // An Enter ACTION_DOWN is swallowed and the login runs on ACTION_UP, so one press
            // triggers one login; any other key returns false and reaches the EditText.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                AccountUiHelper.hideKeyboard(context, captchaInput);
                doLogin();
                handled = true;
            }
            return handled;
        }
    };

    private final OnKeyListener loginCaptchaKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                AccountUiHelper.hideKeyboard(context, loginCaptchaInput);
                // Moves the cursor to the end of the captcha text before submitting.
                loginCaptchaInput.setSelection(loginCaptchaInput.getText().toString().length());

                doLogin();
                handled = true;
            }
            return handled;
        }
    };

    public SmsVerifyLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the Bundle that setArguments reads, so the key strings in both methods must match;
     * for example countryCode "+86" and phone "5550000" later log in as "+865550000".
     */
    public static final Bundle createArguments(String countryCode, String phone, boolean countDown, String showPhone, String sendSmsVt) {
        Bundle bundle = new Bundle();
        bundle.putString("_quc_subpage_country_code", countryCode);
        bundle.putString("_quc_subpage_phone", phone);
        bundle.putBoolean("_quc_subpage_count_down", countDown);
        bundle.putString("_quc_subpage_show_phone", showPhone);
        bundle.putString("_quc_subpage_send_sms_vt", sendSmsVt);
        return bundle;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The context is cached before initViews because every listener and helper call in this
        // class uses it.
        context = getContext();


        initViews();


    }

    private void initViews() {
        setTitle(ResourceIds.ResString.qihoo_accounts_sms_verify_login);

        phoneText = findView(ResourceIds.ResId.sms_verify_captcha_phone);
        captchaInput = findView(ResourceIds.ResId.sms_verify_captcha_text);
        captchaDeleteButton = findView(ResourceIds.ResId.sms_verify_captcha_delete);
        sendCaptchaButton = findView(ResourceIds.ResId.sms_verify_captcha_send_click);

        captchaInput.setOnKeyListener(captchaKeyListener);
        captchaInput.addTextChangedListener(new ClearButtonWatcher(captchaDeleteButton));
        captchaDeleteButton.setOnClickListener(this);
        sendCaptchaButton.setOnClickListener(this);

        loginButton = findView(ResourceIds.ResId.sms_verify_login_click);
        loginButton.setOnClickListener(this);

        captchaLayout = findView(ResourceIds.ResId.sms_verify_login_captcha_layout);
        loginCaptchaInput = findView(ResourceIds.ResId.sms_verify_login_captcha_text);
        loginCaptchaDeleteButton = findView(ResourceIds.ResId.sms_verify_login_delete_captcha_btn);
        captchaImage = findView(ResourceIds.ResId.sms_verify_login_captcha_imageView);
        loginCaptchaInput.setOnKeyListener(loginCaptchaKeyListener);
        loginCaptchaInput.addTextChangedListener(new ClearButtonWatcher(loginCaptchaDeleteButton));
        loginCaptchaDeleteButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);

        //协议
        protocolText = findView(ResourceIds.ResId.sms_verify_protocal);
        ProtocolTagHandler protocolTagHandler = new ProtocolTagHandler(context);
        protocolTagHandler.setLinkColor(context.getResources().getColor(ResourceIds.ResColor.qihoo_accounts_green));
        // The protocol string resource is parsed as HTML, with ProtocolTagHandler handling its
        // tags and colouring links green; LinkMovementMethod makes those links clickable.
        protocolText.setText(Html.fromHtml(context.getResources().getString(ResourceIds.ResString.qihoo_accounts_sms_verify_login_protocal), null, protocolTagHandler));
        protocolText.setMovementMethod(new LinkMovementMethod());

    }


    @SuppressWarnings("unchecked")
    private <T> T findView(int qucResId) {
        View v = findViewById(qucResId);
        return v == null ? null : (T) v;
    }

    /**
     * Despite its name, this dismisses loadingDialog (the SMS resend progress); the login dialog
     * is dismissed by onDetach.
     */
    private void dismissLoginDialog() {
        AccountUiHelper.dismissDialogSafely(context, loadingDialog);
    }

    @Override
    public void onDetach() {
        AccountUiHelper.dismissDialogSafely(context, loginDialog);
    }

    private final void showError(int errCode, int errorSubNo, String message) {
        AccountUiHelper.showErrorToast(context, 4, errCode, errorSubNo, message);
    }

    private class QihooUrlSpan extends URLSpan {
        protected QihooUrlSpan() {
            super((String) null);

        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }
    }

    private void doLogin() {
        // The keyboard is hidden before the verifying check, so even an ignored press closes it.
        AccountUiHelper.hideKeyboard(context, captchaInput);

        if (verifying) {
            return;
        }

        String smsCode = captchaInput.getText().toString();
        if (!AccountUiHelper.checkCaptchaNotEmpty(context, smsCode)) {
            return;
        }

        //获取图形验证用的验证码和凭证
        String imgCaptchaText = captchaInfo != null ? loginCaptchaInput.getText().toString() : "";

        // The captcha id is sent only together with non-empty text; an empty captcha is stopped by
        // the check below.
        String imgCaptchaKey = (captchaInfo != null && !TextUtils.isEmpty(imgCaptchaText)) ? captchaInfo.captchaId : "";


        if (captchaInfo != null) {
            //检查验证码格式是否正确
            if (!AccountUiHelper.checkCaptchaNotEmpty(context, imgCaptchaText)) {
                return;
            }
        }
        // verifying is set before the request so key and button presses during the round trip
        // return early; the dialog's timeout resets it through cancelListener.
        verifying = true;
        loginDialog = AccountUiHelper.showDoingDialog(context, 1);
        loginDialog.setOnTimeoutListener(cancelListener);

        // A new request is built for each attempt, with callbacks delivered on the main looper so
        // the listeners can touch views directly.
        AccountLoginRequest request = new AccountLoginRequest(context.getApplicationContext(), AccountConfig.getDefault(), getContext().getMainLooper(), smsListener);
        request.login(countryCode + phone, smsCode, imgCaptchaKey, imgCaptchaText);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.ResId.sms_verify_captcha_delete) {
            captchaInput.setText("");
            AccountUiHelper.requestFocusView(captchaInput);
            AccountUiHelper.showKeyboard(context, captchaInput);
        } else if (id == ResourceIds.ResId.sms_verify_login_click) {
            doLogin();//登录
        } else if (id == ResourceIds.ResId.sms_verify_captcha_send_click) {
            //重新发送验证码
            requestSmsCode();
        } else if (id == ResourceIds.ResId.sms_verify_login_delete_captcha_btn) {
            //手机图形验证码
            loginCaptchaInput.setText("");
            AccountUiHelper.requestFocusView(loginCaptchaInput);
            AccountUiHelper.showKeyboard(context, loginCaptchaInput);
        } else if (id == ResourceIds.ResId.sms_verify_login_captcha_imageView) {
            requestCaptcha();
        }
    }


    /**
     * Keeping the CaptchaData switches doLogin into captcha mode; the layout is made visible
     * before decoding, so it stays visible even if decoding fails.
     */
    private final void showCaptcha(CaptchaData captchaInfo) {
        this.captchaInfo = captchaInfo;

        captchaLayout.setVisibility(VISIBLE);

        byte[] captchaContent = captchaInfo.imageData;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The full-size image is decoded as ARGB_8888 with no downsampling.
            opt.inSampleSize = 1;
            // If the decode returns null, setDensity throws, the exception is caught, the previous
            // image is cleared and a load error is shown.
            Bitmap bm = BitmapFactory.decodeByteArray(captchaContent, 0, captchaContent.length, opt);
            // Marking the bitmap as 240 dpi scales its intrinsic size by screen density / 240,
            // e.g. twice the pixel size on a 480 dpi screen.
            bm.setDensity(240);
            captchaImage.setImageBitmap(bm);
            captchaImage.setAdjustViewBounds(true);
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable t) {
            captchaImage.setImageBitmap(null);
            showCaptchaLoadError(0);
        }
    }

    private final void showCaptchaLoadError(int errorNo) {
        AccountUiHelper.showErrorToast(context, 1, 10002, 201011, "");
    }

    private final void requestCaptcha() {
        // Taps on the image while a fetch is in flight are ignored; both captchaListener callbacks
        // clear the flag.
        if (!fetchingCaptcha) {
            fetchingCaptcha = true;
            CaptchaRequest request = new CaptchaRequest(context.getApplicationContext(), AccountConfig.getDefault(), context.getMainLooper(), captchaListener);
            request.request();
        }
    }

    /**
     * Resends the SMS code to the same number, using the sendSmsType taken from the arguments.
     */
    private void requestSmsCode() {
        AccountUiHelper.hideKeyboard(context, captchaInput);

        if (!sending) {
            sending = true;
            loadingDialog = AccountUiHelper.showDoingDialog(context, 4);
            loadingDialog.setOnTimeoutListener(dismissListener);

            // Created on first use and reused, so every resend goes through the same request
            // object and sendCodeListener.
            if (smsRequest == null) {
                smsRequest = new SmsCodeRequest(context, AccountConfig.getDefault(), sendCodeListener);
            }


            smsRequest.resendCode(countryCode + phone, sendSmsType);
        }
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);

        // Must run after onFinishInflate, since phoneText and sendCaptchaButton are used below.
        countryCode = arguments.getString("_quc_subpage_country_code");

        phone = arguments.getString("_quc_subpage_phone");

        sendSmsType = arguments.getString("_quc_subpage_send_sms_vt");

        String showPhone = arguments.getString("_quc_subpage_show_phone");
        // Shows the server-supplied display form of the phone when present, otherwise the raw
        // number.
        phoneText.setText(TextUtils.isEmpty(showPhone) ? phone : showPhone);

        // The countdown starts when the flag is true or missing; the send screen passes true so
        // the resend button is locked right after the first SMS.
        if (arguments.getBoolean("_quc_subpage_count_down", true)) {
            AccountUiHelper.registerSmsObserver(context, captchaInput);
            AccountUiHelper.startSmsCountdown(context, sendCaptchaButton);
        }
    }


    private final void finishLogin(AccountInfo accountInfo) {
        notifyResult(accountInfo);
    }


    private final void showLoginError(int errorNo, int errorSubNo, String errorMsg, JSONObject data) {
        // The error toast is shown only when the base class's reportError returns true.
        if (reportError(errorNo, errorSubNo, errorMsg)) {
            AccountUiHelper.showErrorToast(context, 1, errorNo, errorSubNo, errorMsg);
        }
    }


    @Override
    public void onRemove() {
        super.onRemove();
        AccountUiHelper.dismissDialog(loadingDialog);
        AccountUiHelper.dismissDialog(loginDialog);
    }
}
