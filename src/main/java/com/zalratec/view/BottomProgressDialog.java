/*
 * Shows a download progress dialog pinned to the bottom of the screen at full width, with a title,
 * a progress bar and a percentage text. The constructor inflates the layout, looks up the views
 * and adjusts the window. setProgress then updates the bar and the text together.
 */
package com.zalratec.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalratec.R;

public class BottomProgressDialog extends Dialog {
	
	private TextView mTitleView, mPercentView;
	
	private ProgressBar mProgressBar;
	
	public BottomProgressDialog(Context context) {
		super(context, R.style.WaitingDialogTheme);
		
		setContentView(R.layout.layout_book_downloading_dialog);
		
	    mTitleView = (TextView) findViewById(R.id.text_view_book_downloading);
	    
	    mPercentView = (TextView) findViewById(R.id.text_view_downloading_percent);
	
	    mProgressBar = (ProgressBar) findViewById(R.id.progress_bar_book_downloading);
	    
	    Window w = getWindow();
	    
		w.setGravity(Gravity.BOTTOM);

		WindowManager.LayoutParams param = w.getAttributes();

		param.width = WindowManager.LayoutParams.MATCH_PARENT;

		param.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		// 0.2 dims the content behind the dialog only lightly.
		param.dimAmount = 0.2f;
		
		// Applies the changed width, height and dim to the window.
		onWindowAttributesChanged(param);
		
		// The transparent window background leaves only the layout's own drawing visible.
		w.setBackgroundDrawableResource(R.color.transparent);   
		
	}
	
	/**
	 * The value is not clamped. For example, 40 sets the bar to 40 and shows "40%".
	 */
	public void setProgress(int pro){
		mProgressBar.setProgress(pro) ;
		mPercentView.setText(pro + "%");
	}

}
