/*
 * Runs a stack of account screens inside one FrameLayout and saves the accounts those screens
 * report. Each screen has a string tag that maps to a layout resource. A screen is inflated the
 * first time it is shown, then cached and pushed on a stack. Each tag is reference-counted, so
 * going back calls onRemove only when the last stacked entry for that tag is popped. onCreate must
 * configure the account manager and find the container before the first showLayout call. Screens
 * call back into this activity through ViewCallback, ResultListener and ResponseListener.
 * Subclasses implement onResultSuccess and onResponseSuccess and may override the argument, error
 * and debug hooks.
 */
package com.qihoo360.accounts.ui.a;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.ResourceIds.ResId;
import com.qihoo360.accounts.ResourceIds.ResLayout;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.base.manager.AccountManager;
import com.qihoo360.accounts.ui.b.AccountUiHelper;
import com.qihoo360.accounts.ui.v.BaseUsercenterLayout;
import com.qihoo360.accounts.ui.v.ResponseListener;
import com.qihoo360.accounts.ui.v.ResultListener;
import com.qihoo360.accounts.ui.v.TimeoutDialog;
import com.qihoo360.accounts.ui.v.ViewCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public abstract class AddAccountActivity extends Activity implements ResultListener, ResponseListener, ViewCallback {
    
    private final String tag = AddAccountActivity.class.getSimpleName();
    
    private AccountManager accountManager;
    
    /**
     * Maps each screen tag to its layout resource. It is filled in the constructor and can be
     * extended through registerLayout.
     */
    private Map<String,Integer> layoutIdMap = null;
    /**
     * Tags of the stacked screens, with the visible screen on top. A tag appears again if it is
     * shown while already stacked.
     */
    private Stack<String> layoutStack = null;
    /**
     * Holds one view per tag, shared by every stack entry with that tag. When a tag's count
     * reaches zero its value is set to null rather than removed, which is why releaseLayouts and
     * onDestroy skip null values.
     */
    private Map<String,BaseUsercenterLayout> layoutCache = null;
    /**
     * Number of stack entries per tag. goBack uses it to decide whether the popped view gets
     * onRemove.
     */
    private Map<String,Integer> layoutRefCounts = null;
    private FrameLayout containerLayout;
    /**
     * Merged into every screen's bundle by showLayout. After initArguments it is never null.
     */
    private Bundle arguments = null;
    private TimeoutDialog loadingDialog;

    /**
     * Tag of the first screen shown by onCreate. initArguments may replace it.
     */
    protected String currentView = "login_view";
    protected int addAccountType;

    public AddAccountActivity() {
        super();
        layoutIdMap = new HashMap<String, Integer>();
        layoutStack = new Stack<String>();
        layoutCache = new HashMap<String, BaseUsercenterLayout>();
        layoutRefCounts = new HashMap<String, Integer>();
        
        layoutIdMap.put("login_view", ResLayout.qihoo_accounts_mainland_login_view);
        layoutIdMap.put("overse_login_view", ResLayout.qihoo_accounts_oversea_login_view);
        layoutIdMap.put("regist_down_sms", ResLayout.qihoo_accounts_register_down_sms_view);
        layoutIdMap.put("regist_down_sms_captcha", ResLayout.qihoo_accounts_register_down_sms_captcha_view);
        layoutIdMap.put("regist_email", ResLayout.qihoo_accounts_register_email_view);
        layoutIdMap.put("regist_email_active", ResLayout.qihoo_accounts_register_email_active_view);
        layoutIdMap.put("regist_up_sms", ResLayout.qihoo_accounts_register_up_sms_view);
        layoutIdMap.put("findpwd_by_phone", ResLayout.qihoo_accounts_findpwd_mobile_view);
        layoutIdMap.put("findpwd_by_phone_captch", ResLayout.qihoo_accounts_findpwd_mobile_captcha_view);
        layoutIdMap.put("select_countries", ResLayout.qihoo_accounts_select_countries_view);
        layoutIdMap.put("sms_code_login_view", ResLayout.qihoo_accounts_sms_verify_login_view);
        layoutIdMap.put("sms_code_send_view", ResLayout.qihoo_accounts_sms_verify_send_code_view);
    }
    
    /**
     * Adds a tag or replaces its layout. A tag needed for the first screen must be registered
     * before onCreate reaches showLayout.
     */
    protected void registerLayout(String tag, int layoutId) {
        layoutIdMap.put(tag, layoutId);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The account manager is set up before any screen exists, because handleResult and
        // handleResponse save accounts through it.
        accountManager = new AccountManager();
        accountManager.setSecretKey("YOUR_APP_KEY");
        accountManager.setStoreName("qihoo360_accounts_ui");
        accountManager.init(this);

        // requestWindowFeature has to come before setContentView, otherwise Android rejects the
        // feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResLayout.qihoo_accounts_add_account_activity);
        
        // initArguments decides currentView and fills arguments, and findContainer sets
        // containerLayout. showLayout needs both.
        initArguments();
        findContainer();
        showLayout(currentView, null, true);
    }
    
    private void findContainer() {
        containerLayout = (FrameLayout) findViewById(ResId.container);
    }
    
    /**
     * Default arguments win unless they are null or empty. Next come the intent extras, and last
     * an empty bundle.
     */
    protected void initArguments() {
        arguments = getDefaultArguments();
        
        if (arguments == null || arguments.isEmpty()) {
            if (getIntent() != null) {
                arguments = getIntent().getExtras();
            }
        }
        if (arguments == null) {
            arguments = new Bundle();
        }
        // add_type defaults to 0, which leaves currentView unchanged. The low byte is tested
        // first. For example, 0x0101 has a nonzero low byte and starts at login_view, while 0x0100
        // has a zero low byte but a nonzero second byte and starts at regist_down_sms.
        addAccountType = arguments.getInt("add_type");

        // 根据add_type判断从哪个界面开始
        if ((addAccountType & 0xff) != 0) {
            currentView = "login_view";
        } else if ((addAccountType & 0xff00) != 0) {
            currentView = "regist_down_sms";
        }
    }
    
    /**
     * Subclass hook. A non-empty bundle returned here replaces the intent extras entirely.
     */
    protected Bundle getDefaultArguments() {
        return null;
    }
    
    @Override
    public void onBackPressed() {
        goBack();
    }
    
    /**
     * With clearAll, every stacked screen is paused and removed and the cache is emptied, so the
     * requested tag is always inflated afresh. Otherwise a cached view is reused and its count
     * raised. Either way, the previous top is paused, the container is swapped, arguments are
     * applied and the tag is pushed.
     */
    @Override
    public void showLayout(String tag, Bundle bundle, boolean clearAll) {
        if (clearAll) {
            while (!layoutStack.isEmpty()) {
                BaseUsercenterLayout view = layoutCache.get(layoutStack.pop());
                view.onPause();
                view.onRemove();
            }
            layoutCache.clear();
        }
        
        BaseUsercenterLayout layout = layoutCache.get(tag);
        if (layout == null) {
            // The tag must exist in layoutIdMap. This lookup sits outside the try, so an unknown
            // tag does not become a placeholder screen.
            int layoutId = layoutIdMap.get(tag);
            try {
                layout = (BaseUsercenterLayout) LayoutInflater.from(this).inflate(layoutId, containerLayout, false);
                layout.onBack();
                layoutRefCounts.put(tag, 1);
            } catch (Exception e) {
                layoutRefCounts.put(tag, 1);
                // The placeholder is an anonymous subclass because the base class is abstract.
                // With a count of 1 it is stacked and popped like any other screen.
                layout = new BaseUsercenterLayout(this, null) {
                    
                };
                TextView tv = new TextView(this);
                layout.addView(tv);
                if (isDebugMode()) {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter writer = new PrintWriter(stringWriter);
                    e.printStackTrace(writer);
                    writer.close();
                    tv.setText(stringWriter.toString());
                }
            }
            
        } else {
            // For example, showing a tag that is already stacked raises its count from 1 to 2. The
            // first goBack then drops it to 1 without calling onRemove.
            layoutRefCounts.put(tag, layoutRefCounts.get(tag) + 1);
        }
        
        
        if (layout != null) {
            if (!layoutStack.isEmpty()) {
                String previousTag = layoutStack.peek();
                BaseUsercenterLayout view = layoutCache.get(previousTag);
                view.onPause();
            }
            // The container only ever holds the top screen. Views lower in the stack stay alive in
            // layoutCache.
            containerLayout.removeAllViews();
            containerLayout.addView(layout);
            if (bundle == null) {
                bundle = new Bundle();
            }
            // putAll runs after the caller's bundle is in place, so any activity argument with the
            // same key, such as init_user, overwrites the caller's value.
            bundle.putAll(arguments);
            // addDividerMargins is called every time a screen becomes visible. OverseaLoginView
            // relies on it to refresh its country text.
            layout.addDividerMargins();
            layout.setArguments(bundle);
            layoutCache.put(tag, layout);
            layoutStack.add(tag);
        }
    }
    
    /**
     * Hides the keyboard and pops the top screen. The screen beneath is shown again without new
     * arguments. If nothing remains, or nothing was stacked, the activity finishes.
     */
    @Override
    public void goBack() {
        AccountUiHelper.hideKeyboard(this, getWindow().getDecorView());
        if (layoutStack.isEmpty()) {
            finish();
        } else {
            
            String removedTag = layoutStack.pop();
            BaseUsercenterLayout view = layoutCache.get(removedTag);
            
            if (!layoutStack.isEmpty()) {
                String nowTag = layoutStack.peek();
                BaseUsercenterLayout nextView = layoutCache.get(nowTag);
                containerLayout.removeAllViews();
                containerLayout.addView(nextView);
                // This is the only hook the revealed screen gets. It is how a login view picks up
                // a country saved by the country list.
                nextView.addDividerMargins();
            } else {
                finish();
            }
            
            // The popped view is paused only after the next view is already in the container.
            view.onPause();
            // Count 2 means no onRemove; the count becomes 1 and the cache entry is kept. Count 1
            // means onRemove; the count becomes 0 and the entry is nulled, so the next showLayout
            // inflates a new view.
            int refCount = layoutRefCounts.get(removedTag);
            if (refCount <= 1) {
                view.onRemove(); // 移除的view彻底不反回时，调用view的onRemove
            }
            layoutRefCounts.put(removedTag, refCount - 1);
            if (layoutRefCounts.get(removedTag) <= 0) {
                layoutCache.put(removedTag, null);
            }
        }
    }

    /**
     * Both getters return this activity, so calls from screens reach the overridable handlers
     * below.
     */
    public ResponseListener getCallbackHandler() {
        return this;
    }
    public ResultListener getResultHandler() {
        return this;
    }

    /**
     * Final, so the one-argument path always goes through handleResult(info, null).
     */
    @Override
    final public void handleResult(AccountInfo info) {
    	handleResult(info, null);
    }

    /**
     * The account is saved only when userId is non-empty. Any exception, including one from
     * onResultSuccess, is swallowed.
     */
    public void handleResult(AccountInfo info, Bundle extra) {
        try {
            if (!TextUtils.isEmpty(info.userId)) {

                QihooAccount account = new QihooAccount("noused", info.userId, "noused", "noused", false, extra);
                accountManager.saveAccount(this, account);
            }
            // Runs even when userId is empty and nothing was saved.
            onResultSuccess(info);
        } catch (Exception e) {
        }
    }
    
    @Override
    final public boolean handleResultError(int stage, int code, String message) {
        // Arguments are passed by position, so stage arrives as action and code arrives as stage.
        // The default answer is true.
        return shouldHandleError(stage, code, message);
    }
    public abstract void onResultSuccess(AccountInfo info);

    @Override
    public void handleResponse(AccountInfo info) {
    	handleResponse(info, null);
    }

    /**
     * Saves without checking userId and without catching exceptions. Failures from saveAccount or
     * onResponseSuccess reach the calling screen.
     */
    public void handleResponse(AccountInfo info, Bundle extra) {
        QihooAccount account = new QihooAccount("noused", info.userId, "noused", "noused", false, extra);
        accountManager.saveAccount(this, account);
        onResponseSuccess(info);
    }

    public abstract void onResponseSuccess(AccountInfo info);

    /**
     * Errors are ignored unless a subclass overrides this.
     */
    @Override
    public void handleResponseError(int action, int stage, String message) {
    }

    // 显示等待框
    protected void showLoading(String title, String msg) {
        // The dialog is created even while the activity is finishing but shown only when it is
        // not. The field keeps the latest dialog so that releaseLayouts can dismiss it.
        loadingDialog = AccountUiHelper.showLoadingDialog(this, title, msg);
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    protected void releaseLayouts() {
        // 释放layouts
        Collection<BaseUsercenterLayout> layouts = layoutCache.values();
        // Null cache entries belong to tags whose count reached zero in goBack.
        for (BaseUsercenterLayout layout : layouts) {
            if (layout != null) {
                layout.onDetach();
            }
        }
        
        AccountUiHelper.dismissDialogSafely(this, loadingDialog);
    }
    
    @Override
    protected void onDestroy() {
        // Calls onRemove on every cached view that is still live when the activity ends.
        Collection<BaseUsercenterLayout> layouts = layoutCache.values();
        for (BaseUsercenterLayout layout : layouts) {
            if (layout != null) {
                layout.onRemove();
            }
        }
        
        super.onDestroy();
    }
    
    /**
     * Default answer for handleResultError. Subclasses override it to choose per error.
     */
    public boolean shouldHandleError(int action, int stage, String message) {
        return true;
    }
    
    /**
     * Removes every stored account whose account name equals name exactly.
     */
    public void removeAccount(String name) {
        QihooAccount[] accounts = accountManager.getAccounts(this);
        if (accounts != null) {
            for (QihooAccount account : accounts) {
                if (account != null) {
                    // String.equals returns false for a null name, so a null name removes nothing.
                    if (account.accountName.equals(name)) {
                        accountManager.removeAccount(this, account);
                    }
                }
            }
        }
    }
    
    /**
     * May return null, which is why removeAccount checks the result.
     */
    public QihooAccount[] getAccounts() {
        return accountManager.getAccounts(this);
    }
    
    /**
     * When overridden to return true, an inflation failure in showLayout shows the stack trace in
     * the placeholder screen.
     */
    protected boolean isDebugMode() {
        return false;
    }
    


}
