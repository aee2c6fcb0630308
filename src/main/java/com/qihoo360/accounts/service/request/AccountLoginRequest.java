/*
 * Logs a user in to the passport service and reports the outcome to a LoginListener on the Looper
 * given to the constructor. The three public entry points all end in runLogin, which checks the
 * network, the arguments and the system clock on the calling thread and posts an error message
 * when a check fails. Otherwise a new thread runs performLogin, which sends the request through
 * LoginTask, parses the reply and routes special server codes to their own events. It then
 * assembles Q/T from the cookies and the body and hands a complete login to dispatchLoginResult.
 * The handler turns each message's what, arg1 and arg2 into one listener callback.
 */
package com.qihoo360.accounts.service.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.service.http.RequestException;
import com.qihoo360.accounts.service.http.task.LoginTask;
import com.qihoo360.accounts.service.request.listener.LoginListener;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.params.BasicCredential;
import com.qihoo360.accounts.service.request.params.LoginParams;
import com.qihoo360.accounts.service.request.params.response.LoginResponse;
import com.qihoo360.accounts.service.request.params.response.TokenResponse;
import com.qihoo360.accounts.service.util.AppConfig;
import com.qihoo360.accounts.service.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * 登录工具
 */
public class AccountLoginRequest {

    /**
     * Used for the network check in runLogin and passed to LoginParams and LoginTask.
     */
    private final Context context;
    private final AccountConfig accountConfig;
    /** 数据返回回调handler **/
    private final ResultHandler handler;
    /**
     * Never null after construction, so every ResultHandler branch calls it directly.
     */
    private final LoginListener listener;
    /**
     * Set on the worker thread to the cookie map of the latest login reply, before that map is
     * checked for null.
     */
    private Map<String, String> responseParams;

    /**
     * 构造工具类，需要传入AccountConfig、消息返回的Looper和监听对象
     * 
     * @param accountConfig 账号相关配置
     * @param loop          消息返回Looper
     * @param listener      监听对象
     */
    public AccountLoginRequest(Context context, AccountConfig accountConfig, Looper loop, LoginListener listener) {
        this.context = context;
        this.accountConfig = accountConfig;
        // Bound to the caller's Looper, so messages posted from the worker thread are delivered,
        // and the listener is called, on that Looper's thread.
        handler = new ResultHandler(loop);
        this.listener = listener;

        // Rejecting a null listener here means the later listener != null test in runLogin always
        // passes.
        if (this.listener == null) {
            throw new NullPointerException("listener is Null!");
        }

    }

    /**
     * 登录，不记住用户，使用插件参数 "s"
     * 
     * @see #loginWithFlag(String, String, String, String, boolean, String)
     */
    public final void login(String account, String verify, String password, String plugin) {
        // Fixes remember to false and the flag to "s" before delegating.
        loginWithFlag(account, verify, password, plugin, false, "s");
    }

    /**
     * 同 #runLogin(String, String, String, String, String, boolean, String)，第二个参数为空
     * 
     * @param remember 是否记住用户密码
     */
    public final void loginWithFlag(String account, String verify, String password, String plugin, boolean remember,
            String flag) {
        // The arguments fill runLogin's slots as follows: account becomes raw_mailhost, "" becomes
        // mailhost, verify fills the account slot, password stays password, plugin fills the
        // verify slot and flag fills the plugin slot.
        runLogin(account, "", verify, password, plugin, remember, flag);
    }

    /**
     * 同 #runLogin(String, String, String, String, String, boolean, String)，第三个参数为空
     * 
     * @param remember 是否记住用户密码
     * @param plugin   插件参数
     */
    public final void loginWithAccount(String raw_mailhost, String mailhost, String password, String verify,
            boolean remember, String plugin) {
        // Passing "" as account means runLogin's account check is met only when mailhost is
        // non-empty.
        runLogin(raw_mailhost, mailhost, "", password, verify, remember, plugin);
    }

    /**
     * @param remember 是否记住用户密码
     * @param plugin   插件参数
     */
    final public void runLogin(final String raw_mailhost, final String mailhost, final String account,
            final String password, final String verify, final boolean remember, final String plugin) {

        // raw_mailhost must be non-null because trim is called on it. An input of "  " trims to ""
        // and fails the argument check.
        final String accounts = raw_mailhost.trim();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // A what of 1 is EVENT_LOGIN_ERROR. With no obj attached, the handler passes a null
            // message to onLoginError with arg2 20100.
            handler.obtainMessage(1,
                    AccountLoginRequest.ERROR_NETWORK,
                    20100).sendToTarget();
        } else if (!TextUtils.isEmpty(accounts) && (!TextUtils.isEmpty(mailhost) || !TextUtils.isEmpty(account))
                && !TextUtils.isEmpty(plugin)) {
            // 填写了 verify 时，password 不能为空
            if (password != null && !"".equals(password) || verify == null || verify.equals("")) {
                // The clock is checked only after the argument checks pass. A bad clock is
                // reported as ERROR_INVALID_PARAMS with ERROR_TIME_OUT_OF_DATE.
                if (!AppConfig.isSystemTimeValid()) {
                    if (listener != null) {
                        handler.obtainMessage(1,
                                AccountLoginRequest.ERROR_INVALID_PARAMS,
                                AccountLoginRequest.ERROR_TIME_OUT_OF_DATE).sendToTarget();
                    }
                } else {
                    // Each call starts its own thread, so performLogin's blocking request never
                    // runs on the caller's thread. Results come back only as handler messages.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                performLogin(accounts, mailhost, account, password, verify, remember, plugin);
                            } catch (final Throwable e) {
                                // Any exception from performLogin ends up here and is reported
                                // under ERROR_NETWORK. A RequestException contributes its own
                                // error code, and other throwables get a fixed internal code.
                                if (e instanceof RequestException) {
                                    final int error_code = ((RequestException) e).getErrorCode();
                                    final Throwable ex = e.getCause();
                                    // An SSL failure wrapped in the RequestException is reported
                                    // as ERROR_SSL (20017), with the cause's message in place of
                                    // the request error code.
                                    if (ex instanceof SSLException) {
                                        handler.obtainMessage(1,
                                                AccountLoginRequest.ERROR_NETWORK,
                                                AccountLoginRequest.ERROR_SSL,
                                                ex.getMessage()).sendToTarget();
                                    } else {
                                        // For other request failures, arg2 is getErrorCode(). The
                                        // message comes from the cause, or is null when there is
                                        // none.
                                        handler.obtainMessage(1,
                                                AccountLoginRequest.ERROR_NETWORK,
                                                error_code,
                                                ex != null ? ex.getMessage() : null).sendToTarget();
                                    }
                                } else {
                                    // Other throwables, such as UnsupportedEncodingException or a
                                    // runtime error, become ERROR_INTERNAL (20106) carrying their
                                    // own message.
                                    handler.obtainMessage(1,
                                            AccountLoginRequest.ERROR_NETWORK,
                                            AccountLoginRequest.ERROR_INTERNAL,
                                            e.getMessage()).sendToTarget();
                                }
                            }
                        }

                    }).start();
                }
            } else {
                // Reached when verify is non-empty but password is null or "". For example, verify
                // "1234" with password "" posts ERROR_TELEPHONE with arg2 0.
                handler.obtainMessage(1,
                        AccountLoginRequest.ERROR_TELEPHONE,
                        0).sendToTarget();
            }
        } else {
            // Reached when the trimmed account is empty, when mailhost and account are both empty,
            // or when plugin is empty. Each case reports arg2 20015.
            handler.obtainMessage(1,
                    AccountLoginRequest.ERROR_INVALID_PARAMS,
                    20015).sendToTarget();
        }
    }

    /**
     * Runs on the worker thread with the trimmed account as account_name, mailhost as query and
     * account as users. Protocol failures are posted as messages, while transport failures
     * propagate as exceptions to runLogin's catch block.
     */
    private void performLogin(String account_name, String query, String users, String password, String verify,
            boolean remember, String plugin) throws RequestException, UnsupportedEncodingException {
        BasicCredential creds = null;

        // A credential is built only when both password and verify are non-empty. Otherwise
        // LoginParams receives null creds.
        if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(verify)) {
            creds = new BasicCredential(password, verify);
        }

        LoginParams params = new LoginParams(context, accountConfig, creds, account_name, query, users, remember,
                plugin);

        LoginTask task = new LoginTask(context, params);
        // Blocks until the server replies; the cookies are read from the same task afterwards.
        String response = task.request();

        // A null or empty body, an unparseable body and a missing userInfo are all reported the
        // same way: ERROR_INVALID_PARAMS with ERROR_PASSPORT_RETURN_EMPTY.
        if (TextUtils.isEmpty(response)) {
            handler.obtainMessage(AccountLoginRequest.EVENT_LOGIN_ERROR, AccountLoginRequest.ERROR_INVALID_PARAMS,
                    AccountLoginRequest.ERROR_PASSPORT_RETURN_EMPTY, null).sendToTarget();
            return;
        }

        LoginResponse loginResponse = new LoginResponse();
        if (!loginResponse.parse(response)) {
            handler.obtainMessage(AccountLoginRequest.EVENT_LOGIN_ERROR, AccountLoginRequest.ERROR_INVALID_PARAMS,
                    AccountLoginRequest.ERROR_PASSPORT_RETURN_EMPTY, null).sendToTarget();
            return;
        }

        // These server codes are tested before the generic non-zero check, so they reach their
        // dedicated listener callbacks instead of onLoginError.
        if (loginResponse.errorCode == AccountLoginRequest.PASSPORT_ERROR_CODE_5010) {
            handler.obtainMessage(AccountLoginRequest.EVENT_LOGIN_SECOND_MOBILE).sendToTarget();
            return;
        } else if (loginResponse.errorCode == AccountLoginRequest.PASSPORT_ERROR_CODE_5011) {
            handler.obtainMessage(AccountLoginRequest.EVENT_LOGIN_SECOND_ALERT).sendToTarget();
            return;
        } else if (loginResponse.errorCode == AccountLoginRequest.PASSPORT_ERROR_CODE_20000
                || loginResponse.errorCode == AccountLoginRequest.PASSPORT_ERROR_CODE_20005) {
            // ResultHandler casts extraData to JSONObject, so for these codes it has to be one.
            handler.obtainMessage(AccountLoginRequest.EVENT_LOGIN_SECOND_MAIL, loginResponse.extraData)
                    .sendToTarget();
            return;
        } else if (loginResponse.errorCode == 155000) {
            // ResultHandler casts this object to TokenResponse to call onLoginRedirect.
            handler.obtainMessage(AccountLoginRequest.EVENT_AV, loginResponse).sendToTarget();
            return;
        }

        // Any other non-zero server code is posted with arg1 ERROR_CODE and arg2 set to the server
        // code. The whole response is attached so the handler can take errorMessage and extraData
        // from it.
        if (loginResponse.errorCode != AccountLoginRequest.PASSPORT_ERROR_CODE_SUCCESS) {
            handler.obtainMessage(AccountLoginRequest.EVENT_LOGIN_ERROR, AccountLoginRequest.ERROR_CODE,
                    loginResponse.errorCode, loginResponse).sendToTarget();
            return;
        }

        if (loginResponse.userInfo == null) {
            handler.obtainMessage(AccountLoginRequest.EVENT_LOGIN_ERROR, AccountLoginRequest.ERROR_INVALID_PARAMS,
                    AccountLoginRequest.ERROR_PASSPORT_RETURN_EMPTY, null).sendToTarget();
            return;
        }

        Map<String, String> cookies = task.getCookies();
        this.responseParams = cookies;
        // A missing cookie map fails the login with ERROR_PASSPORT_PARSE_QT, even when the body
        // carries q and t.
        if (cookies == null) {
            handler.obtainMessage(AccountLoginRequest.EVENT_LOGIN_ERROR, AccountLoginRequest.ERROR_INVALID_PARAMS,
                    AccountLoginRequest.ERROR_PASSPORT_PARSE_QT, null).sendToTarget();
            return;
        }

        // A missing cookie key becomes "", so the emptiness checks below treat absent and empty
        // values alike.
        String q = (cookies != null && cookies.containsKey("Q")) ? cookies
                .get("Q") : "";
        String t = (cookies != null && cookies.containsKey("T")) ? cookies
                .get("T") : "";

        // Q/T are required from at least one source. For example, cookie Q "a" with T absent
        // passes only if the body has both q and t non-empty; otherwise ERROR_PASSPORT_PARSE_QT is
        // posted.
        if (TextUtils.isEmpty(q) || TextUtils.isEmpty(t)) {
            String qh = loginResponse.userInfo.q;
            String th = loginResponse.userInfo.t;

            if (TextUtils.isEmpty(qh) || TextUtils.isEmpty(th)) {
                handler.obtainMessage(AccountLoginRequest.EVENT_LOGIN_ERROR, AccountLoginRequest.ERROR_INVALID_PARAMS,
                        AccountLoginRequest.ERROR_PASSPORT_PARSE_QT, null).sendToTarget();
                return;
            }
        }

        // When either body value is empty, both are replaced by the cookie pair, which the
        // previous check has shown to be complete. For example, body q "" with cookies Q "a" and T
        // "b" yields q "a" and t "b".
        if (TextUtils.isEmpty(loginResponse.userInfo.q) || TextUtils.isEmpty(loginResponse.userInfo.t)) {
            loginResponse.userInfo.q = q;
            loginResponse.userInfo.t = t;
        }

        dispatchLoginResult(account_name, loginResponse);
    }

    /**
     * Copies the user fields of a successful reply into a new AccountInfo and posts it as
     * EVENT_LOGIN_RESULT. It reads userInfo.securePhone's zone and number.
     */
    private final void dispatchLoginResult(String name, LoginResponse loginResponse) {
        AccountInfo accountInfo = new AccountInfo();

        accountInfo.userId = loginResponse.userInfo.userId;
        accountInfo.userName = loginResponse.userInfo.userName;
        accountInfo.nickName = loginResponse.userInfo.nickName;
        // q and t are taken from the body; performLogin fills them from the cookies when the body lacks them.
        accountInfo.q = loginResponse.userInfo.q;
        accountInfo.t = loginResponse.userInfo.t;
        accountInfo.avatarUrl = loginResponse.userInfo.avatarUrl;
        // The server's integer flag becomes a boolean: any non-zero value, such as 1, gives true,
        // and 0 gives false.
        accountInfo.avatarFlag = loginResponse.userInfo.avatarFlag != 0;
        accountInfo.email = loginResponse.userInfo.email;
        accountInfo.securePhoneZone = loginResponse.userInfo.securePhone.zone;
        accountInfo.securePhoneNumber = loginResponse.userInfo.securePhone.number;
        accountInfo.secureEmail = loginResponse.userInfo.secureEmail;
        accountInfo.extraInfo = loginResponse.userInfo.extraInfo;

        handler.obtainMessage(AccountLoginRequest.EVENT_LOGIN_RESULT, accountInfo)
                .sendToTarget();
    }

    /**
     * 异步消息处理者
     */
    @SuppressLint("HandlerLeak")
    private class ResultHandler extends Handler {

        ResultHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // Translates each event code into exactly one listener call. Unknown codes are
            // ignored.
            switch (msg.what) {
                case EVENT_LOGIN_RESULT:
                    listener.onLoginSuccess((AccountInfo) msg.obj);
                    break;
                case EVENT_LOGIN_ERROR:
                    // Error messages carry either a response object, whose errorMessage and
                    // extraData are forwarded, or a plain string or null.
                    if (msg.obj instanceof TokenResponse) {
                        TokenResponse response = (TokenResponse) msg.obj;
                        listener.onLoginError(msg.arg1,
                                msg.arg2,
                                response.errorMessage,
                                response.extraData);
                    } else {
                        // Messages posted without an obj reach here with a null message and null
                        // extra data.
                        listener.onLoginError(msg.arg1,
                                msg.arg2,
                                (String) msg.obj,
                                null);
                    }
                    break;
                case EVENT_LOGIN_SECOND_MOBILE:
                    listener.onNeedCaptcha();
                    break;
                case EVENT_LOGIN_SECOND_ALERT:
                    listener.onWrongCaptcha();
                    break;
                case EVENT_LOGIN_SECOND_MAIL:
                    // optString returns "" for a missing key, so absent fields arrive as empty
                    // strings rather than null.
                    JSONObject json = (JSONObject) msg.obj;
                    listener.onAccountNotice(json.optString("loginEmail"), json.optString("mailHostUrl"));
                    break;
                case EVENT_AV:
                    TokenResponse response = (TokenResponse) msg.obj;
                    listener.onLoginRedirect(response.errorCode,
                            response.errorMessage,
                            response.extraData);
                    break;
                default:
                    break;

            }
            // The base Handler implementation does nothing, so this call adds no behaviour.
            super.handleMessage(msg);
        }

    }

    /** 成功 **/
    public static final int PASSPORT_ERROR_CODE_SUCCESS = 0;
    /**
     * Server code routed to onNeedCaptcha.
     */
    public static final int PASSPORT_ERROR_CODE_5010 = 5010;
    /**
     * Server code routed to onWrongCaptcha.
     */
    public static final int PASSPORT_ERROR_CODE_5011 = 5011;
    /**
     * Both 20000 and 20005 route to onAccountNotice.
     */
    public static final int PASSPORT_ERROR_CODE_20000 = 20000;
    public static final int PASSPORT_ERROR_CODE_20005 = 20005;

    /** 登录成功 **/
    public static final int EVENT_LOGIN_RESULT = 0;
    /** 登录异常返回 **/
    public static final int EVENT_LOGIN_ERROR = 1;
    /**
     * Asks for an image captcha.
     */
    public static final int EVENT_LOGIN_SECOND_MOBILE = 11;
    /**
     * The captcha was wrong.
     */
    public static final int EVENT_LOGIN_SECOND_ALERT = 12;
    /** 需要邮箱验证 **/
    public static final int EVENT_LOGIN_SECOND_MAIL = 13;
    /**
     * Posted for server code 155000 and handled by onLoginRedirect.
     */
    public static final int EVENT_AV = 14;

    /** errorCode类型，通用错误码 **/
    public static final int ERROR_CODE = 10000;
    /** errorCode类型，网络异常 **/
    public static final int ERROR_NETWORK = 10001;
    /** errCode类型，非法参数 **/
    public static final int ERROR_INVALID_PARAMS = 10002;

    /** 内部错误 **/
    public static final int ERROR_INTERNAL = 20106;
    /** SSL **/
    public static final int ERROR_SSL = 20017;
    /**
     * arg1 category used by runLogin when verify is given without a password; arg2 is then 0.
     */
    public static final int ERROR_TELEPHONE = 20016;
    /** 本地时间错误 **/
    public static final int ERROR_TIME_OUT_OF_DATE = 20012;

    /** Passport返回结果为空 **/
    public static final int ERROR_PASSPORT_RETURN_EMPTY = 20001;
    /** Passport返回数据中Q或者T为空，解析失败 **/
    public static final int ERROR_PASSPORT_PARSE_QT = 20002;
}
