/*
 * A single shared binder ties a button's activated state to an edit text, first from the text
 * already there and then after every edit.
 */
package com.qihoo.haosou;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/** Shows the search button as active (activated) while the edit text holds text. */
public class SearchButtonBinder {
    private static final SearchButtonBinder instance = new SearchButtonBinder();

    public static SearchButtonBinder getInstance() {
        return instance;
    }

    public void bind(final EditText editText, final View button) {
        // Set once here because the watcher fires only on later changes, so text present before
        // bind would otherwise leave the button inactive.
        button.setActivated(editText.length() > 0);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                button.setActivated(s.length() > 0);
            }
        });
    }
}
