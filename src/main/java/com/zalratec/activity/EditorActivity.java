/*
 * Single-field editor opened for a result through start(). The caller passes a title, initial
 * text, input type and length limit as extras. It gets the text back under "data" with RESULT_OK,
 * or RESULT_CANCELED from the cancel button. The save button and the keyboard's Done action both
 * go through saveAndFinish, which finishes only when validateInput accepts the text.
 * initLoadingView looks up every view, so it must run before onCreate touches any of them.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.util.StringUtils;
import com.utils.TaskUtils;

public class EditorActivity extends BaseActivity {

    TextView titleView;
    EditText editText;
    View cancelButton;
    View saveButton;
    View clearButton;
    /**
     * 0 means no length limit. onCreate reads it from the "len" extra.
     */
    private int maxLength = 0;

    /**
     * requestCode comes back in the caller's onActivityResult. Passing maxLength 0 skips the
     * length check.
     */
    public static void start(Activity context, int requestCode, String title, String content, int inputType, int maxLength) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("type", inputType);
        intent.putExtra("len", maxLength);
        TaskUtils.startActivityForResult(context, intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // Must follow setContentView directly, because every view field used below is null until
        // this runs.
        initLoadingView();

        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        // A missing type falls back to plain text, and then neither the phone check nor the email
        // check applies.
        int inputType = getIntent().getIntExtra("type", InputType.TYPE_CLASS_TEXT);
        maxLength = getIntent().getIntExtra("len", 0);

        titleView.setText(title);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskUtils.hideKeyboard(EditorActivity.this);
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });

        editText.setInputType(inputType);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while there is text. The setText at the end of
                // onCreate triggers this once for any initial content.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only Done is consumed. Other IME actions return false and keep their default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveAndFinish();
                    handled = true;
                }

                return handled;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        // Places the cursor after the preset text. With no content extra the field starts empty,
        // and the clear button keeps its visibility from the layout.
        if (content != null) {
            editText.setText(content);
            editText.setSelection(content.length());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    void initLoadingView() {
        titleView = (TextView) findViewById(R.id.actionbar_content);
        editText = (EditText) findViewById(R.id.edit_text_content);
        cancelButton = findViewById(R.id.text_view_cancel);
        saveButton = findViewById(R.id.text_view_save);
        clearButton = findViewById(R.id.img_button_clear);
    }

    void saveAndFinish() {
        // When validation fails, the activity stays open and validateInput has already shown a
        // toast.
        if (validateInput(editText.getText().toString(), editText.getInputType(), maxLength)) {
            Intent intent = new Intent();
            intent.putExtra("data", editText.getText().toString());
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: empty text, then
     * length, then phone format for phone-class input, then email format for the email variation.
     * The length check also rejects a length equal to maxLength, so with maxLength 10 a
     * 9-character text passes and a 10-character one fails.
     */
    public boolean validateInput(CharSequence s, int inputType, int maxLength) {
        boolean valid = false;

        if (StringUtils.isEmpty(s)) {
            Toast.makeText(this, getString(R.string.err_input_empty), Toast.LENGTH_SHORT).show();
        } else if (maxLength != 0 && s.length() >= maxLength) {
            Toast.makeText(this, TaskUtils.format(getString(R.string.err_input_too_long, maxLength)), Toast.LENGTH_SHORT).show();
        } else if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE
                && !StringUtils.isPhone(s)) {
            Toast.makeText(this, getString(R.string.err_format), Toast.LENGTH_SHORT).show();
        } else if ((inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                && !StringUtils.isEmail(s)) {
            Toast.makeText(this, getString(R.string.err_format, maxLength), Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }
}
