/*
 * Panel that shows a user's avatar, avatar border, name, level and title, or a prompt for a user
 * who is not logged in. Each constructor inflates one child layout through initView, caches its
 * views, then calls showInfo. showInfo ignores null, so the three constructors without a
 * PersonalInfo leave the fields as the layout defines them until showInfo or showNotLoggedIn is
 * called. Clickability and click listeners are forwarded to the inner view, which also switches
 * its background and forward arrow.
 */
package com.zalratec.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.modal.PersonalInfoBase;
import com.zalratec.util.ImageOptions;
import com.utils.ImageLoader;

public class PersonalPanel extends FrameLayout {
	private View panelView = null;
	private ImageView headImage = null;
	private ImageView borderImage = null;
	private TextView nameText = null;
	private TextView levelText = null;
	private TextView titleText = null;
	private TextView descText = null;

	public PersonalPanel(Context context) {
		super(context);
		initView(context, null);
	}

	public PersonalPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, null);
	}

	public PersonalPanel(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context, null);
	}

	public PersonalPanel(Context context, PersonalInfo info) {
		super(context);
		initView(context, info);
	}

	/**
	 * Swaps to the logged-out state: the description shows, level, title and border hide, and the
	 * default head image is set.
	 */
	public void showNotLoggedIn() {
		levelText.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
		descText.setVisibility(View.VISIBLE);
		nameText.setText("未登录");
		descText.setText("登陆后可升级获得自动净化、书架扩容和社区发帖等多种特权。");
		headImage.setImageResource(R.drawable.default_head);
		borderImage.setVisibility(View.GONE);
	}

	/**
	 * A null info changes nothing, which is what the constructors rely on.
	 */
	public void showInfo(PersonalInfoBase info) {
		if (info != null) {
			// Only a null name falls back to the default; an empty name is shown as it is.
			if (info.getUserName() == null) {
				nameText.setText(getResources().getString(R.string.default_user_name));
			} else {
				nameText.setText(info.getUserName());
			}
			descText.setVisibility(View.GONE);
			// Example: level 3 shows as "LV.3".
			levelText.setText("LV." + String.valueOf(info.getLevel()));
			levelText.setVisibility(View.VISIBLE);
			titleText.setText("称号 : " + info.getTitle());
			titleText.setVisibility(View.VISIBLE);

			if (headImage != null) {
				ImageLoader.getInstance().display(info.getHeadImg(),
												  headImage,
												  ImageOptions.headOptions);

				// The border image shows only when a non-empty border address exists, so a user
				// without one has no leftover border from a previous call.
				if (TextUtils.isEmpty(info.getAvavarBorder())) {
					borderImage.setVisibility(View.GONE);
				} else {
					borderImage.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().display(info.getAvavarBorder(),
													  borderImage,
													  ImageOptions.plainOptions);
				}
			}
		}
	}

	/**
	 * Also applies to the inner view: a non-clickable panel gets a plain white background and no
	 * forward arrow.
	 */
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		panelView.setClickable(clickable);
		if (clickable == false) {
			panelView.setBackgroundColor(getResources().getColor(R.color.white));
			panelView.findViewById(R.id.imgview_forward).setVisibility(View.GONE);
		} else {
			panelView.setBackgroundResource(R.drawable.clickable_white);
			panelView.findViewById(R.id.imgview_forward).setVisibility(View.VISIBLE);
		}
	}

	public ImageView getHeadImageView() {
		return headImage;
	}

	/**
	 * The listener goes on the inflated child, and clickable is turned on first so the clickable
	 * background and arrow appear.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		this.setClickable(true);
		panelView.setOnClickListener(l);
	}

	private void initView(Context context, PersonalInfo info) {
		// Inflated with this view as parent for layout parameters but not attached, then added
		// explicitly.
		panelView = LayoutInflater.from(context).inflate(R.layout.panel_personal_info, this, false);
		addView(panelView);
		headImage = (ImageView) panelView.findViewById(R.id.img_view_personal);
		borderImage = (ImageView) panelView.findViewById(R.id.img_view_border);
		nameText = (TextView) panelView.findViewById(R.id.text_view_name);
		levelText = (TextView) panelView.findViewById(R.id.text_view_level);
		titleText = (TextView) panelView.findViewById(R.id.text_view_title);
		descText = (TextView) panelView.findViewById(R.id.text_view_desc);

		showInfo(info);
	}


}
