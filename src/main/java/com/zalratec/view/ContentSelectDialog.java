/*
 * Shows a list of text items as clickable rows separated by one-pixel dividers. A tap reports the
 * tapped item's index to an optional listener and then closes the dialog. The item views are built
 * in the constructor that takes an array. setItemText and onClick depend on the view ids and child
 * order set up there. A free-form tag can be attached so the caller can tell dialogs apart in the
 * callback.
 */
package com.zalratec.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.R;
import com.utils.Utils;

public class ContentSelectDialog extends Dialog implements View.OnClickListener {
	
	private static final int ITEM_HEIGHT = 45;
	
	private static final int ITEM_START_PADDING = 15;
	
	protected Context mContext;
	
	protected LinearLayout mItemsLayout;
	
	protected Object mTag = null;
	
	protected boolean mHideTitleDivider = true;
	
	private ContentSelectDialog.OnClickListener mClickListener = null; 

	/**
	 * This constructor sets no content, so mItemsLayout stays null until a subclass fills it, and
	 * setItemText would fail before then.
	 */
	protected ContentSelectDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	public ContentSelectDialog(Context context, String[] items) {
		super(context, R.style.WaitingDialogTheme);
		mContext = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_select_content);
				
		mItemsLayout = (LinearLayout) findViewById(R.id.layout_items); 
		
		// Clears whatever the layout declares so that only the given items are shown.
		mItemsLayout.removeAllViews();
		
		int len = items.length;
		
		// Each item's view id is its index; dividers go between items
		for(int i = 0; i < len; i++) {
			Item it = new Item(context, i);
			mItemsLayout.addView(it);
			it.setText(items[i]);
			it.setOnClickListener(this);
			
			if (i != (len -1)) 
			   mItemsLayout.addView(new Divider(context));
		}
		
		getWindow().setBackgroundDrawableResource(R.color.transparent);  
		
	}
	
	/**
	 * index counts child views, and dividers are children too, so item i sits at child 2*i (item 1
	 * is child 2). A divider index or an out-of-range index is ignored.
	 */
	public void setItemText(int index, String str){
		
		View v = mItemsLayout.getChildAt(index); 
		
		if(v != null && v instanceof TextView) {
			((TextView)v).setText(str);
		}
	}
	
	public void setOnClickLinstener(ContentSelectDialog.OnClickListener l){
		mClickListener = l;
	}

	@Override
	public void onClick(View v) {  
		// The dialog is dismissed on every click, even if no listener is set.
		if(v instanceof Item && mClickListener != null) {
			mClickListener.onClick(v.getId());  
		}
		dismiss();
	}
	
	/**
	 * Stores any caller object so the listener's handler can recover it through getTag.
	 */
	public void setTag(Object tag) {
		mTag = tag;
	}
	
	public Object getTag() {
		return mTag;
	}
	
	public interface OnClickListener { 
		public void onClick(int id);
	}
	
	private class Divider extends View {
		
		public Divider(Context context) {
			super(context);
			
			// Full width and exactly 1 pixel tall.
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			setLayoutParams(param);
			
			setBackgroundColor(getResources().getColor(R.color.divider7_color));
		}
	}
	
	private class Item extends TextView {
		
		public Item(Context context, int id) {
			super(context);
			setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.medium_text_size));
			setBackgroundResource(R.drawable.clickable);
			// The 15 dip start/end padding and the 45 dip height are converted to pixels.
			int padding = Utils.dip2px(ITEM_START_PADDING);
			setPadding(padding, 0, padding, 0);
			setClickable(true);
			setHeight(Utils.dip2px(ITEM_HEIGHT));
			setGravity(Gravity.CENTER_VERTICAL);
			setTextColor(getResources().getColor(R.color.text_brown));
			setId(id);
		}
	}

}
