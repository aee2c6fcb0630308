package com.zalratec.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridView extends android.widget.GridView {
	public GridView(Context context) {
		super(context);
	}

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
