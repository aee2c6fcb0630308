/*
 * Adds Weixin, QQ and Weibo sign-in buttons to the mainland login view. Each button hands a
 * platform handler to the shared SocializeManager, along with the shared socializeCallback. While
 * authorization runs, one reusable timeout dialog is shown, guarded by the loginInProgress2 flag.
 * Profile results are copied into an AccountInfo and passed to handleLoginResult, while errors and
 * cancellations become toasts. setArguments supplies the user-info setting and icon size that each
 * handler receives, so it must run before a click to take effect.
 */
package com.qihoo.socialize.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.qihoo.socialize.SocializeManager;
import com.qihoo.socialize.handler.QqLoginHandler;
import com.qihoo.socialize.handler.SinaLoginHandler;
import com.qihoo.socialize.handler.SocializeCallback;
import com.qihoo.socialize.handler.WeixinLoginHandler;
import com.qihoo.socialize.host.SocializeHost;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.service.request.response.socialize.SocializeUserInfo;
import com.qihoo360.accounts.ui.b.AccountUiHelper;
import com.qihoo360.accounts.ui.v.MainlandLoginView;
import com.qihoo360.accounts.ui.v.TimeoutDialog;
import com.qihoo360.resources.R;

import java.util.Map;

public class SocializeLoginView extends MainlandLoginView {
    /**
     * All three handlers share this callback. onAuthorizing shows the loading dialog, while
     * onCompleteUserInfo, onError, onCancel and onComplete hide it and clear the in-progress flag;
     * onAccountInfo leaves the dialog as it is.
     */
    private SocializeCallback socializeCallback = new SocializeCallback() {

        @Override
        public void onAuthorizing(String sType, int loginType, Map<String, String> params) {
            addCaptchaWatcher();
        }

        @Override
        public void onAccountInfo(String sType, SocializeUserInfo userInfo) {

            // Maps the platform profile onto AccountInfo. registered is true for any nonzero
            // registerFlag, e.g. 1 or -1, and userInfo.authInfo must be non-null since its oInfo
            // and qInfo are read directly.
            final AccountInfo info = new AccountInfo();
            // Prefer the account name, fall back to the nickname
            info.userName = TextUtils.isEmpty(userInfo.account) ? userInfo.nickname : userInfo.account;
            info.userId = userInfo.id;
            info.nickName = userInfo.nickname;
            info.sex = userInfo.sex;
            info.avatarUrl = userInfo.icon;
            info.accessToken = userInfo.accessToken;
            info.platformName = sType;
            info.account = userInfo.account;
            info.registered = userInfo.registerFlag != 0;
            info.passportExpire = userInfo.passportExpire;
            info.t = userInfo.authInfo.oInfo;
            info.q = userInfo.authInfo.qInfo;
            info.tokens = userInfo.tokens;
            info.loginHistory = userInfo.loginHistory;

            handleLoginResult(info);
        }

        @Override
        public void onCompleteUserInfo(String sType, String userName, String nickName) {
            // Hides the dialog before switching to the complete_user_info page, whose arguments
            // carry the platform type and both names.
            goEmailActivation();
            navigateTo("complete_user_info", CompleteUserInfoView.buildArguments(sType, userName, nickName));
        }

        @Override
        public void onError(int loginType, int qihooCode, String qihooMessage) {
            goEmailActivation();

            // When reportError returns false, the error counts as handled and no toast is shown.
            if (!reportError(loginType, qihooCode, qihooMessage)) {
                return;
            }
            // This one pairing of login type and code is shown with code 20024 and the
            // Weixin-not-installed text in place of the server message; every other error is
            // passed through unchanged.
            if (loginType == 10003 && qihooCode == 35003) {
                AccountUiHelper.showErrorToast(context, 1, loginType, 20024, getResources().getString(R.string.qihoo_accounts_wx_not_installed));
            } else {
                AccountUiHelper.showErrorToast(context, 1, loginType, qihooCode, qihooMessage);
            }
        }

        @Override
        public void onCancel(String sType) {
            goEmailActivation();
            // The toast always uses login type 10003 and code 20023, whichever platform sType
            // names.
            AccountUiHelper.showErrorToast(context, 1, 10003, 20023, context.getString(R.string.qihoo_accounts_plant_auth_cancel));
        }

        @Override
        public void onComplete(String sType) {
            goEmailActivation();
        }
    };

    /**
     * Reassigned from SocializeManager.getInstance on every button click, not once at inflate
     * time.
     */
    private SocializeManager socializeManager;

    private TimeoutDialog loadingDialog;

    private View weixinLoginButton;
    private View qqLoginButton;
    private View weiboLoginButton;

    public SocializeLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The buttons are wired here because findViewById only finds child views once inflation
        // has finished.
        initViews();
    }

    /**
     * All three ids must exist in the inflated layout, since setOnClickListener is called on each
     * lookup result without a check.
     */
    private void initViews() {
        weixinLoginButton = findViewById(R.id.weixin_login);
        weixinLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPasswordWatcher();
            }
        });
        qqLoginButton = findViewById(R.id.qq_login);
        qqLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goFindPassword();
            }
        });
        weiboLoginButton = findViewById(R.id.weibo_login);
        weiboLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePasswordVisibility();
            }
        });
    }

    // Starts the Sina Weibo login
    private void updatePasswordVisibility() {
        // The loading dialog appears only when the host context is a SocializeHost that reports
        // Sina enabled; the login call below runs in either case.
        if (context instanceof SocializeHost && ((SocializeHost) context).isSinaEnabled()) {
            addCaptchaWatcher();
        }

        socializeManager = SocializeManager.getInstance(context.getApplicationContext());
        // getContext() must be an Activity for this cast. The handler gets the current
        // userInfoSetting and headIconSize, from setArguments or the defaults.
        socializeManager.login((Activity) getContext(), "Sina", new SinaLoginHandler(getContext(), userInfoSetting, headIconSize, socializeCallback));
    }

    // Starts the QQ login
    private void goFindPassword() {
        if (context instanceof SocializeHost && ((SocializeHost) context).isQqEnabled()) {
            addCaptchaWatcher();
        }

        socializeManager = SocializeManager.getInstance(context.getApplicationContext());
        socializeManager.login((Activity) getContext(), "qq", new QqLoginHandler(getContext(), userInfoSetting, headIconSize, socializeCallback));
    }

    // Starts the Weixin login
    private void addPasswordWatcher() {
        if (context instanceof SocializeHost && ((SocializeHost) context).isWeixinEnabled()) {
            addCaptchaWatcher();
        }

        socializeManager = SocializeManager.getInstance(context.getApplicationContext());
        socializeManager.login((Activity) getContext(), "weixin", new WeixinLoginHandler(getContext(), userInfoSetting, headIconSize, socializeCallback));
    }

    /**
     * True from the moment the dialog is shown until a finishing callback or the dialog timeout
     * clears it, so repeated authorizing events don't call show again.
     */
    private boolean loginInProgress2 = false;

    // Shows the auth loading dialog unless it is already showing
    private void addCaptchaWatcher() {
        if (loginInProgress2) {
            return;
        }
        loginInProgress2 = true;
        // The dialog and its timeout listener are created once and reused for later logins.
        if (loadingDialog == null) {
            loadingDialog = AccountUiHelper.showLoadingDialog(context, "", getResources().getString(R.string.qihoo_accounts_auth_loading));
            loadingDialog.setOnTimeoutListener(new TimeoutDialog.TimeoutListener() {

                @Override
                public void onTimeout(Dialog dialog) {
                    // Only the flag is reset here, so a later login can show the dialog again.
                    loginInProgress2 = false;
                }
            });
        }
        loadingDialog.show();
    }


    // Hides the auth loading dialog
    private void goEmailActivation() {
        loginInProgress2 = false;
        // Clearing the flag first means the next addCaptchaWatcher call will show the dialog
        // again.
        AccountUiHelper.dismissDialogSafely(context, loadingDialog);
    }

    @Override
    public void onRemove() {
        super.onRemove();

        AccountUiHelper.dismissDialog(loadingDialog);
    }

    /**
     * These defaults apply if setArguments is never called, and they are passed as given to each
     * platform handler.
     */
    private String userInfoSetting = "0";
    private String headIconSize = "s";

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // bundle must be non-null. Missing or empty values fall back to the same defaults as the
        // field initializers, e.g. an empty icon size becomes "s".
        userInfoSetting = bundle.getString("socialize_login_set_userinfo");
        headIconSize = bundle.getString("user_head_icon_size");

        if (TextUtils.isEmpty(headIconSize)) {
            headIconSize = "s";
        }

        if (TextUtils.isEmpty(userInfoSetting)) {
            userInfoSetting = "0";
        }
    }
}
