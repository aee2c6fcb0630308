/*
 * Mainland login screen. It hides the country selector and, when support_oversea_type is true,
 * shows a button that opens the oversea login screen. Button visibility is worked out at
 * inflation, when supportOverseaType is still false, and again on every setArguments.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.accounts.ResourceIds.ResId;

public class MainlandLoginView extends LoginView {

	private TextView overseaLoginButton;

	public MainlandLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
		hideCountrySelect();
	}

	private void initViews() {
		overseaLoginButton = (TextView) findViewById(ResId.qihoo_accounts_login_oversea);
		// At inflation time supportOverseaType is still false, so the button stays hidden until
		// setArguments runs.
		updatePasswordVisibility();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResId.qihoo_accounts_login_oversea) {
			// Pushes without clearing, so back returns to this screen. Other clicks are left to
			// LoginView.
			navigateTo("overse_login_view", null);
		} else {
			super.onClick(v);
		}

	}

	private void updatePasswordVisibility() {
        if (supportOverseaType) {
            overseaLoginButton.setVisibility(View.VISIBLE);
            // The click listener is attached only when the button is visible.
            overseaLoginButton.setOnClickListener(this);
        } else {
            overseaLoginButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        updatePasswordVisibility();
    }

}
