/*
 * Once inflation ends, finds the RadioButtons nested anywhere under this layout, makes itself
 * their click listener and keeps the id of the checked one in checkedId. A click checks the tapped
 * button and unchecks all the others through the recursive setChecked. It then tells the listener,
 * unless the button was already checked. Buttons added after inflation are not bound.
 */
package com.zalratec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit at any depth. With setSameCheckedEnable(true) a tap on
 * the button already checked is told to the listener again.
 */
public class IRadioGroup extends LinearLayout implements View.OnClickListener {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(IRadioGroup group, int checkedId);
	}

	private OnCheckedChangeListener listener;
	private boolean sameCheckedEnable = false;
	/**
	 * NO_ID until a checked button is found or check is called.
	 */
	private int checkedId = View.NO_ID;

	public IRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindButtons(this);
	}

	private void bindButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				child.setOnClickListener(this);
				if (((RadioButton) child).isChecked()) {
					// When several buttons are checked in the layout, the last in depth-first
					// order wins.
					checkedId = child.getId();
				}
			} else if (child instanceof ViewGroup) {
				bindButtons((ViewGroup) child);
			}
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	public void setSameCheckedEnable(boolean enable) {
		sameCheckedEnable = enable;
	}

	/** Checks the button with this id and unchecks the others, without telling the listener. */
	public void check(int id) {
		checkedId = id;
		// An id that no button has unchecks every button.
		setChecked(this, id);
	}

	private void setChecked(ViewGroup group, int id) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				((RadioButton) child).setChecked(child.getId() == id);
			} else if (child instanceof ViewGroup) {
				setChecked((ViewGroup) child, id);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Read before check, because check overwrites checkedId.
		boolean same = v.getId() == checkedId;
		check(v.getId());
		if (listener != null && (!same || sameCheckedEnable)) {
			listener.onCheckedChanged(this, checkedId);
		}
	}
}
