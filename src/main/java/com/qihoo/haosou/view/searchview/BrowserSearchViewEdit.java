/*
 * Search input row built in code: a cancel button, a text field that fills the remaining width, a
 * voice button that starts hidden, and a search button with a fixed id. Callers attach click
 * listeners and text watchers, toggle the voice and search buttons, and call focusInput to bring
 * up the keyboard. onThemeChanged restyles the row and then passes the theme, as a string, to the
 * registered ThemeChangeListener.
 */
package com.qihoo.haosou.view.searchview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

/** Search input of the floating panel: cancel, text field, voice and search buttons. */
public class BrowserSearchViewEdit extends LinearLayout {

    /**
     * Receives the int theme converted to its decimal string, for example 2 becomes "2", together
     * with the same TypedArray.
     */
    public interface ThemeChangeListener {
        void onThemeChange(String theme, TypedArray typedArray);
    }

    private final TextView cancelButton;
    private final EditText editText;
    private final TextView voiceButton;
    private final TextView searchButton;
    private ThemeChangeListener themeChangeListener;

    public BrowserSearchViewEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        cancelButton = new TextView(context);
        cancelButton.setText(android.R.string.cancel);
        addView(cancelButton);
        editText = new EditText(context);
        editText.setSingleLine();
        // The keyboard shows a search action key; pressing it reaches only an
        // OnEditorActionListener set through getEditText(), and none is set here.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Zero width with weight 1 makes the field take all the width the three buttons leave
        // over.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        voiceButton = new TextView(context);
        voiceButton.setText(R.string.haosou_voice);
        // The voice button stays hidden until setEditStateVoiceVisible(true) is called.
        voiceButton.setVisibility(GONE);
        addView(voiceButton);
        searchButton = new TextView(context);
        // The search button is the only child given an id, so findViewById(R.id.search_btn) on an
        // ancestor can reach it.
        searchButton.setId(R.id.search_btn);
        searchButton.setText(R.string.haosou_search);
        addView(searchButton);
    }

    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setSearchButtonVisiable(boolean visible) {
        // GONE rather than INVISIBLE frees the button's space, so the weighted field widens.
        searchButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setEditStateVoiceVisible(boolean visible) {
        voiceButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setCancelButtonOnClickListener(OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setSearchButtonOnClickListener(OnClickListener listener) {
        searchButton.setOnClickListener(listener);
    }

    public void setEditTextWatcher(TextWatcher watcher) {
        // Each call adds one more watcher; watchers added earlier stay attached.
        editText.addTextChangedListener(watcher);
    }

    public void setOnThemeChangeListener(ThemeChangeListener listener) {
        themeChangeListener = listener;
    }

    /** Focuses the text field and opens the soft keyboard on it. */
    public void focusInput() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null; in that case the field still gets focus but no
        // keyboard is requested.
        if (imm != null) {
            // SHOW_IMPLICIT is a request that the system may decline, for example when a hardware
            // keyboard is present.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void onThemeChanged(int theme, TypedArray typedArray) {
        // The numbers are positions in the TypedArray. A missing background gives 0, which removes
        // it; a missing text color gives 0.
        setBackgroundResource(typedArray.getResourceId(15, 0));
        editText.setTextColor(typedArray.getColor(1, 0));
        if (themeChangeListener != null) {
            themeChangeListener.onThemeChange(String.valueOf(theme), typedArray);
        }
    }
}
