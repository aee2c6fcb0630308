/*
 * Login screen for phone accounts with a selectable country. It shows the country selector and
 * turns the account field into a phone field of at most 20 characters. It validates input against
 * the selected country's pattern and prefixes the country code to the username. countrySelectView
 * supplies the code and the pattern, and addDividerMargins refreshes it each time this screen
 * becomes visible.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import com.qihoo360.accounts.ResourceIds.ResString;
import com.qihoo360.accounts.base.util.AccountValidator;
import com.qihoo360.accounts.ui.b.AccountUiHelper;

public class OverseaLoginView extends LoginView {

	public OverseaLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		showCountrySelect();

		titleView2.setText(ResString.qihoo_accounts_login_oversea_title);

        accountEdit.setHintText(ResString.qihoo_accounts_oversea_login_account_hint);
        accountEdit.setEnableAutoComplete(false);
        accountEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        accountEdit.setMaxTextLength(20);

    }
    
    @Override
    protected String getNumberPattern() {
        // Comes from the selector. A hidden selector returns its fixed default pattern instead.
        return countrySelectView.getPattern();
    }
    
    @Override
    protected void setAccountText(String text) {
        // Checks against the stored country's pattern rather than the selector's. The text is kept
        // only when checkPhone returns 0.
        if (AccountValidator.checkPhone(text, AccountUiHelper.loadCountryInfo(getContext()).getPattern()) == 0) {
            super.setAccountText(text);
        }
    }

    @Override
    protected boolean validateAccount(Context context, String account) {
        boolean match = AccountUiHelper.isPhoneMatch(context, account, countrySelectView.getPattern());
        if (!match) {
            // An empty account gets the blank-input message; any other mismatch gets the
            // not-a-number message.
            String errorMsg = TextUtils.isEmpty(account) ? context.getString(ResString.qihoo_accounts_valid_phone_error_blankspace) : context
                    .getString(ResString.qihoo_accounts_valid_phone_error_no_number);
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
        }
        return match;
    }
    
    @Override
    protected String getUsername() {
        String username = super.getUsername();
        // For example, code "+44" and input "7700900123" give "+447700900123".
        return countrySelectView.getCountryCode() + username;
    }
    
    @Override
    public void addDividerMargins() {
        super.addDividerMargins();
        // Re-reads the saved country after returning from the country list, which saves the choice
        // before going back.
        countrySelectView.updateCountryText();
    }
}
