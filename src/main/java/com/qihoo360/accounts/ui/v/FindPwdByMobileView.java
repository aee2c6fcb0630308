/*
 * Runs the first step of password recovery for a phone number. The Next button validates the
 * number, and the captcha text once a captcha is shown, then sends an SMS code request. Its
 * listener either moves to the captcha step screen with the result or fetches an image captcha and
 * reveals its row. The flags sending and fetchingCaptcha block a second request of either kind
 * while one is pending, and every listener callback clears its flag. onFinishInflate must run
 * before setArguments or any click, since it looks up the views they use.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.ResourceIds;
import com.qihoo360.accounts.service.request.CaptchaRequest;
import com.qihoo360.accounts.service.request.SmsCodeRequest;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.config.error.RequestError;
import com.qihoo360.accounts.service.request.listener.CaptchaRequestListener;
import com.qihoo360.accounts.service.request.listener.SmsCodeListener;
import com.qihoo360.accounts.service.request.model.CaptchaData;
import com.qihoo360.accounts.ui.b.AccountUiHelper;

/**
 * 找回密码第一步：输入手机号（服务器要求时再输入图形验证码），把短信验证码发到手机，然后进入
 * "findpwd_by_phone_captch"。
 */
public class FindPwdByMobileView extends BaseUsercenterLayout implements View.OnClickListener {
    private Context context;
    private SelectCountriesItemView countrySelector;
    private EditText phoneInput;
    private View captchaLayout;
    private EditText captchaInput;
    private ImageView captchaImage;
    /**
     * Null until a captcha has loaded. Once it is set, sendSms requires captcha text and sends
     * this captcha's id with it, so a non-null value means the server asked for a captcha.
     */
    private CaptchaData captchaInfo = null;
    private boolean fetchingCaptcha = false;
    private boolean sending = false;
    private SmsCodeRequest smsRequest;
    private TimeoutDialog sendDialog;

    /**
     * Each outcome clears sending and closes the progress dialog first, so the Next button works
     * again whatever the result.
     */
    private final SmsCodeListener sendCodeListener = new SmsCodeListener() {

        @Override
        public void onSmsSent(RequestError res, boolean firstTime) {
            sending = false;
            AccountUiHelper.dismissDialogSafely(context, sendDialog);
            // The next screen gets the country code and the trimmed phone number as typed, plus
            // showPhone and vt from the result.
            navigateTo("findpwd_by_phone_captch", FindPwdByMobileCaptchaView.createArguments(
                    countrySelector.getCountryCode(), phoneInput.getText().toString().trim(), res.showPhone, res.vt));
        }

        @Override
        public void onSmsNeedCaptcha() {
            sending = false;
            AccountUiHelper.dismissDialogSafely(context, sendDialog);
            // The server wants a captcha; loading one makes captchaInfo non-null, so the next tap
            // on Next sends the captcha text.
            requestCaptcha();
        }

        @Override
        public void onSmsWrongCaptcha() {
            sending = false;
            AccountUiHelper.dismissDialogSafely(context, sendDialog);
            // A fresh image replaces the rejected one, since the user has to retype against it.
            requestCaptcha();
            Toast.makeText(context, getResources().getText(ResourceIds.ResString.qihoo_accounts_login_error_captcha), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSmsError(int errCode, int errorSubNo, String errMsg) {
            sending = false;
            AccountUiHelper.dismissDialogSafely(context, sendDialog);
            AccountUiHelper.showErrorToast(context, 1, errCode, errorSubNo, errMsg);
        }
    };

    private final CaptchaRequestListener captchaListener = new CaptchaRequestListener() {

        @Override
        public void onCaptchaLoaded(CaptchaData captchaData) {
            fetchingCaptcha = false;
            captchaInfo = captchaData;
            captchaLayout.setVisibility(VISIBLE);
            // The captcha arrives as encoded image bytes, which are decoded whole into a bitmap.
            Bitmap bm = BitmapFactory.decodeByteArray(captchaData.imageData, 0, captchaData.imageData.length);
            captchaImage.setImageBitmap(bm);
        }

        @Override
        public void onCaptchaFailed(int errorNo) {
            fetchingCaptcha = false;
            // A failure leaves the captcha row and captchaInfo as they were; tapping the image
            // tries again.
            AccountUiHelper.showErrorToast(context, 1, 10002, 201011, "");
        }
    };

    public FindPwdByMobileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();
        setTitle(ResourceIds.ResString.qihoo_accounts_webview_findpwd);

        countrySelector = (SelectCountriesItemView) findViewById(ResourceIds.ResId.qihoo_accounts_select_country_item_view);
        phoneInput = (EditText) findViewById(R.id.findpwd_by_mobile_text);
        captchaLayout = findViewById(R.id.findpwd_by_mobile_captcha_layout);
        captchaInput = (EditText) findViewById(R.id.findpwd_by_mobile_captcha_text);
        captchaImage = (ImageView) findViewById(R.id.findpwd_by_mobile_captcha_imageView);
        // Tapping the captcha image fetches a new one.
        captchaImage.setOnClickListener(this);
        findViewById(R.id.findpwd_by_mobile_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.findpwd_by_mobile_next) {
            sendSms();
        } else if (view.getId() == R.id.findpwd_by_mobile_captcha_imageView) {
            requestCaptcha();
        }
    }

    private void sendSms() {
        // The keyboard is hidden even when the tap is then ignored below.
        AccountUiHelper.hideKeyboard(context, phoneInput);
        // While a send is pending, further taps do nothing until the listener answers.
        if (sending) {
            return;
        }
        String phone = phoneInput.getText().toString();
        if (!AccountUiHelper.isValidPhone(context, phone, countrySelector.getPattern())) {
            return;
        }
        // Without a captcha, empty text and an empty id go with the request.
        String imgCapText = captchaInfo != null ? captchaInput.getText().toString() : "";
        if (captchaInfo != null && !AccountUiHelper.checkCaptchaNotEmpty(context, imgCapText)) {
            return;
        }
        // Set before the request, so a repeated tap during the network call returns early.
        sending = true;
        sendDialog = AccountUiHelper.showDoingDialog(context, 5);
        // One request object, built on the application context, is kept and reused for later
        // sends.
        if (smsRequest == null) {
            smsRequest = new SmsCodeRequest(context.getApplicationContext(), AccountConfig.getDefault(), sendCodeListener);
        }
        // The number sent is the trimmed country code directly followed by the trimmed phone; a
        // code "+86" and " 1380000 " give "+861380000".
        smsRequest.sendCode(countrySelector.getCountryCode().trim() + phone.trim(),
                captchaInfo != null ? captchaInfo.captchaId : "", imgCapText, true);
    }

    private void requestCaptcha() {
        // Only one captcha fetch runs at a time; a tap while one is loading does nothing.
        if (!fetchingCaptcha) {
            fetchingCaptcha = true;
            // The request is given the main looper along with the listener, and the listener
            // updates views.
            new CaptchaRequest(context.getApplicationContext(), AccountConfig.getDefault(), context.getMainLooper(), captchaListener).request();
        }
    }

    @Override
    public void addDividerMargins() {
        super.addDividerMargins();
        // The country row's text is refreshed after the base layout has adjusted its dividers.
        countrySelector.updateCountryText();
    }

    /**
     * The sign-in screen passes the account typed there as default_phone_number.
     */
    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        // supportOverseaType, a field of the base class, decides whether the country picker shows.
        countrySelector.setVisibility(supportOverseaType ? View.VISIBLE : View.GONE);
        String phone = arguments.getString("default_phone_number");
        // A number the user already typed is kept; the passed number fills only an empty field.
        if (!TextUtils.isEmpty(phone) && phoneInput.getText().length() == 0) {
            phoneInput.setText(phone);
        }
    }

    @Override
    public void onRemove() {
        super.onRemove();
        // Closes the progress dialog if the view goes away while a send is pending.
        AccountUiHelper.dismissDialog(sendDialog);
    }
}
