package com.zalratec.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.dialog.BaseDialog;

/** The panel of the read-aloud mode: while it shows, speaking pauses; its button ends the mode. */
public class AutoSpeakDialog extends BaseDialog {

	public interface AutoSpeakListener {
		/** The panel came up: speaking pauses. */
		void onShow();
		/** The panel went away: speaking goes on with the voice settings as they are now. */
		void onPause2();
		void onExit();
	}

	private AutoSpeakListener listener;

	public AutoSpeakDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView exitView = new TextView(context);
		exitView.setText(R.string.exit_auto_speek);
		exitView.setGravity(Gravity.CENTER);
		exitView.setBackgroundColor(0xffffffff);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		exitView.setPadding(pad, pad, pad, pad);
		exitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onExit();
				}
			}
		});
		setContentView(exitView);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setCanceledOnTouchOutside(true);
	}

	public void setListener(AutoSpeakListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (listener != null) {
			listener.onShow();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (listener != null) {
			listener.onPause2();
		}
	}
}
