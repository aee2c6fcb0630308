package com.zalratec.activity;

import android.os.Bundle;
import android.view.View;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.util.MarketLauncher;

/**
 * Shows the app's two-dimension code for others to scan; tapping it opens the app's store page.
 * The code picture is set in the layout's two_dimen_code_image.
 */
public class TwoDimenCodeActivity extends BaseActivity implements View.OnClickListener {
    @AutoFind(viewId = R.id.two_dimen_code_image)
    private View codeImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_dimen_code);
        codeImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        MarketLauncher.openMarket(this, getPackageName(), null);
    }
}
