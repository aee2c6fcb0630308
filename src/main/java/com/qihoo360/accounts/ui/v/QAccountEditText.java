/*
 * Wraps an AutoCompleteTextView whose suggestion list is rebuilt after every edit. Text with an
 * '@' after its first character gets mail-host completions. Otherwise, when the login flag is set,
 * it gets earlier account names, kept newline-separated in shared preferences. setText adds a new
 * name to the front of that list only while the login flag is set, so setLoginStatBoolean must be
 * called before setText for the name to be saved. A picked suggestion is reported through
 * SelectedCallback.
 */
package com.qihoo360.accounts.ui.v;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;

import java.util.Arrays;

/**
 * Account field: a text box whose drop-down completes e-mail hosts after "@" and, on the login
 * screen, offers the accounts typed at earlier logins.
 */
public class QAccountEditText extends RelativeLayout {

    /**
     * Host suffixes offered after '@'; the suggestions appear in this order.
     */
    private static final String[] MAIL_HOSTS = { "qq.com", "163.com", "126.com", "sina.com", "gmail.com", "hotmail.com" };

    private final AutoCompleteTextView textView;
    private final ArrayAdapter<String> adapter;
    /**
     * When false, edits leave the adapter empty and no suggestions appear.
     */
    private boolean autoComplete = true;
    private boolean loginStat;
    private SelectedCallback selectedCallback;

    public QAccountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new AutoCompleteTextView(context);
        textView.setSingleLine(true);
        // Suggestions can show from the first typed character.
        textView.setThreshold(1);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line);
        textView.setAdapter(adapter);
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedCallback != null) {
                    selectedCallback.onSelected();
                }
            }
        });
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including one made through setText.
                updateSuggestions(s.toString());
            }
        });
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void updateSuggestions(String text) {
        if (!autoComplete) {
            return;
        }
        // Each rebuild starts from an empty list, so old suggestions never linger.
        adapter.clear();
        int at = text.indexOf('@');
        // at > 0 needs at least one character before '@'. With "@q", at is 0, so there are no mail
        // hosts and the history branch is skipped too.
        if (at > 0) {
            for (String host : MAIL_HOSTS) {
                if (host.startsWith(text.substring(at + 1)) && !host.equals(text.substring(at + 1))) {
                    adapter.add(text.substring(0, at + 1) + host);
                }
            }
        } else if (loginStat) {
            // Names are stored newest first in one string. An empty store splits to a single "",
            // which the length check skips.
            for (String name : history().getString("names", "").split("\n")) {
                if (name.length() > 0 && name.startsWith(text) && !name.equals(text)) {
                    adapter.add(name);
                }
            }
        }
    }

    private SharedPreferences history() {
        return getContext().getSharedPreferences("qihoo_accounts_history", Context.MODE_PRIVATE);
    }

    /**
     * On the login screen: remembers the text whenever it is set and offers earlier names.
     */
    public void setLoginStatBoolean(boolean loginStat) {
        this.loginStat = loginStat;
    }

    public AutoCompleteTextView getTextView() {
        return textView;
    }

    public Editable getText() {
        return textView.getText();
    }

    public void setText(String text) {
        textView.setText(text);
        // Applies only on the login screen and only to non-empty text.
        if (loginStat && !TextUtils.isEmpty(text)) {
            String names = history().getString("names", "");
            // A name already present is not added again, so each name appears once; a new name
            // goes to the front.
            if (!Arrays.asList(names.split("\n")).contains(text)) {
                history().edit().putString("names", text + "\n" + names).commit();
            }
        }
    }

    public void setHintText(int resId) {
        textView.setHint(resId);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setDropDownWidth(int width) {
        textView.setDropDownWidth(width);
    }

    public void setDropDownHeight(int height) {
        textView.setDropDownHeight(height);
    }

    public void setEnableAutoComplete(boolean enable) {
        autoComplete = enable;
        // Clears the shown suggestions at once; after re-enabling, new ones appear only after the
        // next edit.
        if (!enable) {
            adapter.clear();
        }
    }

    public void setInputType(int type) {
        textView.setInputType(type);
    }

    public void setMaxTextLength(int length) {
        // Replaces any earlier input filters with a single length limit.
        textView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
    }

    public void setSelectedCallback(SelectedCallback callback) {
        this.selectedCallback = callback;
    }

    public interface SelectedCallback {
        void onSelected();
    }
}
