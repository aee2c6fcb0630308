/*
 * A login screen that reads an account and a password, checks them locally and sends an
 * AccountLoginRequest. A captcha is also read once the server asks for one. Request callbacks
 * arrive on the main looper. onFinishInflate looks up the views and attaches the listeners, so it
 * must run before setArguments, which writes into the account and password fields and may start an
 * automatic login. The loginInProgress and captchaLoading flags stop duplicate requests, and each
 * matching callback clears its flag. Login errors become toasts or error dialogs whose OK button
 * can lead to email activation, an external app or a stored URL; a success is passed on through
 * notifyResult.
 */
package com.qihoo360.accounts.ui.v;

import android.app.Activity;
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.accounts.ResourceIds;
import com.qihoo360.accounts.service.request.AccountLoginRequest;
import com.qihoo360.accounts.service.request.CaptchaRequest;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.listener.CaptchaRequestListener;
import com.qihoo360.accounts.service.request.listener.LoginListener;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.service.request.model.CaptchaData;
import com.qihoo360.accounts.ui.b.AccountUiHelper;

import org.json.JSONObject;

public class LoginView extends BaseUsercenterLayout implements View.OnClickListener, ActionSheet.OnItemClickListener {

    /**
     * Static, so the show or hide choice is shared by every LoginView and outlives a single
     * screen; updatePasswordVisibility applies it to the field.
     */
    private static boolean passwordVisible = false;

    /**
     * Null until the first captcha loads, and only showCaptchaImage assigns it. Once set, login
     * demands captcha text, and each login error fetches a fresh image.
     */
    private CaptchaData captcha;
    private Bundle arguments;

    protected Context context;

    protected QAccountEditText accountEdit;
    private EditText passwordEdit;
    private Button deletePasswordBtn;
    private Button showPasswordBtn;
    private View captchaLayout;
    private EditText captchaEdit;
    private Button deleteCaptchaBtn;
    private ImageView captchaImage;
    private Dialog errorDialog;
    protected SelectCountriesItemView countrySelectView;

    /**
     * Size code sent with every login request; setArguments replaces it with the
     * user_head_icon_size argument.
     */
    protected String userHeadIconSize = "s";

    public TimeoutDialog waitDialog;
    protected TextView titleView2;
    /**
     * Set just before a login request is sent, and cleared by every login callback and by the wait
     * dialog's timeout.
     */
    private boolean loginInProgress;
    private boolean captchaLoading;

    /**
     * The keys must match what setArguments reads. Passing this Bundle to setArguments fills both
     * fields and logs in when both strings are non-empty.
     */
    public static Bundle createAutoLoginArguments(String userName, String psw) {
        Bundle arguments = new Bundle();
        arguments.putString("_quc_subpage_auto_login_account", userName);
        arguments.putString("_quc_subpage_auto_login_pwd", psw);
        arguments.putBoolean("_quc_subpage_auto_login", true);
        return arguments;
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picking an entry from the account drop-down moves focus to the password field.
     */
    private final QAccountEditText.SelectedCallback selectedCallback = new QAccountEditText.SelectedCallback() {
        @Override
        public void onSelected() {
            AccountUiHelper.requestFocusView(passwordEdit);
        }
    };

    /**
     * On timeout only the flag is cleared, so the user can tap login again even though the first
     * request may still answer later.
     */
    private final TimeoutDialog.TimeoutListener dialogDismissListener = new TimeoutDialog.TimeoutListener() {
        @Override
        public void onTimeout(Dialog d) {
            loginInProgress = false;
        }
    };

    /**
     * Consumes both Enter down and up. Each one moves focus to the password field, shows the
     * keyboard and puts the caret after the last character.
     */
    private final OnKeyListener accountKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keycode, KeyEvent event) {
            boolean result = false;
            if (keycode == KeyEvent.KEYCODE_ENTER) {
                AccountUiHelper.requestFocusView(passwordEdit);
                AccountUiHelper.showKeyboard(context, passwordEdit);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                result = true;
            }
            return result;
        }
    };

    /**
     * Enter's down and up events are both consumed, but only the up event runs login().
     */
    private final OnKeyListener enterKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keycode, KeyEvent event) {
            boolean result = false;
            if (keycode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                AccountUiHelper.hideKeyboard(context, (View) passwordEdit);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                login();
                result = true;
            }
            return result;
        }
    };

    private final LoginListener loginCallback = new LoginListener() {
        @Override
        public void onLoginSuccess(final AccountInfo info) {
            loginInProgress = false;
            // The account reported onward is the text in the field, set onto the server's
            // AccountInfo before the result is passed on.
            info.account = accountEdit.getText().toString();
            handleLoginResult(info);
        }

        @Override
        public void onLoginError(final int errorType, final int errorCode, final String errorDesp, JSONObject extra) {
            loginInProgress = false;
            dismissWaitDialog();
            // A captcha is refetched only if one was already on screen; onNeedCaptcha and
            // onWrongCaptcha below always fetch one, which also makes the captcha row appear.
            if (captcha != null) { // 登录失败，刷新验证码
                requestCaptcha();
            }
            showLoginError(errorType, errorCode, errorDesp, extra);
        }

        @Override
        public void onNeedCaptcha() {
            loginInProgress = false;
            dismissWaitDialog();
            requestCaptcha();
        }

        @Override
        public void onWrongCaptcha() {
            loginInProgress = false;
            dismissWaitDialog();
            requestCaptcha();
            Toast.makeText(context, getResources().getText(ResourceIds.ResString.qihoo_accounts_login_error_captcha), Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        public void onAccountNotice(final String qid, final String errorDesp) {
            loginInProgress = false;
            dismissWaitDialog();
            // The notice description serves as the target address. When it is empty, one is built
            // from the account text after the first @. With no @, indexOf gives -1, so
            // substring(0) appends the whole account.
            String targetUrl = errorDesp;
            if (TextUtils.isEmpty(targetUrl)) {
                String account = accountEdit.getText().toString();
                int index = account.indexOf("@");
                targetUrl = "http://mail." + account.substring((index + 1), account.length());
            }
            AccountUiHelper.setAccountName(context, targetUrl);
            AccountUiHelper.setAccountToken(context, qid);
            // The listener is built for 20109, so this dialog's OK button runs goEmailActivation.
            errorDialog = AccountUiHelper.showErrorDialog(context, createErrorDialogListener(20109), 1,
                    10002, 20109, "");
        }

        @Override
        public void onLoginRedirect(final int errorCode, final String errorStr, final JSONObject extra) {
            loginInProgress = false;
            dismissWaitDialog();
            // optString yields an empty string when downloadUrl is missing. The OK button opens
            // this stored URL only if launching the security app fails.
            AccountUiHelper.setTargetUrl(extra.optString("downloadUrl"));
            errorDialog = AccountUiHelper.showErrorDialog(context, createErrorDialogListener(155000), 1,
                    10000, 155000, errorStr);
        }
    };

    private final CaptchaRequestListener captchaCallback = new CaptchaRequestListener() {
        @Override
        public void onCaptchaLoaded(final CaptchaData data) {
            // The flag is cleared before the image is shown, so a tap on the image can request a
            // fresh one at once.
            captchaLoading = false;
            showCaptchaImage(data);
        }

        @Override
        public void onCaptchaFailed(final int errorCode) {
            captchaLoading = false;
            LoginView.this.onCaptchaFailed(errorCode);
        }
    };

    protected void showCountrySelect() {
        countrySelectView.setVisibility(View.VISIBLE);
    }

    protected void hideCountrySelect() {
        countrySelectView.setVisibility(View.GONE);
    }

    private void updatePasswordVisibility() {
        // HideReturnsTransformationMethod shows the characters as plain text, and the button label
        // names the opposite action.
        if (passwordVisible) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordBtn.setText(ResourceIds.ResString.qihoo_accounts_hide_password);
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordBtn.setText(ResourceIds.ResString.qihoo_accounts_show_password);
        }
    }

    private void goFindPassword() {
        // There are three outcomes. A non-empty account matching the phone pattern opens the phone
        // reset page filled with it. Any other non-empty account opens the general find-password
        // page. An empty account opens the phone reset page with an empty number.
        if (!TextUtils.isEmpty(getAccount().trim())) {
            if (AccountUiHelper.isPhoneMatch(context, getAccount().trim(), "^(\\+\\d+)|\\d+$")) {
                String phoneNum = getAccount().trim();
                Bundle bundle = new Bundle();
                bundle.putString("default_phone_number", phoneNum);
                navigateTo("findpwd_by_phone", bundle);
            } else {
                AccountUiHelper.openFindPasswordPage(context, getAccount().trim());
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("default_phone_number", getAccount().trim());
            navigateTo("findpwd_by_phone", bundle);
        }
    }

    /**
     * Every button closes the dialog. Only OK acts: 20109 goes to email activation, 155000
     * launches the security app or, failing that, opens the URL stored by onLoginRedirect. Any
     * other code just closes.
     */
    private View.OnClickListener createErrorDialogListener(final int errorCode) {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final int viewId = v.getId();
                if (viewId == ResourceIds.ResId.add_accounts_dialog_error_title_icon) {
                    dismissErrorDialog();
                } else if (viewId == ResourceIds.ResId.add_accounts_dialog_error_cancel_btn) {
                    dismissErrorDialog();
                } else if (viewId == ResourceIds.ResId.add_accounts_dialog_error_ok_btn) {
                    dismissErrorDialog();
                    // 激活邮箱
                    if (errorCode == 20109) {
                        goEmailActivation();
                    } else {
                        if (errorCode == 155000) {
                            if (!AccountUiHelper.launchSecurityApp(context)) {
                                AccountUiHelper.openTargetUrl(context);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The context is cached here, before any of the listeners that read it can fire.
        context = this.getContext();
        initViews();
        // The watchers are added after initViews because they use the edit fields and delete
        // buttons it looks up.
        addPasswordWatcher();
        addCaptchaWatcher();
    }

    private void initViews() {

        View rightBtn = findViewById(ResourceIds.ResId.qihoo_accounts_top_right);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);
        passwordEdit = (EditText) findViewById(ResourceIds.ResId.login_password);
        passwordEdit.setOnKeyListener(enterKeyListener);
        findViewById(ResourceIds.ResId.login_click).setOnClickListener(this);
        titleView2 = (TextView) findViewById(ResourceIds.ResId.qihoo_accounts_top_title);
        titleView2.setText(ResourceIds.ResString.qihoo_accounts_login_top_title);
        deletePasswordBtn = (Button) findViewById(ResourceIds.ResId.login_delete_password);
        deletePasswordBtn.setOnClickListener(this);
        showPasswordBtn = (Button) findViewById(ResourceIds.ResId.login_show_password);
        showPasswordBtn.setOnClickListener(this);
        captchaLayout = findViewById(ResourceIds.ResId.login_captcha_layout);
        captchaEdit = (EditText) findViewById(ResourceIds.ResId.login_captcha_text);
        captchaEdit.setOnKeyListener(enterKeyListener);
        deleteCaptchaBtn = (Button) findViewById(ResourceIds.ResId.login_delete_captcha_btn);
        deleteCaptchaBtn.setOnClickListener(this);
        captchaImage = (ImageView) findViewById(ResourceIds.ResId.login_captcha_imageView);
        captchaImage.setOnClickListener(this);

        final RelativeLayout accountLayout = (RelativeLayout) findViewById(ResourceIds.ResId.qihoo_accounts_login_account_layout);
        accountEdit = (QAccountEditText) findViewById(ResourceIds.ResId.login_qaet_account);
        accountEdit.setLoginStatBoolean(true);
        // The key listener sits on the surrounding layout rather than on the account field itself.
        accountLayout.setOnKeyListener(accountKeyListener);
        accountLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.requestFocusView(accountEdit.getTextView());
                AccountUiHelper.showKeyboard(context, accountEdit.getTextView());
                // Returning false lets the touch continue to the child views after focus and
                // keyboard are set.
                return false;
            }
        });

        // 布局测量完成后，下拉列表宽度与账号布局一致
        accountLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Before the first layout the width is 0, so the listener stays registered and
                // retries on the next frame. Once the sizes are applied, it removes itself.
                // Returning true lets every frame draw.
                if (accountLayout.getMeasuredWidth() != 0) {
                    accountEdit.setDropDownWidth(accountLayout.getMeasuredWidth());
                    accountEdit.setDropDownHeight((int) getResources().getDimension(
                            ResourceIds.ResDimen.qihoo_accounts_autocompletetext_dropdown_height));
                    accountLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });

        accountEdit.setHintText(ResourceIds.ResString.qihoo_accounts_login_account_hint);
        accountEdit.setTextColor(getResources().getColor(ResourceIds.ResColor.qihoo_accounts_black));
        accountEdit.setSelectedCallback(selectedCallback);

        // Applies the shared static state, so a new screen starts in whatever mode the last toggle
        // left.
        updatePasswordVisibility();
        final RelativeLayout passwordLayout = (RelativeLayout) findViewById(ResourceIds.ResId.qihoo_accounts_login_psw_layout);
        passwordLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.requestFocusView(passwordEdit);
                AccountUiHelper.showKeyboard(context, passwordEdit);
                return false;
            }
        });

        countrySelectView = (SelectCountriesItemView) findViewById(ResourceIds.ResId.qihoo_accounts_select_country_item_view);

        findViewById(ResourceIds.ResId.qihoo_accounts_have_problem).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        if (viewId == ResourceIds.ResId.login_click) {
            login();
        } else if (viewId == ResourceIds.ResId.login_delete_password) {
            passwordEdit.setText(null);
            AccountUiHelper.requestFocusView(passwordEdit);
            AccountUiHelper.showKeyboard(context, passwordEdit);
        } else if (viewId == ResourceIds.ResId.login_show_password) {
            passwordVisible = !passwordVisible;
            updatePasswordVisibility();
            // Changing the transformation method can move the caret, so it is put back at the end
            // of the text.
            passwordEdit.setSelection(passwordEdit.getText().toString().length());
        } else if (viewId == ResourceIds.ResId.login_delete_captcha_btn) {
            captchaEdit.setText(null);
        } else if (viewId == ResourceIds.ResId.login_captcha_imageView) {
            // A tap on the captcha image asks for a new one; the tap is ignored while a request is
            // already loading.
            requestCaptcha();
        } else if (viewId == ResourceIds.ResId.qihoo_accounts_have_problem) {
            AccountUiHelper.hideKeyboard(context, this);
            // The order of the two item strings fixes onItemClick's indices: 0 is forgot password
            // and 1 is SMS code login.
            ActionSheetManager.getInstance().show((Activity) context, this, ResourceIds.ResString.qihoo_accounts_dialog_error_btn_cancel, this,
                    context.getResources().getString(ResourceIds.ResString.qihoo_accounts_login_forget_password),
                    context.getResources().getString(ResourceIds.ResString.qihoo_accounts_sms_verify_login_item));
        } else if (viewId == ResourceIds.ResId.qihoo_accounts_top_right) {
            navigateTo("regist_down_sms", (Bundle) null);
        }
    }

    @Override
    public void onItemClick(ActionSheet actionSheet, int index) {
        if (index == 0) {
            goFindPassword();
        } else if (index == 1) {
            navigateTo("sms_code_send_view", (Bundle) null);
        }
    }

    protected String getNumberPattern() {
        // Matches optional leading whitespace followed by exactly eleven digits; subclasses may
        // override it.
        return "\\s*[0-9]{11}";
    }

    private void addPasswordWatcher() {
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The delete button is shown only while the password field holds text.
                if (passwordEdit.getText().toString().length() > 0) {
                    deletePasswordBtn.setVisibility(View.VISIBLE);
                } else {
                    deletePasswordBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    private void addCaptchaWatcher() {
        captchaEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The delete button is shown only while the captcha field holds text.
                if (captchaEdit.getText().toString().length() > 0) {
                    deleteCaptchaBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteCaptchaBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 跳转到邮件激活界面
     */
    private final void goEmailActivation() {
        AccountUiHelper.setAccountQid(context, passwordEdit.getText().toString());
        navigateTo("regist_email_active", (Bundle) null);
    }

    /**
     * 登录
     */
    public final void login() {
        // Keyboards are hidden even when the call then stops as a duplicate or fails validation.
        AccountUiHelper.hideKeyboard(context, accountEdit);
        AccountUiHelper.hideKeyboard(context, (View) passwordEdit);

        // 避免重复发送登录请求
        if (loginInProgress) {
            return;
        }

        final String username = getUsername();
        final String password = passwordEdit.getText().toString();
        // Because of the short-circuit, the password length is not checked while the account is
        // invalid.
        boolean isLoginValid = validateAccount(context, accountEdit.getText().toString())
                && AccountUiHelper.isPasswordLengthValid(context, password);

        if (!isLoginValid) {
            return;
        }

        // 用户输入验证码
        String enteredCaptcha = "";
        final Context appContext = context.getApplicationContext();
        if (captcha != null) {
            enteredCaptcha = captchaEdit.getText().toString();
        }
        // The captcha id is sent only together with non-empty typed text. With no captcha on
        // screen, both values stay empty strings.
        String captchaId = (captcha != null && !TextUtils.isEmpty(enteredCaptcha)) ? captcha.captchaId : "";
        // While a captcha is shown, empty captcha text stops the login here, before the flag is
        // set.
        isLoginValid = captcha == null || AccountUiHelper.checkCaptchaNotEmpty(context, enteredCaptcha);
        if (!isLoginValid) {
            return;
        }
        // Set before the dialog and the request, so a second tap during the call returns at the
        // guard above.
        loginInProgress = true;

        // 显示登录等待框
        waitDialog = AccountUiHelper.showDoingDialog(context, 1);
        // The timeout listener only clears loginInProgress. The request below posts its callbacks
        // to the main looper, so they may update views directly.
        waitDialog.setOnTimeoutListener(dialogDismissListener);
        // 进行登录
        new AccountLoginRequest(appContext, AccountConfig.getDefault(), getContext().getMainLooper(), loginCallback).loginWithAccount(username,
                password,
                captchaId,
                enteredCaptcha,
                false,
                userHeadIconSize);
    }

    protected String getUsername() {
        return accountEdit.getText().toString();
    }

    protected boolean validateAccount(Context context, String account) {
        return AccountUiHelper.checkUsernameNotEmpty(context, account);
    }

    /**
     * 登录成功
     */
    protected final void handleLoginResult(final AccountInfo info) {
        notifyResult(info);
    }

    /**
     * 登录失败
     */
    private final void showLoginError(final int errorType, final int errorCode, final String errorStr, JSONObject extra) {
        // A false result from reportError ends handling here, with no toast.
        if (!reportError(errorType, errorCode, errorStr))
            return;
        String errorDesp = errorStr;
        // 密码错误时提示剩余尝试次数
        if (errorCode == 5009) {
            if (extra != null) {
                int restTimes = -1;
                try {
                    // Example: restTimes "3" gives the first text, then 3, then the last text. A
                    // value of "7", a missing key (-1) or non-numeric text (caught, stays -1)
                    // keeps the server's message.
                    restTimes = Integer.parseInt(extra.optString("restTimes", "-1"));
                } catch (Exception e) {
                }
                if (restTimes <= 5 && restTimes >= 0) {
                    errorDesp = context.getResources().getString(ResourceIds.ResString.qihoo_accounts_login_pwd_error_first)
                            + restTimes
                            + context.getResources().getString(ResourceIds.ResString.qihoo_accounts_login_pwd_error_last);
                }
            }
        }
        AccountUiHelper.showErrorToast(context, 1, errorType, errorCode, errorDesp);
    }

    /**
     * 刷新验证码
     */
    private final void requestCaptcha() {
        // Only one captcha request runs at a time; calls made while one is loading are dropped,
        // not queued.
        if (captchaLoading) {
            return;
        }
        captchaLoading = true;
        final Context appContext = context.getApplicationContext();
        new CaptchaRequest(appContext, AccountConfig.getDefault(), context.getMainLooper(), captchaCallback).request();
    }

    /**
     * 显示验证码
     */
    private final void showCaptchaImage(final CaptchaData captchaData) {
        // The captcha and its layout are shown before decoding. decodeByteArray returns null on
        // bad data, and setDensity then throws; the catch then clears the old image.
        this.captcha = captchaData;
        captchaLayout.setVisibility(View.VISIBLE);
        byte[] src = captchaData.imageData;

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            Bitmap bitmap = BitmapFactory.decodeByteArray(src, 0, src.length, options);
            // DENSITY_HIGH marks the bitmap as a 240 dpi source, so it is scaled against that
            // density when drawn.
            bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
            captchaImage.setImageBitmap(bitmap);
            captchaImage.setAdjustViewBounds(true);
            // Until the show-password button has been laid out, its size is 0 and the image keeps
            // its own bounds. Afterwards the image is stretched with FIT_XY into that button's
            // width and height.
            if (showPasswordBtn.getWidth() > 0 && showPasswordBtn.getHeight() > 0) {
                captchaImage.setMaxHeight(showPasswordBtn.getHeight());
                captchaImage.setMaxWidth(showPasswordBtn.getWidth());
                captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        } catch (Throwable e) {
            captchaImage.setImageBitmap(null);
        }
    }

    /**
     * 获取验证失败
     */
    private final void onCaptchaFailed(final int errorCode) {
        AccountUiHelper.showErrorToast(context, 1, 10002, 201011, "");
    }

    /**
     * Called from onRemove, so neither the wait dialog nor the error dialog outlives the view.
     */
    public final void dismissDialogs() {
        AccountUiHelper.dismissDialog(waitDialog);
        AccountUiHelper.dismissDialog(errorDialog);
    }

    public final void dismissWaitDialog() {
        AccountUiHelper.dismissDialogSafely(context, waitDialog);
    }

    public final void dismissErrorDialog() {
        AccountUiHelper.dismissDialogSafely(context, errorDialog);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        arguments = args;

        // initUsername from the superclass is applied first; a non-empty auto-login account then
        // replaces it.
        setAccountText(initUsername);

        userHeadIconSize = arguments.getString("user_head_icon_size");

        try {
            String account = arguments.getString("_quc_subpage_auto_login_account");
            String pwd = arguments.getString("_quc_subpage_auto_login_pwd");
            boolean autoLogin = arguments.getBoolean("_quc_subpage_auto_login");
            if (!TextUtils.isEmpty(account)) {
                setAccountText(account);
            }
            // The password is filled in only when the account and the password are both non-empty.
            if (!(TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd))) {
                setPsw(pwd);
            }
            // Automatic login still goes through login, so the local checks and the duplicate
            // guard apply.
            if ((autoLogin && !(TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)))) {
                // 自动登录
                login();
            }
        } catch (Exception e) {
            // Any exception from filling the fields or starting login is only printed; the fields
            // keep whatever was set before it.
            e.printStackTrace();
        }
    }

    protected void setAccountText(String name) {
        accountEdit.setText(name);
    }

    @Override
    public void onRemove() {
        // The superclass handles removal first, and then both dialogs are closed.
        super.onRemove();
        dismissDialogs();
    }

    public String getAccount() {
        return accountEdit.getText().toString();
    }

    public String getPsw() {
        return passwordEdit.getText().toString();
    }

    public void setAccount(String account) {
        accountEdit.setText(account);
    }

    public void setPsw(String psw) {
        passwordEdit.setText(psw);
    }
}
