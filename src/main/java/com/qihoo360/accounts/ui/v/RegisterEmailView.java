/*
 * Drives one screen that either registers a new account by email and password or, in add-email
 * mode, binds an email to an existing account. User input from the account field, password field,
 * optional captcha and license checkbox is checked in submitRegister, which sends a
 * RegisterRequest whose listener routes each result to a success notice, an error toast or dialog,
 * a captcha fetch, or navigation to the activation page. Two flags, submitting and captchaLoading,
 * stop duplicate network calls and are cleared by the callbacks. setArguments picks the mode,
 * which must be set before the first layout because onLayout reads it once to decide whether to
 * fetch a captcha up front.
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.qihoo360.accounts.ResourceIds;
import com.qihoo360.accounts.service.request.CaptchaRequest;
import com.qihoo360.accounts.service.request.RegisterRequest;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.listener.CaptchaRequestListener;
import com.qihoo360.accounts.service.request.listener.RegisterRequestListener;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.service.request.model.CaptchaData;
import com.qihoo360.accounts.ui.b.AccountUiHelper;

/**
 * 使用邮箱注册/邮箱激活页面<br/>
 * UI元素：
 * 注册邮箱：邮箱地址、密码、验证码框、注册按钮、已阅读注册条款<br/>
 * 激活邮箱：邮箱地址、密码、验证码框、激活按钮、已阅读注册条款<br/>
 *
 */
public class RegisterEmailView extends BaseUsercenterLayout implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private final static String logTag = "ACCOUNT." + RegisterEmailView.class.getSimpleName();

    /**
     * Filled in by initViews from getContext(), so it stays null until inflation has finished.
     */
    private Context context;
    // 是否处于注册状态？否则处于添加邮箱的激活状态
    private boolean isRegisterFlow = true;

    private QAccountEditText accountEdit; // 账号(Email地址)文本

    private EditText passwordEdit; // 密码文本
    /**
     * Being static, this value is shared by every instance of the view, so the last show/hide
     * choice carries over to the next time the page is built; initViews applies it through
     * updatePasswordVisibility.
     */
    private static Boolean showPassword = false; // 是否明文显示密码的标志
    private Button showPasswordButton; // 显示、隐藏密码按钮
    private Button deletePasswordButton; // 删除密码按钮

    private View captchaLayout; // 验证码布局框
    private EditText captchaEdit; // 验证码文本
    private Button deleteCaptchaButton; // 删除验证码按钮
    private ImageView captchaImage; // 显示/刷新验证码图片
    // 验证码对象
    private CaptchaData captchaInfo;

    private CheckBox readLicenseCheckBox; // 已阅读注册条款复选框
    /**
     * Starts true and changes only through onCheckedChanged; submitRegister checks it before
     * anything else.
     */
    private boolean licenseAccepted = true; // 是否接受条款阅读条款的状态

    /**
     * Makes the first-layout work in onLayout run once, however many layout passes follow.
     */
    private boolean layoutDone = false; // 布局是否完成标志
    private TextView registerPhoneButton;
    // 从注册页面跳转到该页面标志
    private boolean fromRegister = false;

    // 提交时显示的进度对话框
    private TimeoutDialog progressDialog;

    /**
     * Fires when the user picks a suggestion in the account field, moving focus straight to the
     * password field.
     */
    private final QAccountEditText.SelectedCallback accountSelectedCallback = new QAccountEditText.SelectedCallback() {
        @Override
        public void onSelected() {
            AccountUiHelper.requestFocusView(passwordEdit);
        }
    };

    /**
     * If the progress dialog times out before any server answer, clearing submitting lets the user
     * press submit again.
     */
    private final TimeoutDialog.TimeoutListener dialogDismissListener = new TimeoutDialog.TimeoutListener() {
        @Override
        public void onTimeout(Dialog dlg) {
            submitting = false;
        }
    };

    /**
     * Enter inside the account area jumps to the password field with the cursor at its end and
     * consumes the key; every other key is passed on by returning false.
     */
    private final View.OnKeyListener accountLayoutKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean processed = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                AccountUiHelper.requestFocusView(passwordEdit);
                AccountUiHelper.showKeyboard(context, passwordEdit);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                processed = true;
            }
            return processed;
        }
    };

    /**
     * Shared by the password and captcha fields: Enter key events other than ACTION_UP are
     * consumed without action, so one press submits once, on release; non-Enter keys are left to
     * the field.
     */
    private final View.OnKeyListener submitKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean processed = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                AccountUiHelper.hideKeyboard(context, passwordEdit);
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
                submitRegister();
                processed = true;
            }
            return processed;

        }
    };
    /**
     * Kept so the title icon, cancel and OK buttons handled in onClick can dismiss the dialog
     * opened by handleError.
     */
    private Dialog errorDialog;

    /**
     * Each callback clears submitting first; the failure paths also call onDetach to close the
     * progress dialog, while the success path leaves closing to whatever handles notifyResponse.
     */
    private final RegisterRequestListener registerCallback = new RegisterRequestListener() {
        @Override
        public void onRegisterSuccess(AccountInfo data) {
            submitting = false;
            handleResponse(data);
        }

        @Override
        public void onRegisterError(int httpStatus, int errno, String info) {
            submitting = false;
            onDetach();
            handleError(httpStatus, errno, info);
        }

        @Override
        public void onCaptchaNeeded() {
            submitting = false;
            onDetach();
            // The server wants a captcha: fetching one sets captchaInfo in showCaptcha, and from
            // then on submitRegister requires the captcha field to be filled.
            requestCaptcha();
        }

        @Override
        public void onCaptchaInvalid(int httpStatus, int errno, String info) {
            submitting = false;
            onDetach();
            requestCaptcha();
            // A toast is shown only when the server supplied a message; the captcha image is
            // refreshed either way.
            if (!TextUtils.isEmpty(info)) {
                AccountUiHelper.showErrorToast(context, 2, httpStatus, errno, info);
            }
        }

        @Override
        public void onEmailActivationNeeded(String url) {
            if (TextUtils.isEmpty(url)) {
                // 如果网络返回的密码箱指向的URL为空则，根据用户填写的密码箱的域名指向该服务器
                String accountName = accountEdit.getText().toString();
                String regex = "@";
                int index = accountName.indexOf(regex);
                url = "http://mail." + accountName.substring(index + 1, accountName.length());
            }
            // 注册邮箱结束后保存当前账号密码箱指向该邮箱服务器
            AccountUiHelper.setAccountName(context, url);
            submitting = false;
            onDetach();
            // 进入邮箱激活页面
            onEmailActivation();
        }

    };

    /**
     * Both callbacks clear captchaLoading before acting, so a later tap on the image can start a
     * new fetch.
     */
    private final CaptchaRequestListener captchaCallback = new CaptchaRequestListener() {
        @Override
        public void onCaptchaLoaded(CaptchaData data) {
            captchaLoading = false;
            showCaptcha(data);
        }

        @Override
        public void onCaptchaFailed(int status) {
            captchaLoading = false;
            handleCaptchaError(status);
        }
    };

    private boolean captchaLoading; // 是否正在拉取验证码的标志

    /**
     * True from the moment a register request is sent until a callback or the dialog timeout
     * clears it; submitRegister returns early while it is set.
     */
    private boolean submitting;

    public RegisterEmailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // initViews must run before the watchers are added, because it assigns the passwordEdit
        // and captchaEdit fields they attach to.
        super.onFinishInflate();
        initViews();
        addPasswordWatcher();
        addCaptchaWatcher();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // On the first layout only, add-email mode fetches a captcha at once; register mode waits
        // until the server asks for one through onCaptchaNeeded.
        if (!layoutDone) {
            if (!isRegisterFlow) {
                requestCaptcha();
            }
            layoutDone = true;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click registered in initViews, plus the error-dialog buttons, on the
        // view's resource id.
        int id = v.getId();
        if (id == ResourceIds.ResId.register_email_click) {
            // 1.注册/激活邮箱
            submitRegister();
        } else if (id == ResourceIds.ResId.register_email_show_password) {
            // 2.显示密码按钮
            showPassword = !showPassword;
            // Re-applies the transformation after the toggle, then moves the cursor to the end of
            // the text.
            updatePasswordVisibility();
            passwordEdit.setSelection(passwordEdit.getText().toString().length());
        } else if (id == ResourceIds.ResId.register_email_delete_password) {
            // 3.删除密码编辑框中的内容
            passwordEdit.setText(null);
            AccountUiHelper.requestFocusView(passwordEdit);
            AccountUiHelper.showKeyboard(context, passwordEdit);
        } else if (id == ResourceIds.ResId.register_email_delete_captcha_btn) {
            // 4.删除验证码编辑框中的内容
            captchaEdit.setText(null);

        } else if (id == ResourceIds.ResId.register_email_captcha_imageView) {
            // 5.重新拉取验证码
            requestCaptcha();
        } else if (id == ResourceIds.ResId.register_email_license) {
            // 6.显示注册条款信息
            AccountUiHelper.openLicensePage(context);
        } else if (id == ResourceIds.ResId.register_phone_button) {
            // 7.跳转到普通手机号注册页面
            if (fromRegister) {
                // Arriving from the register page, going back returns there; otherwise the SMS
                // register page is opened with arguments built by RegisterDownSmsView.
                goBack();
            } else {
                navigateTo("regist_down_sms", RegisterDownSmsView.createArguments(true));
            }
        } else if (id == ResourceIds.ResId.add_accounts_dialog_error_title_icon) {
            // 8.关闭提示对话框
            dismissErrorDialog();
        } else if (id == ResourceIds.ResId.add_accounts_dialog_error_cancel_btn) {
            // Cancel only closes the dialog, while the OK button below also carries the typed
            // email and password to the login page for automatic login.
            dismissErrorDialog();
        } else if (id == ResourceIds.ResId.add_accounts_dialog_error_ok_btn) {
            // 9.确认提示对话框
            dismissErrorDialog();
            // 返回到登录页面
            navigateTo("login_view", LoginView.createAutoLoginArguments(accountEdit.getText().toString().trim(), passwordEdit
                    .getText().toString()));
        }
    }

    /**
     * Looks up each child view by resource id and wires its click, key, touch and checked
     * listeners to this view.
     */
    private void initViews() {
        context = getContext();
        passwordEdit = (EditText) findViewById(ResourceIds.ResId.register_email_password);
        passwordEdit.setOnKeyListener(submitKeyListener);
        findViewById(ResourceIds.ResId.register_email_click).setOnClickListener(this);

        registerPhoneButton = (TextView) findViewById(ResourceIds.ResId.register_phone_button);
        registerPhoneButton.setOnClickListener(this);

        showPasswordButton = (Button) findViewById(ResourceIds.ResId.register_email_show_password);
        showPasswordButton.setOnClickListener(this);
        deletePasswordButton = (Button) findViewById(ResourceIds.ResId.register_email_delete_password);
        deletePasswordButton.setOnClickListener(this);
        captchaLayout = findViewById(ResourceIds.ResId.register_email_captcha_layout);
        captchaEdit = (EditText) findViewById(ResourceIds.ResId.register_email_captcha_text);
        captchaEdit.setOnKeyListener(submitKeyListener);
        captchaImage = (ImageView) findViewById(ResourceIds.ResId.register_email_captcha_imageView);
        captchaImage.setOnClickListener(this);
        deleteCaptchaButton = (Button) findViewById(ResourceIds.ResId.register_email_delete_captcha_btn);
        deleteCaptchaButton.setOnClickListener(this);
        // the License link
        findViewById(ResourceIds.ResId.register_email_license).setOnClickListener(this);
        // the License CheckBoxs
        readLicenseCheckBox = (CheckBox) findViewById(ResourceIds.ResId.register_email_auto_read_lisence);
        readLicenseCheckBox.setOnCheckedChangeListener(this);

        // update the password input filed visibility
        updatePasswordVisibility();
        // init the mail address input field
        final RelativeLayout accountLayout = (RelativeLayout) findViewById(ResourceIds.ResId.qihoo_accounts_reg_email_account_layout);
        accountEdit = (QAccountEditText) findViewById(ResourceIds.ResId.register_qaet_account);
        accountLayout.setOnKeyListener(accountLayoutKeyListener);
        // The dropdown is sized only once the layout has a measured width; the listener then
        // removes itself so it runs just once, and always returns true so drawing is never
        // cancelled.
        accountLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (accountLayout.getMeasuredWidth() != 0) {
                    accountEdit.setDropDownWidth(accountLayout.getMeasuredWidth());
                    accountEdit.setDropDownHeight((int) getResources().getDimension(ResourceIds.ResDimen.qihoo_accounts_autocompletetext_dropdown_height));
                    accountLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
        accountEdit.setHintText(ResourceIds.ResString.qihoo_accounts_register_email_account_hint);
        accountEdit.setTextColor(getResources().getColor(ResourceIds.ResColor.qihoo_accounts_black));
        accountEdit.setSelectedCallback(accountSelectedCallback);
        RelativeLayout pswLayout = (RelativeLayout) findViewById(ResourceIds.ResId.qihoo_accounts_reg_email_psw_layout);
        // Tapping anywhere in either row focuses its field and opens the keyboard; returning false
        // lets the touch continue to normal handling.
        accountLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.requestFocusView(accountEdit.getTextView());
                AccountUiHelper.showKeyboard(context, accountEdit.getTextView());
                return false;
            }
        });
        pswLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountUiHelper.requestFocusView(passwordEdit);
                AccountUiHelper.showKeyboard(context, passwordEdit);
                return false;
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 是否已阅读用户条款监听
        if (buttonView.getId() == ResourceIds.ResId.register_email_auto_read_lisence) {
            // Only the license checkbox is registered, but the id check keeps other buttons from
            // changing the flag.
            licenseAccepted = isChecked;
        }
    }

    /**
     * 设置密码输入框可视属性，明文显示/隐藏密码
     */
    private void updatePasswordVisibility() {
        // HideReturnsTransformationMethod shows the password as plain text; the button label flips
        // to offer the opposite action.
        if (showPassword) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordButton.setText(ResourceIds.ResString.qihoo_accounts_hide_password);
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordButton.setText(ResourceIds.ResString.qihoo_accounts_show_password);
        }
    }

    private void addPasswordWatcher() {
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete button is shown only while the field holds text, e.g. length 3 shows
                // it and clearing to 0 hides it.
                int len = passwordEdit.getText().toString().length();
                if (len > 0) {
                    deletePasswordButton.setVisibility(VISIBLE);
                } else {
                    deletePasswordButton.setVisibility(GONE);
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the password field: visible only for non-empty captcha text.
                int len = captchaEdit.getText().toString().length();
                if (len > 0) {
                    deleteCaptchaButton.setVisibility(VISIBLE);
                } else {
                    deleteCaptchaButton.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Order matters: the license check runs before the submitting guard, so its toast can appear
     * even while a request is in flight, and the keyboards are hidden before any validation can
     * return early.
     */
    private final void submitRegister() {
        // 1.checkLicense
        if (!licenseAccepted) {
            AccountUiHelper.showErrorToast(context, 2, 10002, 201010, "");
            return;
        }
        // 2.hideKeyboard
        AccountUiHelper.hideKeyboard(context, accountEdit);
        AccountUiHelper.hideKeyboard(context, passwordEdit);
        // 3.
        if (submitting) {
            return;
        }
        String email = accountEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // 3.1.validateEmail
        if (!AccountUiHelper.isValidEmail(context, email)) {
            return;
        }
        // 3.2.validatePassword
        if (!AccountUiHelper.isValidPassword(context, password)) {
            return;
        }
        // 3.3.validateCaptcha
        String captchaInputValue = "";
        // The captcha is read only after a captcha has been loaded; before that, empty strings are
        // sent for both the id and the value.
        if (captchaInfo != null) {
            captchaInputValue = captchaEdit.getText().toString();
        }
        String captchaId = "";
        if (captchaInfo != null) {
            if (!TextUtils.isEmpty(captchaInputValue)) {
                captchaId = captchaInfo.captchaId;
            }
        }
        if (captchaInfo != null) {
            // Once a captcha exists an empty entry stops the submit here, so the empty-input
            // branch above never reaches the request.
            if (!AccountUiHelper.checkCaptchaNotEmpty(context, captchaInputValue)) {
                return;
            }
        }

        // 4.do
        submitting = true;
        // The progress dialog is stored so onDetach can close it when a failure callback arrives.
        progressDialog = AccountUiHelper.showDoingDialog(context, 2);
        progressDialog.setOnTimeoutListener(dialogDismissListener);
        // A new request is built for each submit, with the application context, the default
        // account config, the main looper and registerCallback for the answer.
        RegisterRequest request = new RegisterRequest(context.getApplicationContext(),
                AccountConfig.getDefault(), context.getMainLooper(), registerCallback);
        // The mode from setArguments picks the call: register for a new account, addEmail for the
        // add-email flow.
        if (isRegisterFlow) {
            request.register(email, password, captchaId, captchaInputValue);
        } else {
            request.addEmail(email, password, captchaId, captchaInputValue);
        }

    }

    /**
     * Saves values taken from the typed email and password through the helper, then opens the
     * activation page with no arguments.
     */
    private final void onEmailActivation() {
        AccountUiHelper.setAccountToken(context, accountEdit.getText().toString());
        AccountUiHelper.setAccountQid(context, passwordEdit.getText().toString());
        navigateTo("regist_email_active", null);
    }

    private final void handleResponse(AccountInfo data) {
        notifyResponse(data);
    }

    private final void handleError(int httpStatus, int errno, String info) {
        String content = info;
        // Only this errno takes the dialog path, with the typed email as the content and the errno
        // replaced before both the dialog and notifyErrorCode see it; any other errno gets a toast
        // with the server text.
        if (errno == 1037) {
            content = accountEdit.getText().toString();
            errno = 201014;
            errorDialog = AccountUiHelper.showErrorDialog(context, this, 2, httpStatus, errno, content);
        } else {
            AccountUiHelper.showErrorToast(context, 2, httpStatus, errno, info);
        }
        notifyErrorCode(httpStatus, errno, content);
    }

    private final void requestCaptcha() {
        // While a fetch is pending, further calls do nothing, so repeated taps on the image send
        // one request.
        if (captchaLoading) {
            return;
        }
        captchaLoading = true;
        CaptchaRequest captchaRequest = new CaptchaRequest(context.getApplicationContext(), AccountConfig.getDefault(), context.getMainLooper(), captchaCallback);
        captchaRequest.request();
    }

    private final void showCaptcha(CaptchaData data) {
        // captchaInfo is set before decoding, so even if the image cannot be shown, the next
        // submit still requires a captcha.
        captchaInfo = data;
        captchaLayout.setVisibility(View.VISIBLE);
        byte[] imageData = data.imageData;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            // decodeByteArray returns null for bytes it cannot decode, and the following call then
            // throws; the catch clears the image in that case.
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            imageBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
            captchaImage.setImageBitmap(imageBitmap);
            captchaImage.setAdjustViewBounds(true);
            // The image is bounded by the show-password button's current size, so it fits the same
            // row height.
            captchaImage.setMaxHeight(showPasswordButton.getHeight());
            captchaImage.setMaxWidth(showPasswordButton.getWidth());
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable t) {
            // 验证码图片无法解析时忽略, but the previous image is cleared
            captchaImage.setImageBitmap(null);
        }
    }

    private final void handleCaptchaError(int status) {
        // The status code is not used; every failed fetch shows the same toast.
        AccountUiHelper.showErrorToast(context, 1, 10002, 201011, "");
    }

    @Override
    public final void onDetach() {
        // Called from the failure callbacks as well as on detach, so the progress dialog closes
        // after an error answer.
        AccountUiHelper.dismissDialogSafely(context, progressDialog);
    }

    private final void dismissErrorDialog() {
        AccountUiHelper.dismissDialogSafely(context, errorDialog);
    }

    @Override
    public void setArguments(Bundle data) {
        super.setArguments(data);
        // The default 65280 (0xFF00) masked with 0xff gives 0, so a missing key keeps the register
        // flow, while any value with a non-zero low byte, e.g. 1, switches to add-email; data is
        // dereferenced, so a null bundle throws.
        int a = data.getInt("add_email_type", 65280);
        int b = a & 0xff;
        if (b != 0) {
            isRegisterFlow = false;
        }
        // 是否从注册页面跳转而来
        fromRegister = data.getBoolean("_quc_subpage_email_from_regist", false);
    }

    /**
     * Builds arguments that set only the came-from-register flag; with add_email_type absent,
     * setArguments keeps the register flow.
     */
    public static Bundle createBundle(boolean fromRegister) {
        Bundle args = new Bundle();
        args.putBoolean("_quc_subpage_email_from_regist", fromRegister);
        return args;
    }

}
