/*
 * Builds a bottom dialog in code: a white vertical panel with one centred CheckedTextView per
 * item, in order, and a cancel text below them. Tapping an item dismisses the sheet and passes the
 * item's zero-based index to the listener. The cancel text cancels the dialog, and the dialog's
 * own cancel listener forwards that to cancelListener as index -1. show(int) sets the check marks
 * before showing.
 */
package com.zalratec.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.dialog.BaseDialog;

/** A list of choices that comes up from the bottom of the screen, with a cancel button under it. */
public class ActionSheet extends BaseDialog {

	public interface ActionSheetListener {
		void onItemSelected(int index);
	}

	private final LinearLayout itemsLayout;
	private ActionSheetListener listener;
	private ActionSheetListener cancelListener;

	public ActionSheet(Context context, String... items) {
		super(context);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xffffffff);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		root.addView(itemsLayout);
		// 14 dp of padding; at density 3 that is 42 px.
		int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < items.length; i++) {
			CheckedTextView item = new CheckedTextView(context);
			item.setText(items[i]);
			item.setGravity(Gravity.CENTER);
			item.setPadding(pad, pad, pad, pad);
			// Copied into a final so that each click listener keeps its item's position.
			final int index = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismiss does not fire onCancel, so choosing an item never reaches
					// cancelListener.
					dismiss();
					if (listener != null) {
						listener.onItemSelected(index);
					}
				}
			});
			itemsLayout.addView(item);
		}
		TextView cancelView = new TextView(context);
		cancelView.setText(R.string.cancel);
		cancelView.setGravity(Gravity.CENTER);
		cancelView.setPadding(pad, pad, pad, pad);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		root.addView(cancelView);
		setContentView(root);
		// Docked at the bottom, full width and only as tall as its content.
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// super is called because this class's own setOnCancelListener takes an
		// ActionSheetListener; this fixed listener forwards every cancel.
		super.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) {
					cancelListener.onItemSelected(-1);
				}
			}
		});
	}

	public void setListener(ActionSheetListener listener) {
		this.listener = listener;
	}

	/** Told with index -1 when the sheet is closed without a choice. */
	public void setOnCancelListener(ActionSheetListener listener) {
		cancelListener = listener;
	}

	/** Shows the sheet with the item at this index checked. */
	public void show(int checkedIndex) {
		// An index outside the items, such as -1, leaves every item unchecked; 0 as a drawable
		// removes the check mark.
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			((CheckedTextView) itemsLayout.getChildAt(i)).setCheckMarkDrawable(
					i == checkedIndex ? android.R.drawable.checkbox_on_background : 0);
		}
		show();
	}
}
