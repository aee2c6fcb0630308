/*
 * Builds a vertical pair of centred text views, a number above its caption, with colours, sizes
 * and the gap between them taken from resources.
 */
package com.zalratec.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.R;

/**
 * 系统统计，包含数值和说明两个信息
 */
public class StatisticView extends LinearLayout {

    public StatisticView(Context context, String key, int val) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        TextView valView = new TextView(context);
        valView.setText(String.valueOf(val));
        valView.setTextColor(getResources().getColor(R.color.main_style_color));
        // getDimension already returns pixels, so the size is applied in px units to avoid scaling
        // it a second time.
        valView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.medium_text_size));
        valView.setLayoutParams(params);

        TextView keyView = new TextView(context);
        keyView.setText(key);
        keyView.setTextColor(getResources().getColor(R.color.normal_text_color));
        keyView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.micro_text_size));

        LayoutParams keyParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        keyParams.gravity = Gravity.CENTER;
        keyParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.default_margin_top), 0, 0);

        keyView.setLayoutParams(keyParams);

        addView(valView);
        addView(keyView);

        // Zero width with weight 1 lets several of these views split a horizontal LinearLayout
        // parent equally. These are LinearLayout params, so the weight only takes effect when the
        // parent is a LinearLayout.
        LayoutParams params2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        params2.gravity = Gravity.CENTER;
        setLayoutParams(params2);
    }
}
