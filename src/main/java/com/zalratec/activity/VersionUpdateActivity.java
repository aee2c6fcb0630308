/*
 * Shows the newest version's number, publish date and description taken from the launching intent,
 * and lets the user start a download through UpdateService. The bound service reports progress
 * through a listener that posts messages to a main-thread Handler, and that handler writes status
 * text into the update button. The activity binds while resumed, then detaches its listener and
 * unbinds while paused. onResume rebinds when the service is already running, so a download
 * started earlier is followed again; otherwise it makes the button clickable.
 */
package com.zalratec.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.ReaderApplication;
import com.zalratec.service.UpdateService;

public class VersionUpdateActivity extends BaseActivity implements View.OnClickListener {
    private int versionCode = 0;
    private String versionName = null;
    private String publishDate = null;
    private String downloadUrl = null;
    private String desc = null;

    private TextView versionText = null;
    private TextView publishTimeText = null;
    private TextView descText = null;
    private LinearLayout updateLayout = null;
    private TextView updateText = null;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1: {
                    updateText.setText("下载失败");
                }
                break;
                case 0: {
                    updateText.setText("下载完成");
                }
                break;
                case 1: {
                    updateText.setText("下载中..." + (Integer) (msg.obj) + "%");
                }
                break;
            }
        }
    };

    private UpdateService.UpdateBinder updateBinder = null;
    private boolean bound = false;
    /**
     * Turns service callbacks into handler messages instead of touching views directly.
     */
    private UpdateService.UpdateListener progressCallback = new UpdateService.UpdateListener() {
        @Override
        public void onSuccess() {
            handler.sendEmptyMessage(0);
        }

        @Override
        public void onFailure() {
            handler.sendEmptyMessage(-1);
        }

        @Override
        public void onProgress(int progress) {
            Message msg = handler.obtainMessage(1, progress);
            handler.sendMessage(msg);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to run in this process and return its UpdateBinder;
            // the listener is attached only once the connection exists.
            updateBinder = (UpdateService.UpdateBinder) service;
            updateBinder.setListener(progressCallback);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_update);
        Intent intent = getIntent();
        // The field's initial 0 is the fallback when the extra is missing.
        versionCode = intent.getIntExtra("versioncode", versionCode);
        versionName = intent.getStringExtra("versionname");
        publishDate = intent.getStringExtra("date");
        downloadUrl = intent.getStringExtra("link");
        desc = intent.getStringExtra("desc");
        initLoadingView();
        bindData();
    }

    private void initLoadingView() {
        versionText = (TextView) findViewById(R.id.text_view_version);
        publishTimeText = (TextView) findViewById(R.id.text_view_publish_time);
        descText = (TextView) findViewById(R.id.text_view_desc);
        descText.setMovementMethod(ScrollingMovementMethod.getInstance());
        updateLayout = (LinearLayout) findViewById(R.id.layout_update);
        updateText = (TextView) findViewById(R.id.text_view_update);
    }

    private void bindData() {
        versionText.setText("最新版本: " + versionName);
        publishTimeText.setText("发布时间: " + publishDate);
        descText.setText(desc);
    }

    @Override
    protected void onResume() {
        // Cleared so that a binder from an earlier connection is not reused; a new one arrives
        // through onServiceConnected.
        updateBinder = null;
        // A running service means a download is already under way, so the screen only rebinds to
        // show progress, and the button is left without a click listener.
        if (ReaderApplication.isServiceRunning(UpdateService.class.getName())) {
            bindUpdateService();
        } else {
            updateLayout.setOnClickListener(this);
            updateText.setText("更新版本");
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Detached and unbound while paused so no callbacks reach this screen. It is reattached
        // through rebinding in onResume, which connects anew only after this unbind.
        if (updateBinder != null) {
            updateBinder.setListener(null);
        }
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startUpdate() {
        // The service is started and not only bound, so the download keeps going after this screen
        // unbinds in onPause; the extras carry the download URL and the version code.
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra("downloadUrl", downloadUrl);
        intent.putExtra("newestVersion", versionCode);
        startService(intent);
        // 绑定服务监听下载进度
        bindUpdateService();
    }

    private void bindUpdateService() {
        // Removing the listener keeps a second tap from starting the download again. bound records
        // whether bindService succeeded, so onPause unbinds only a real binding.
        updateLayout.setOnClickListener(null);
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra("downloadUrl", downloadUrl);
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_update: {
                startUpdate();
            }
            break;
        }
    }

}
