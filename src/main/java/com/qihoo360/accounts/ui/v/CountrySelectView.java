/*
 * Shows a list of countries for the user to pick from. It fills the list first from a cached JSON
 * string and then refreshes it from the CommonAccount.getStateList request. A successful response
 * is parsed into the list that backs the adapter, and the raw string is then stored as the new
 * cache. Tapping a row saves that country and goes back. The loading dialog appears only when the
 * cache produced no entries, and it is dismissed on success, on error and in onRemove.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.accounts.ResourceIds.ResId;
import com.qihoo360.accounts.ResourceIds.ResLayout;
import com.qihoo360.accounts.ResourceIds.ResString;
import com.qihoo360.accounts.service.ApiTypes;
import com.qihoo360.accounts.service.request.ApiRequest;
import com.qihoo360.accounts.service.request.listener.ApiCallback;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.params.response.ApiResponse;
import com.qihoo360.accounts.ui.b.AccountUiHelper;
import com.qihoo360.accounts.ui.b.CountryInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountrySelectView extends BaseUsercenterLayout implements ApiCallback {
    
    /**
     * Set in onFinishInflate and null before it.
     */
    private Context context;
    private TimeoutDialog loadingDialog;
    private TextView titleView3;

    /**
     * Backing list for the adapter. parseCountries clears and refills it in place, so the adapter
     * always reads the same list.
     */
    private List<CountryInfo> countries;
    private ListView countryListView;
    private CountryAdapter countryAdapter;
    
    public CountrySelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // context must be set before requestCountryList uses it. The cache is read before
        // initViews, so the adapter starts with cached entries; at that point no notify is needed
        // because countryAdapter is still null.
        context = getContext();
        
        loadCachedCountries();
        initViews();
        requestCountryList();
    }
    
    private void loadCachedCountries() {
        if (countries == null) {
            countries = new ArrayList<CountryInfo>();
        }
        try {
            String cache = AccountUiHelper.getCountryInfoString(getContext());
            // A malformed cache leaves the list empty, and the request below then shows the
            // loading dialog.
            parseCountries(cache);
        } catch (JSONException e) {
        }
    }

    private void initViews() {
        titleView3 = (TextView) findViewById(ResId.qihoo_accounts_top_title);
        titleView3.setText(ResString.qihoo_accounts_select_countrys_top_title);
        countryListView = (ListView) findViewById(ResId.qihoo_accounts_select_country_list);
        countryAdapter = new CountryAdapter();
        countryListView.setAdapter(countryAdapter);
        
    }
    
    
    public void requestCountryList() {
        // Shows the dialog only when there is nothing cached to display.
        if (countries == null || countries.size() <= 0) {
            loadingDialog = AccountUiHelper.showLoadingDialog(context, "",
                    context.getString(ResString.qihoo_accounts_dialog_doing_get_country_list));
            loadingDialog.show();
        }
        
        // Passing the main looper means the callbacks below run on the UI thread and may touch
        // views.
        ApiRequest request = new ApiRequest(context.getApplicationContext(), AccountConfig.getDefault(), context.getMainLooper(), this);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("language", getContext().getString(ResString.language)));
        request.requestWithFormat("CommonAccount.getStateList", params, null, null, ApiTypes.ResponseFormat.RESPONSE_STRING, "data");
    }
    
    private void selectCountry(CountryInfo country) {
        // The country is saved before goBack, because goBack calls addDividerMargins on the
        // revealed login view, and that re-reads the saved country.
        AccountUiHelper.saveCountryInfo(getContext(), country);

        if (getContext() instanceof ViewCallback) {
            ((ViewCallback) getContext()).goBack();
        }
    }
    
    @Override
	public void onSuccess(ApiResponse response) {
        AccountUiHelper.dismissDialogSafely(context, loadingDialog);
        String jsonString = response.getResultValue();
        // The cache is written only after parsing succeeds, so a bad response never replaces a
        // good cache.
        try {
            parseCountries(jsonString);
            AccountUiHelper.saveCountryInfoString(getContext(), jsonString);
        } catch (Exception e) {
        }
    }
    
    @Override
    public void onError(int errorType, int errorCode, String errorMessage, ApiResponse response) {
        AccountUiHelper.dismissDialogSafely(context, loadingDialog);
        AccountUiHelper.showErrorToast(context, 8, errorType, errorCode, errorMessage);
    }
    
    /**
     * Parses into a temporary list first. For example, if the third object lacks "pattern",
     * getString throws and the current list is left unchanged.
     */
    private void parseCountries(String json) throws JSONException {
        List<CountryInfo> tempCountries = new ArrayList<CountryInfo>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            tempCountries.add(new CountryInfo(obj.getString("state"), obj.getString("zone"), obj.getString("pattern")));
        }
        countries.clear();
        countries.addAll(tempCountries);
        
        if (countryAdapter != null) {
            countryAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onRemove() {
        super.onRemove();
        // Dismisses the dialog when the screen is popped, so it does not outlive the screen.
        AccountUiHelper.dismissDialogSafely(context, loadingDialog);
    }
    
    class ViewHolder {
        TextView codeView;
        TextView nameView;
    }
    
    class CountryAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return countries.size();
        }
        
        @Override
        public Object getItem(int arg0) {
            return countries.get(arg0);
        }
        
        @Override
        public long getItemId(int arg0) {
            return arg0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored in their tag instead of looking the views up
            // again.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(ResLayout.qihoo_accounts_country_item_view, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(ResId.qihoo_accounts_country_name);
                holder.codeView = (TextView) convertView.findViewById(ResId.qihoo_accounts_country_code);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            final CountryInfo country = countries.get(position);
            holder.nameView.setText(country.getName().trim());
            holder.codeView.setText(country.getCode().trim());
            
            // The listener is replaced on every bind, because a recycled row must select the
            // country at its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    selectCountry(country);
                }
            });
            return convertView;
        }
        
    }
    
}
