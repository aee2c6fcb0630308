/*
 * Clickable row that shows the chosen country; tapping it pushes the select_countries screen.
 * selectedCountry is loaded from stored info only in updateCountryText, so while the row is
 * visible that method must run before getCountryCode or getPattern. When the row is hidden, both
 * getters return fixed values instead.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.accounts.ResourceIds.ResId;
import com.qihoo360.accounts.ui.b.AccountUiHelper;
import com.qihoo360.accounts.ui.b.CountryInfo;

public class SelectCountriesItemView extends BaseUsercenterLayout implements android.view.View.OnClickListener {
	
	private TextView countryView;
	private CountryInfo selectedCountry;

	public SelectCountriesItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set in the constructor so that taps anywhere on the row reach onClick.
		this.setClickable(true);
		this.setOnClickListener(this);
	}
	
	private void loadSelectedCountry() {
		selectedCountry = AccountUiHelper.loadCountryInfo(getContext());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	public void updateCountryText() {
		loadSelectedCountry();
		
		countryView = (TextView) findViewById(ResId.qihoo_accounts_select_country_show);
		// Shows the name and the code separated by one space.
		countryView.setText(selectedCountry.getName() + " " + selectedCountry.getCode());
	}

	@Override
	public void onClick(View v) {
		navigateTo("select_countries", null);
	}
	
	public String getCountryCode() {
		// A hidden or invisible row returns "+86" and a pattern of optional whitespace followed by
		// eleven digits, without reading selectedCountry.
		if (getVisibility() == View.GONE || getVisibility() == View.INVISIBLE) {
			return "+86";
		}
		return selectedCountry.getCode();
	}
	
	public String getPattern() {
		if (getVisibility() == View.GONE || getVisibility() == View.INVISIBLE) {
			return "\\s*[0-9]{11}";
		}
		return selectedCountry.getPattern();
	}

}
