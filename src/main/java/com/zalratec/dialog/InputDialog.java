/*
 * Dialog with a title, one text field and optional confirm and cancel buttons, where an
 * InputValidator decides whether confirming closes it. Views are built in the constructor, so
 * setters such as setHint or setPositiveAction work right after construction and before show. The
 * validator stored by setPositiveAction is shared by the confirm button and the keyboard's Done
 * action.
 */
package com.zalratec.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

public class InputDialog extends BaseDialog {

	public interface InputValidator {
		boolean validate(String input);
	}

	private static final String TAG = WarningDialog.class.getName();
	private TextView title;
	private EditText input;
	private TextView positiveButton;
	private TextView negativeButton;
	private TextView neutralButton;
	private View buttonsBar;

	private InputValidator validator;

    public InputDialog(Context context) {
        // Uses the CustomDialog style and sets up views at once rather than in onCreate.
        super(context, R.style.CustomDialog);
        setUpViews(context);
    }

    private void setUpViews(Context context) {
	 	  requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);
        title = (TextView) findViewById(R.id.title);
        input = (EditText) findViewById(R.id.message);
        input.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Done closes the dialog only for non-empty text that the validator accepts, or for any
        // non-empty text when there is no validator. The action is reported as handled either way.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					 if (!TextUtils.isEmpty(input.getText().toString())
							 && (validator== null || validator.validate(input.getText().toString()))) {
						 dismiss();
					 }
					handled = true;
				}
				return handled;
			}
		});
        // setPositiveAction and setNegativeAction each make their button and the buttons bar
        // visible.
        positiveButton = (TextView)findViewById(R.id.recharge_finish);
        neutralButton = (TextView)findViewById(R.id.button3);
        negativeButton = (TextView)findViewById(R.id.button2);
        buttonsBar = findViewById(R.id.buttons_bar);

		getWindow().setBackgroundDrawableResource(R.color.transparent);

		// This close control dismisses without running the validator.
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputDialog.this.dismiss();
			}
		});

		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The soft keyboard is forced to show whenever the field gains focus.
				if (hasFocus) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
	}

	@Override
	public void setTitle(int titleId) {
		title.setText(titleId);
	}

	@Override
	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setHint(int msgId) {
		input.setHint(msgId);
	}

	/**
	 * Replaces any filters already on the field with one length cap; with 4, for example, a fifth
	 * typed character is dropped.
	 */
	public void setMaxLength(int max) {
		InputFilter[] filters = new InputFilter[]{
			new InputFilter.LengthFilter(max)
		};
		input.setFilters(filters);
	}

	/**
	 * The validator is stored in a field, not just captured, so Done reads the same one. With a
	 * null validator, confirm always closes. Unlike Done, confirm passes empty text to the
	 * validator.
	 */
	public void setPositiveAction(int labelId, final InputValidator validator) {
		positiveButton.setText(labelId);
		this.validator = validator;
		positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (InputDialog.this.validator == null || InputDialog.this.validator.validate(input.getText().toString())) {
					dismiss();
				}
			}

		});
		positiveButton.setVisibility(View.VISIBLE);
		buttonsBar.setVisibility(View.VISIBLE);
	}

	/**
	 * The caller's listener, when given, runs before the dialog closes.
	 */
	public void setNegativeAction(int labelId, final View.OnClickListener listener) {
		negativeButton.setText(labelId);
		negativeButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null)
					listener.onClick(view);
				dismiss();
			}
		});
		negativeButton.setVisibility(View.VISIBLE);
		 buttonsBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Truncated to whole pixels, e.g. 500.7 becomes 500.
	 */
	public void setMinWidth(float width) {
		findViewById(R.id.dialogView).setMinimumWidth((int) width);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
