package com.qihoo360.accounts.sso.cli;

import android.content.Context;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.base.manager.AccountManager;

/**
 * Client of the shared sign-in service (a stand-in, see AccountService): the accounts signed in on
 * this device, kept in the same store as the account screens, so the client keys are not needed.
 */
public class QihooSsoAPI {

    private static QihooSsoAPI instance;

    private final Context context;
    private final AccountManager accountManager = new AccountManager();

    private QihooSsoAPI(Context context) {
        this.context = context.getApplicationContext();
        accountManager.setSecretKey("YOUR_APP_KEY");
        accountManager.setStoreName("qihoo360_accounts_ui");
        accountManager.init(this.context);
    }

    public static synchronized QihooSsoAPI getInstance(Context context) {
        if (instance == null) {
            instance = new QihooSsoAPI(context);
        }
        return instance;
    }

    public static QihooSsoAPI getInstance(Context context, String from, String signKey, String cryptKey) {
        return getInstance(context);
    }

    public void attachAccount(QihooAccount account) {
        accountManager.saveAccount(context, account);
    }

    public void detachAccount(QihooAccount account) {
        accountManager.removeAccount(context, account);
    }

    public QihooAccount[] getAccounts() {
        return accountManager.getAccounts(context);
    }
}
