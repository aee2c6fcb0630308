package com.qihoo.socialize.a;

import com.qihoo360.accounts.ui.a.AddAccountActivity;
import com.qihoo360.resources.R;

/**
 * The account screens with the social logins: the login screen has the WeChat, QQ and Weibo
 * buttons, and a platform account without an account of its own completes it with a phone number.
 */
public abstract class SocializeAddAccountActivity extends AddAccountActivity {

    public SocializeAddAccountActivity() {
        registerLayout("login_view", R.layout.qihoo_accounts_socialize_login_view);
        registerLayout("complete_user_info", R.layout.qihoo_accounts_complete_user_info_view);
    }
}
