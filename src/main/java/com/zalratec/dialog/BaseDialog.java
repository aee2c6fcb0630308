package com.zalratec.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

/** Base of the reader's dialogs. */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context);
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	/** Dims what lies behind the dialog, or not. */
	public void setDimBackground(boolean dim) {
		if (dim) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}

	/** Locked: the dialog's window keeps the owner activity's full-screen state, so no status bar comes up. */
	public void setTypeLocked(boolean locked) {
		Activity owner = getOwnerActivity();
		if (locked && owner != null
				&& (owner.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
