/*
 * Shows a field's clear button only while the field holds text.
 */
package com.qihoo360.accounts.ui.v;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Shows a field's clear button while the field holds text.
 */
public class ClearButtonWatcher implements TextWatcher {

    private final View clearButton;

    public ClearButtonWatcher(View clearButton) {
        this.clearButton = clearButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change, including setText, so emptying the field by code also hides the
        // button. GONE frees the button's space, and nothing sets its visibility before the first
        // change.
        clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
