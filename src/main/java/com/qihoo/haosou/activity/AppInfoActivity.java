/*
 * Shows the detail screen for one app passed in the launching intent as a serialized bean under
 * "app_bean". onCreate binds the bean into an AppViewHolder, loads its logo through the shared
 * Volley ImageLoader, sets the title to the app name and then requests the full details by app id.
 * If reading the extra throws, onCreate returns early and no detail request is made. The download
 * broadcast receiver is registered in onResume and unregistered in onPause, so each pause is
 * matched by an earlier resume.
 */
package com.qihoo.haosou.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou._public.http.HttpManager;
import com.qihoo.haosou.bean.App;
import com.qihoo.haosou.bean.AppDetail;
import com.qihoo.haosou.config.SearchUrlUtil;
import com.qihoo.haosou.core.util.RequestHelper;
import com.qihoo.haosou.listener.RequestListener;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.view.app.AppViewHolder;
import com.qihoo.haosou.view.app.ScaledImageListener;

public class AppInfoActivity extends BaseActivity {

    private TextView titleView;
    ViewGroup mainContainer;
    LinearLayout snapLayout;
    /**
     * Holder that owns the header views; it is initialised against mainContainer in onCreate and
     * released in onDestroy.
     */
    AppViewHolder detailView;
    App app;
    AppDetail appDetail;
    TextView detailText, versionText, updateText, authorText;
    ImageLoader imageLoader;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appinfo);
        // The holder is created before the container lookup but init must run after findViewById
        // so it has a real container to attach to.
        detailView = new AppViewHolder(this);
        mainContainer = (ViewGroup) this.findViewById(R.id.main_container);
        snapLayout = (LinearLayout) this.findViewById(R.id.snap_layout);
        detailText = (TextView) this.findViewById(R.id.detal);
        versionText = (TextView) this.findViewById(R.id.version);
        updateText = (TextView) this.findViewById(R.id.update);
        authorText = (TextView) this.findViewById(R.id.auther);
        detailView.init(mainContainer);

        titleView = (TextView) this.findViewById(R.id.back);
        this.findViewById(R.id.back_img).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppInfoActivity.this.finish();
			}
		});
        imageLoader = HttpManager.getInstance().getImageLoader();
        try {
            // A missing or mistyped extra can fail the cast; returning here skips both binding and
            // loadDetail, leaving the screen with only its static layout.
            this.app = (App) this.getIntent().getSerializableExtra("app_bean");
        } catch (Exception e) {
            return;
        }

        if (this.app != null) {
            // Binds the bean as item 0, using mainContainer as both the item view and its parent.
            detailView.bind(0, mainContainer, mainContainer, this.app);
            ScaledImageListener iconListener = new ScaledImageListener(detailView.iconView, QihooApplication.getInstance(), ImageView.ScaleType.CENTER_CROP, true);
            // Volley treats a max width and height of 0 as no size limit, so the logo is decoded
            // at full size and scaled by the listener with CENTER_CROP.
            imageLoader.get(this.app.logo_url, iconListener, 0, 0);
            titleView.setText(this.app.name);
        }
        loadDetail();
    }

    private void loadDetail() {
        // Without an app bean there is no id to request details for
        if (this.app == null) {
            return;
        }
        RequestHelper requestHelper = new RequestHelper();
        // The numeric id is turned into a string by concatenation before it is passed to the URL
        // builder.
        String url = SearchUrlUtil.buildUrl(this.app.id + "", "test");
        requestHelper.request(url, new AppDetailCallback(this));
    }
    /**
     * Created once per activity instance at construction, with the activity passed both as context
     * and as owner.
     */
    RequestListener listener = new AppInfoRequestListener(this, this);

    @Override
    public void onPause() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on onResume having registered it first.
        this.unregisterReceiver(downloadReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter("brocast_download");
        this.registerReceiver(downloadReceiver, filter);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The holder is released before super.onDestroy so its views are let go while the activity
        // is still alive.
        this.detailView.release();
        super.onDestroy();
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

}
