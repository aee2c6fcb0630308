/*
 * Base class for screens hosted by AddAccountActivity. It wires up the back button and title,
 * forwards navigation to the host's ViewCallback, and forwards results to the host's listeners.
 * Each forwarding method first checks the type of getContext() and does nothing otherwise;
 * reportError returns false in that case. The lifecycle hooks are empty here. The host calls them
 * as screens are shown, paused, revealed, removed and detached, and setArguments reads the two
 * shared arguments on every show.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.accounts.ResourceIds.ResId;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.ui.a.AddAccountActivity;

public abstract class BaseUsercenterLayout extends IcsLinearLayout {
    
    protected boolean supportOverseaType = false;
    
    protected TextView titleView;
    protected String initUsername = "";
    
    public BaseUsercenterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The try lets layouts without a back button still inflate. In that case
        // setOnClickListener throws before titleView is assigned, so setTitle does nothing.
        try {
            View backButton = findViewById(ResId.qihoo_accounts_top_back);
            backButton.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (getContext() instanceof ViewCallback) {
                        ((ViewCallback) getContext()).goBack();
                    }
                }
            });
            titleView = (TextView) findViewById(ResId.qihoo_accounts_top_title);
        } catch (Exception e) {
        }
    }
    
    /**
     * Does nothing when the layout has no title view.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    public void setTitle(int titleId) {
        if (titleView != null) {
            titleView.setText(titleId);
        }
    }

    
    // 不清理页面跳转
    protected void navigateTo(String tag, Bundle bundle) {
        // Pushes onto the host's stack, so going back returns to this screen.
        navigate(tag, bundle, false);
    }
    
    // 可选择是否清理页面栈
    protected void navigate(String tag, Bundle bundle, boolean clearAll) {
        if (getContext() instanceof ViewCallback) {
            ((ViewCallback) getContext()).showLayout(tag, bundle, clearAll);
        }
    }
    
    protected void goBack() {
        if (getContext() instanceof ViewCallback) {
            ((ViewCallback) getContext()).goBack();
        }
    }
    
    protected void notifyResult(AccountInfo accountInfo) {
        // Goes through the host's final handleResult, which saves an account only when userId is
        // non-empty.
        if (getContext() instanceof AddAccountActivity) {
   			((AddAccountActivity) getContext()).getResultHandler().handleResult(accountInfo);
        }
    }
    
    /**
     * Returns the host's decision, which is true unless shouldHandleError is overridden.
     */
    protected boolean reportError(int action, int stage, String message) {
        if (getContext() instanceof AddAccountActivity) {
            return ((AddAccountActivity) getContext()).getResultHandler().handleResultError(action, stage, message);
        }
        return false;
    }
    
    /**
     * The host saves the account unconditionally on this path.
     */
    protected void notifyResponse(AccountInfo accountInfo) {
        if (getContext() instanceof AddAccountActivity) {
   			((AddAccountActivity) getContext()).getCallbackHandler().handleResponse(accountInfo);
        }
    }
    
    protected void notifyErrorCode(int action, int stage, String message) {
        if (getContext() instanceof AddAccountActivity) {
            ((AddAccountActivity) getContext()).getCallbackHandler().handleResponseError(action, stage, message);
        }
    }
    
    public void onRemove() {
        
    }
    
    public void onPause() {
        
    }
    
    public void addDividerMargins() {
        
    }
    
    public void onBack() {
        
    }
    
    /**
     * Called on every showLayout. support_oversea_type defaults to false. init_user becomes null
     * when the key is absent. Subclasses override this and call super first.
     */
    public void setArguments(Bundle bundle) {
        supportOverseaType = bundle.getBoolean("support_oversea_type", false);
        initUsername = bundle.getString("init_user");
    }
    
    public void onDetach() {
        
    }
   
}
