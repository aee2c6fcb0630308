/*
 * Runs the first step of SMS-code login: the user enters a phone number, optionally with a country
 * chosen by a selector, and sendSms asks SmsCodeRequest to send a code. sendCodeListener reacts to
 * the result. On success it navigates to "sms_code_login_view" with arguments built by
 * SmsVerifyLoginView.createArguments. On a captcha demand, a wrong captcha or an error it loads a
 * graphic captcha through captchaListener. The sending and fetchingCaptcha flags block overlapping
 * requests and are cleared in each callback, and after the first captcha loads every send must
 * carry its text.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.qihoo360.accounts.ResourceIds;
import com.qihoo360.accounts.service.request.CaptchaRequest;
import com.qihoo360.accounts.service.request.SmsCodeRequest;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.config.error.RequestError;
import com.qihoo360.accounts.service.request.listener.CaptchaRequestListener;
import com.qihoo360.accounts.service.request.listener.SmsCodeListener;
import com.qihoo360.accounts.service.request.model.CaptchaData;
import com.qihoo360.accounts.ui.b.AccountUiHelper;

public class SmsVerifySendCodeView extends BaseUsercenterLayout implements View.OnClickListener {
    private Context context;
    private final String tag = SmsVerifySendCodeView.class.getSimpleName();
    /**
     * Supplies the country code and the phone pattern used by sendSms; it is shown only when
     * supportOverseaType is set.
     */
    private SelectCountriesItemView countrySelector;
    private EditText phoneInput;
    private Button phoneDeleteButton;
    private Button sendButton;
    private View captchaLayout;
    private EditText captchaInput;
    private Button captchaDeleteButton;
    private ImageView captchaImage;
    /**
     * Null until the first captcha loads and never reset here; once set, sendSms requires captcha
     * text on every attempt.
     */
    private CaptchaData captchaInfo = null;
    private boolean fetchingCaptcha = false;
    private boolean sending = false;
    private SmsCodeRequest smsRequest;
    private TimeoutDialog sendDialog;

    /**
     * Runs when the send progress dialog times out; it clears sending so the user can retry even
     * if the SMS request never replies.
     */
    private final TimeoutDialog.TimeoutListener dismissListener = new TimeoutDialog.TimeoutListener() {
        @Override
        public void onTimeout(Dialog dialog) {
            sending = false;
            dialog.dismiss();
        }
    };
    private final SmsCodeListener sendCodeListener = new SmsCodeListener() {

        @Override
        public void onSmsSent(RequestError res, boolean firstTime) {
            sending = false;
            dismissSendDialog();


            // Passes countDown true so the next screen starts the resend countdown at once, along
            // with the server's display phone and its vt, which that screen uses when it resends.
            navigateTo("sms_code_login_view", SmsVerifyLoginView
                    .createArguments(countrySelector.getCountryCode(), phoneInput.getText().toString(), true, res
                            .showPhone, res.vt));
        }

        @Override
        public void onSmsNeedCaptcha() {
            sending = false;
            dismissSendDialog();
            // No toast here: showing the captcha section is the user's cue to enter the image text
            // and send again.
            requestCaptcha();
        }

        @Override
        public void onSmsWrongCaptcha() {
            sending = false;
            dismissSendDialog();
            requestCaptcha();

            Toast.makeText(context, getResources().getText(ResourceIds.ResString.qihoo_accounts_login_error_captcha), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSmsError(int errCode, int errorSubNo, String errMsg) {
            sending = false;
            dismissSendDialog();
            // Any send error also fetches a captcha, so the captcha section appears after the
            // first failure even if the server did not ask for one.
            requestCaptcha();

            // Error type 1 is shown with the server's code, sub-code and message.
            AccountUiHelper.showErrorToast(context, 1, errCode, errorSubNo, errMsg);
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

    public SmsVerifySendCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Cached before initViews because the listeners and helper calls all use it.
        context = getContext();

        initViews();


    }

    private void initViews() {
        setTitle(ResourceIds.ResString.qihoo_accounts_sms_verify_login);

        //phone
        countrySelector = findView(ResourceIds.ResId.qihoo_accounts_select_country_item_view);
        phoneInput = findView(ResourceIds.ResId.sms_verify_login_mobile_text);
        phoneDeleteButton = findView(ResourceIds.ResId.sms_verify_by_mobile_delete_tel);
        phoneInput.setOnKeyListener(phoneKeyListener);
        phoneInput.addTextChangedListener(new ClearButtonWatcher(phoneDeleteButton));
        phoneDeleteButton.setOnClickListener(this);
        // captcha
        captchaLayout = findView(ResourceIds.ResId.sms_verify_login_captcha_layout);
        captchaInput = findView(ResourceIds.ResId.sms_verify_login_captcha_text);
        captchaDeleteButton = findView(ResourceIds.ResId.sms_verify_login_delete_captcha_btn);
        captchaImage = findView(ResourceIds.ResId.sms_verify_login_captcha_imageView);
        captchaInput.setOnKeyListener(captchaKeyListener);
        captchaInput.addTextChangedListener(new ClearButtonWatcher(captchaDeleteButton));
        captchaDeleteButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);


        sendButton = findView(ResourceIds.ResId.sms_verify_send_click);
        sendButton.setOnClickListener(this);


    }

    @SuppressWarnings("unchecked")
    private <T> T findView(int qucResId) {
        View v = findViewById(qucResId);
        return v == null ? null : (T) v;
    }

    private final OnKeyListener phoneKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;

            // An Enter ACTION_DOWN is consumed and the send runs on ACTION_UP, so one key press
            // sends once; other keys return false and reach the EditText.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                AccountUiHelper.hideKeyboard(context, phoneInput);
                phoneInput.setSelection(phoneInput.getText().toString().length());//光标移到最右边

                sendSms();
                handled = true;
            }
            return handled;
        }
    };

    private final OnKeyListener captchaKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Same Enter handling as the phone field: the captcha field can submit the send
                // directly.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                AccountUiHelper.hideKeyboard(context, captchaInput);
                captchaInput.setSelection(captchaInput.getText().toString().length());//光标移到最右边

                sendSms();
                handled = true;
            }
            return handled;
        }

    };

    private void dismissSendDialog() {
        AccountUiHelper.dismissDialogSafely(context, sendDialog);
    }

    private void sendSms() {
        // Both keyboards are hidden before the sending check, so a press during a pending send
        // still closes them.
        AccountUiHelper.hideKeyboard(context, phoneInput);
        AccountUiHelper.hideKeyboard(context, captchaInput);

        if (sending) {
            return;
        }

        final String phone = phoneInput.getText().toString();

        // Invalid numbers stop here; the phone is checked against the selected country's pattern.
        if (!AccountUiHelper.isValidPhone(context, phone, countrySelector.getPattern())) {
            return;
        }

        // Captcha text and id are sent only after a captcha has loaded, and the id only when the
        // text is non-empty; otherwise both are empty strings.
        String imgCapText = captchaInfo != null ? captchaInput.getText().toString() : "";
        String imgCapKey = (captchaInfo != null && !TextUtils.isEmpty(imgCapText)) ? captchaInfo.captchaId : "";

        if (captchaInfo != null) {
            //检查验证码格式是否正确
            if (!AccountUiHelper.checkCaptchaNotEmpty(context, imgCapText)) {
                return;
            }
        }

        // Set before the dialog and request so that Enter or button presses during the round trip
        // return early.
        sending = true;

        sendDialog = AccountUiHelper.showDoingDialog(context, 5);
        sendDialog.setOnTimeoutListener(dismissListener);

        if (smsRequest == null) {
            // Created once and reused, so every send goes through sendCodeListener.
            smsRequest = new SmsCodeRequest(context.getApplicationContext(), AccountConfig.getDefault(), sendCodeListener);
        }
        // Country code and phone are trimmed and joined with no separator, e.g. " +1" and "5550000
        // " become "+15550000".
        smsRequest.sendCode(countrySelector.getCountryCode().trim() + phone.trim(), imgCapKey, imgCapText, true);

    }

    //获取图形验证码
    private final void requestCaptcha() {
        if (!fetchingCaptcha) {
            fetchingCaptcha = true;
            CaptchaRequest request = new CaptchaRequest(context.getApplicationContext(), AccountConfig.getDefault(), context.getMainLooper(), captchaListener);
            request.request();
        }
    }


    /**
     * Storing the CaptchaData makes sendSms require captcha text from now on; the layout is
     * revealed before decoding, so it stays visible if decoding fails.
     */
    private final void showCaptcha(CaptchaData captchaInfo) {
        this.captchaInfo = captchaInfo;

        captchaLayout.setVisibility(VISIBLE);

        byte[] captchaContent = captchaInfo.imageData;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opt.inSampleSize = 1;
            Bitmap bm = BitmapFactory.decodeByteArray(captchaContent, 0, captchaContent.length, opt);
            // Marked as 240 dpi, so its drawn size scales with screen density / 240.
            bm.setDensity(240);
            captchaImage.setImageBitmap(bm);
            captchaImage.setAdjustViewBounds(true);
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);// 全部显示
        } catch (Throwable t) {
            captchaImage.setImageBitmap(null);
            // A null decode result throws at setDensity and lands here, clearing the old image and
            // showing the load-error toast.
            showCaptchaLoadError(0);
        }
    }

    private final void showCaptchaLoadError(int errorNo) {
        AccountUiHelper.showErrorToast(context, 1, 10002, 201011, "");
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds.ResId.sms_verify_send_click) {
            sendSms();
        } else if (id == ResourceIds.ResId.sms_verify_login_captcha_imageView) {
            //图形验证码
            requestCaptcha();
        } else if (id == ResourceIds.ResId.sms_verify_login_delete_captcha_btn) {
            //图形验证码删除
            captchaInput.setText("");
            AccountUiHelper.requestFocusView(captchaInput);
            AccountUiHelper.showKeyboard(context, captchaInput);
        } else if (id == ResourceIds.ResId.sms_verify_by_mobile_delete_tel) {
            //phone删除
            phoneInput.setText("");
            AccountUiHelper.requestFocusView(phoneInput);
            AccountUiHelper.showKeyboard(context, phoneInput);
        }
    }

    @Override
    public void addDividerMargins() {
        super.addDividerMargins();
        // Also refreshes the country selector's text whenever the base class adds divider margins.
        countrySelector.updateCountryText();
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        // Country selector visibility depends on supportOverseaType, a base-class flag, so it is
        // refreshed each time arguments arrive.
        updateCountryVisibility();
    }

    private void updateCountryVisibility() {
        if (supportOverseaType) {
            countrySelector.setVisibility(View.VISIBLE);
        } else {
            countrySelector.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRemove() {
        super.onRemove();
        // Dismisses any pending send dialog when the view is removed.
        AccountUiHelper.dismissDialog(sendDialog);
    }
}
