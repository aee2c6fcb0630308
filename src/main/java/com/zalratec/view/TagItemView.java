/*
 * A single tag chip made of a text label and an icon, styled by a type code. setTag sets the text,
 * the click listener and one of six styles, and only the two edit styles show the icon. An unknown
 * type code still sets the text and listener but leaves the previous colors, background and icon
 * state.
 */
package com.zalratec.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

public class TagItemView extends LinearLayout {
	private TextView tagText;
	private ImageView tagIcon;

	/**
	 * Type codes accepted by setTag; they serve only as switch labels.
	 */
	public static final int TYPE_DEFAULT = 10;
	public static final int TYPE_EDIT = 11;
	public static final int TYPE_ADD = 12;

	public static final int TYPE_HOT = 20;
	public static final int TYPE_HOT_EDIT = 21;

	public static final int TYPE_RELATE = 40;

	public TagItemView(Context context) {
		this(context, null);
	}

	public TagItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_tag_item, this, true);
		findViews();
	}

	private void findViews() {
		tagText = (TextView) findViewById(R.id.tv_tag);
		tagIcon = (ImageView) findViewById(R.id.iv_tag);
	}

	/**
	 * Returns the text currently on the label, as last set by setTag.
	 */
	public String getTagString() {
		return tagText.getText().toString();
	}

	/**
	 * Overloads View.setTag with a different signature. The listener is attached to the text view
	 * only.
	 */
	public void setTag(String tag, final int type, OnClickListener l) {
		tagText.setText(tag);
		tagText.setOnClickListener(l);
		switch (type) {
			case TYPE_DEFAULT:
				tagText.setTextColor(getResources().getColor(R.color.text_color_dark));
				tagText.setBackgroundResource(R.drawable.shape_tag_default);
				tagIcon.setVisibility(GONE);

				break;
			case TYPE_EDIT:
				tagText.setTextColor(getResources().getColor(R.color.text_color_dark));
				tagText.setBackgroundResource(R.drawable.shape_tag_edit);
				tagIcon.setVisibility(VISIBLE);
				break;
			case TYPE_ADD:
				tagText.setTextColor(getResources().getColor(R.color.gray));
				tagText.setBackgroundResource(R.drawable.shape_tag_add);
				tagIcon.setVisibility(View.GONE);
				break;
			case TYPE_HOT:
				tagText.setTextColor(getResources().getColor(R.color.orange));
				tagText.setBackgroundResource(R.drawable.shape_tag_orange);
				tagIcon.setVisibility(View.GONE);
				break;
			case TYPE_HOT_EDIT:
				tagText.setTextColor(getResources().getColor(R.color.orange));
				tagText.setBackgroundResource(R.drawable.shape_tag_edit);
				tagIcon.setVisibility(View.VISIBLE);
				break;
			case TYPE_RELATE:
				tagText.setTextColor(Color.WHITE);
				tagText.setBackgroundResource(R.drawable.shape_tag_relate);
				tagIcon.setVisibility(View.GONE);
				break;
		}
	}
}
