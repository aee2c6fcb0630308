/*
 * Shows a guide screen on allowing the floating-window setting: it sets the title and makes the
 * back image finish the activity. It then renders the guide text from HTML font tags in two
 * colours, where the second colour marks the setting names to look for.
 */
package com.qihoo.haosou.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

public class FloatWinGuideActivity extends BaseActivity {
	private TextView guideText;
	private Button settingButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floatwin_guide);

		((TextView) this.findViewById(R.id.back)).setText(R.string.title_activity_floatwin_guide);
		this.findViewById(R.id.back_img).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FloatWinGuideActivity.this.finish();
			}
		});

		guideText = (TextView) findViewById(R.id.float_setting_guide_text);
		String html = "<font size=\"3\" color=\"#737373\">在</font>"
				+ "<font size=\"3\" color=\"#14b428\">设置页</font>"
				+ "<font size=\"3\" color=\"#737373\">上划时找到</font>"
				+ "<font size=\"3\" color=\"#14b428\">“显示悬浮窗”</font>"
				+ "<font size=\"3\" color=\"#737373\">，允许显示。</font>";
		// Html.fromHtml turns the font tags into spans, so the TextView shows the colours without
		// any extra styling.
		Spanned spanned = Html.fromHtml(html);
		guideText.setText(spanned);

		settingButton = (Button) findViewById(R.id.float_setting_btn);
		settingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
}
