/*
 * Builds one fixed-height row that shows an achievement's name on the left and its description,
 * end-aligned, on the right. The constructor sizes the row, picks a bordered or plain white
 * background and sets the padding, then init creates both text views. setName and setDesc can be
 * called later to change the text, and they need init to have run first.
 */
package com.zalratec.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.Global;
import com.zalratec.R;
import com.zalratec.modal.Achievement;
import com.utils.Utils;

public class AchievementView extends LinearLayout {
	
	private static final int DONE_TEXT_COLOR=R.color.green;
	
	private static final int TODO_TEXT_COLOR=R.color.red;
	
	public static final int BORDER_TYPE_HAS = 0;
	
	public static final int BORDER_TYPE_NONE = 1;
	
	private TextView mNameView =null;
	
	private TextView mDescView = null;
	
	public AchievementView(Context context, Achievement achievement, int type) {
		super(context);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,getResources().getDimensionPixelSize(R.dimen.line_box_height)));
		// Any type other than BORDER_TYPE_HAS, not only BORDER_TYPE_NONE, gets the white
		// background.
		if(type==BORDER_TYPE_HAS){
			setBackgroundResource(R.drawable.border);
		}else{
			setBackgroundColor(getResources().getColor(R.color.white));
		}

		// Converts 10 dip to pixels and uses it on all four sides.
		int padding = Utils.dip2px(10);
		
		setPadding(padding,padding,padding,padding);
		init(context,achievement);
		
	}
	
	private void init(Context context,Achievement achievement){
		setOrientation(HORIZONTAL);
		// A width of 0 with weight 1 makes the row split its width equally between the two text
		// views, and both views share this one params object.
		LayoutParams layout = new LayoutParams(0,LayoutParams.WRAP_CONTENT,1.0f);
		mNameView = new TextView(context);
		// setName writes to mNameView, so it has to come after the view is created on the line
		// above.
		setName(achievement.getName());
		mNameView.setTextColor(getResources().getColor(R.color.black));
		mNameView.setLayoutParams(layout);
		mDescView = new TextView(context);
		setDesc(achievement.getDesc());
		// When Global.getApiLevel() reports 8 or higher, the description uses END gravity; lower
		// levels use RIGHT.
		if(Global.getApiLevel()>=8){
			mDescView.setGravity(Gravity.END);
		}else{
			mDescView.setGravity(Gravity.RIGHT);
		}
		
		mDescView.setLayoutParams(layout);
		addView(mNameView);
		addView(mDescView);
	}
	
	public void setDesc(String desc){
		mDescView.setText(desc);
	}
	
	public void setName(String name){
		mNameView.setText(name);
	}

}
