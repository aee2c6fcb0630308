/*
 * Shows a list of saved accounts, lets the user pick one, and hands the pick back to the caller
 * through setResult with result code 1 and the "selected_account" extra. onCreate sets the layout,
 * reads the mode from arguments, fills the list and wires the two buttons, in that order. A tap
 * goes from the adapter's onItemClick to selectAccount and then startLogin, which sends a
 * SessionRequest. In SSO mode the reply reaches LoginCallback, which shares the loading flag and
 * loadingDialog with startLogin and finishes the activity or reports the error. Subclasses supply
 * the register and other-login actions and may override the argument, account, click and binding
 * hooks.
 */
package com.qihoo360.accounts.ui.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.ResourceIds;
import com.qihoo360.accounts.service.request.SessionRequest;
import com.qihoo360.accounts.service.request.listener.RequestCallback;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.ui.b.AccountUiHelper;
import com.qihoo360.accounts.ui.v.TimeoutDialog;

import java.util.ArrayList;

public abstract class SelectAccountActivity extends Activity {

    /**
     * Bit field read from "sso_login_type": any bit set in 0xff00 selects SSO mode. A missing key
     * defaults to 0xff00 and so means SSO, while a value of 0x0001 gives normal mode.
     */
    private int loginType;

    private boolean ssoMode = false;

    protected AccountAdapter adapter;

    private AccountConfig session;

    /**
     * True while an SSO login request is pending, so further taps are ignored; each SSO branch of
     * LoginCallback clears it except the null-result case.
     */
    private boolean loading;

    public TimeoutDialog loadingDialog;

    private SessionRequest loginRequest;

    private Context context;

    /**
     * Sent with each request through setAccountName: "1" for normal mode, "2" for SSO mode.
     */
    private String loginModeCode = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadAccounts and bindButtons, which look up views in it.
        setContentView(ResourceIds.ResLayout.qihoo_accounts_select_account_activity);
        context = this;
        // Must run before any tap, since startLogin reads ssoMode, session and loginModeCode.
        readArguments();
        loadAccounts();
        bindButtons();
    }

    private final void readArguments() {
        Bundle args = getInitialArgs();
        // A subclass bundle that is null or empty falls back to the intent extras.
        if (args == null || args.isEmpty()) {
            if (getIntent() != null) {
                args = getIntent().getExtras();
            }
        }
        // Replacing null with an empty bundle lets getInt return its default, which selects SSO
        // mode.
        if (args == null) {
            args = new Bundle();
        }
        loginType = args.getInt("sso_login_type", 0xff00);
        if ((loginType & 0xff00) != 0) {
            ssoMode = true;
            loginModeCode = "2";
        } else {
            ssoMode = false;
            loginModeCode = "1";
        }
        // These values are read but not used here
        args.getString("client_auth_from");
        args.getString("client_auth_sign_key");
        args.getString("client_auth_crypt_key");
        session = AccountConfig.getDefault();
    }

    /**
     * Hook for subclasses to supply arguments in place of the intent extras.
     */
    protected Bundle getInitialArgs() {
        return null;
    }

    private void loadAccounts() {
        ArrayList<QihooAccount> accounts = getAccounts();
        // Falls back to the "accounts" parcelable array extra. If that is missing too, accounts
        // stays null and the adapter reports zero rows.
        if (accounts == null || accounts.isEmpty()) {
            Parcelable[] parray = getIntent().getParcelableArrayExtra("accounts");
            if (parray != null) {
                accounts = new ArrayList<QihooAccount>();
                for (int i = 0; i < parray.length; ++i) {
                    // Every element must be a QihooAccount, or the cast throws.
                    accounts.add((QihooAccount) parray[i]);
                }
            }
        }
        setupList(accounts);
    }

    private void bindButtons() {
        ((Button) findViewById(ResourceIds.ResId.login_other_bt)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onLoginOther();
            }
        });

        ((Button) findViewById(ResourceIds.ResId.register_bt)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onRegister();
            }
        });

    }

    private void setupList(ArrayList<QihooAccount> accounts) {
        ListView list = (ListView) findViewById(ResourceIds.ResId.select_account_list);
        // With three or more accounts the list keeps its width and height and gains layout weight
        // 1; shorter lists keep the layout's own params.
        if (accounts != null && accounts.size() >= 3) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    list.getLayoutParams().width,
                    list.getLayoutParams().height,
                    1f);
            list.setLayoutParams(params);
        }
        list.setVisibility(View.VISIBLE);
        adapter = new AccountAdapter(accounts);
        list.setAdapter(adapter);
        // The adapter is also the click listener, so taps map straight to its backing list.
        list.setOnItemClickListener(adapter);
    }

    /**
     * Hook for subclasses to supply accounts before the intent extra is tried.
     */
    protected ArrayList<QihooAccount> getAccounts() {
        return null;
    }

    /**
     * In normal mode the login request is still sent, but the activity returns the tapped account
     * at once. In SSO mode the result comes later from LoginCallback.onSessionSuccess.
     */
    private void selectAccount(QihooAccount account) {
        startLogin(account);
        if (!ssoMode) {
            onAccountSelected(account);
            Intent data = new Intent();
            data.putExtra("selected_account", account);
            setResult(1, data);
            finish();
        }
    }

    /**
     * Hook called just before the result is set, in both modes.
     */
    protected void onAccountSelected(QihooAccount account) {
    }

    public class AccountAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        public ArrayList<QihooAccount> accounts;

        public AccountAdapter(ArrayList<QihooAccount> accounts) {
            this.accounts = accounts;
        }

        /**
         * ArrayList.remove(Object) removes the first equal entry; notifyDataSetChanged redraws the
         * list.
         */
        public void removeAccount(QihooAccount account) {
            accounts.remove(account);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return accounts != null ? accounts.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return accounts != null && position < accounts.size() ? accounts.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int value, View view, ViewGroup parent) {
            final ViewHolder h;
            // Only a recycled view tagged with a holder is reused; otherwise a new item view is
            // inflated and tagged.
            if (view != null && view.getTag() != null) {
                h = (ViewHolder) view.getTag();
            } else {
                view = View.inflate(getApplicationContext(), ResourceIds.ResLayout.qihoo_accounts_select_account_item, null);
                h = new ViewHolder(view);
                view.setTag(h);
            }
            bindItem(h, accounts.get(value));
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subclasses can return true from isClickBlocked to ignore taps.
            if (isClickBlocked()) {
                return;
            }
            QihooAccount account = accounts.get(position);
            selectAccount(account);
        }

    }

    protected boolean isClickBlocked() {
        return false;
    }

    /**
     * Default binding shows only the account name; subclasses may bind more fields through the
     * holder.
     */
    protected void bindItem(final ViewHolder h, QihooAccount q) {
        h.setText2(ResourceIds.ResId.select_item_username_textview, q.accountName);
    }

    private final void startLogin(QihooAccount account) {
        if (ssoMode) {
            // In SSO mode a second tap while a request is pending is dropped.
            if (loading) {
                return;
            }
            loading = true;
            loadingDialog = AccountUiHelper.showDoingDialog(context, 1);
        }
        // A request is built only for a non-null account.
        if (account != null) {
            // Callbacks are delivered on the main looper. The callback keeps the tapped account so
            // onTokenExpired can remove it from the list.
            loginRequest = new SessionRequest(context, session, getMainLooper(), new LoginCallback(account));
            loginRequest.setAccountName(loginModeCode); // 登陆模式
            loginRequest.sendRequest(account.accountName, account.q, account.t, null, null);
        }
    }

    private class LoginCallback implements RequestCallback {

        private QihooAccount account;

        public LoginCallback(QihooAccount account) {
            this.account = account;
        }

        @Override
        public void onSessionSuccess(AccountInfo result) {
            // A null result is ignored. Outside SSO mode every callback does nothing, because
            // selectAccount has already finished the activity.
            if (result != null) {
                if (ssoMode) {
                    loading = false;
                    dismissLoading();
                    // The returned account comes from the server's AccountInfo, not from the
                    // tapped list entry.
                    onAccountSelected(result.getAccount());
                    Intent data = new Intent(); // 选中的用户
                    data.putExtra("selected_account", result.getAccount());
                    setResult(1, data);
                    finish();
                }
            }
        }

        @Override
        public void onSessionError(int error, int code, String message) {
            if (ssoMode) {
                loading = false;
                dismissLoading();
                AccountUiHelper.showErrorToast(context, 1, error, code, message);
            }
        }

        @Override
        public void onTokenExpired(String errorMsg) {
            if (ssoMode) {
                loading = false;
                dismissLoading();
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                // If the expired account is the only one left (or none remain), the flow switches
                // to the other-login path; otherwise that account is dropped and the user can pick
                // another.
                if (adapter.getCount() <= 1) {
                    onLoginOther();
                } else {
                    adapter.removeAccount(account);
                }
            }
        }

    }

    public static final class ViewHolder {

        View root;

        SparseArray<View> viewCache = new SparseArray<View>();

        public ViewHolder(View root) {
            this.root = root;
        }

        /**
         * Assumes the id names a TextView inside this item's root.
         */
        public void setText2(int id, String text) {
            ((TextView) findView(id)).setText(text);
        }

        /**
         * Caches each found view by id in the SparseArray. A lookup that finds nothing is not
         * cached, so it runs again on the next call. The caller picks T, and a wrong type throws
         * at the caller's assignment.
         */
        @SuppressWarnings("unchecked")
        public <T> T findView(int id) {
            View v = viewCache.get(id);
            if (v == null) {
                v = root.findViewById(id);
            }
            if (v != null) {
                viewCache.put(id, v);
            } else {
                v = null;
            }
            return (T) v;
        }

    }

    /**
     * Run from the register button.
     */
    protected abstract void onRegister();

    /**
     * Run from the other-login button and when the last account's token expires in SSO mode.
     */
    protected abstract void onLoginOther();

    public final void dismissLoading() {
        // Closes the dialog that startLogin opened in SSO mode.
        AccountUiHelper.dismissDialogSafely(context, loadingDialog);
    }
}
