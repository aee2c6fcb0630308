/*
 * Shows the first screen of the app, then opens MainActivity and finishes. When
 * AppConfig.showGuide is set, it shows a pager of guide images, and a click on the last image
 * triggers the switch. Otherwise it shows a configured HTML splash in a web view, or a default
 * view, while a worker thread runs the startup initialisation. LoadingHandler links the two paths
 * on the main thread: message 100 means initialisation is done and schedules message 101, and
 * message 101 starts MainActivity. startTime and splashDelayMs make the splash stay up for a
 * minimum time, however quickly initialisation ends.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.ReaderApplication;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.util.StatusBarUtil;
import com.zalratec.util.StringUtils;
import com.zalratec.web.NovelWebView;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;
import com.utils.config.AppContext;
import com.utils.config.ReaderConfig2;
import com.utils.config.UrlConfigManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoadingActivity extends BaseActivity implements View.OnClickListener
{

    private final static String LOG_TAG = LoadingActivity.class.getSimpleName();

    @AutoFind(viewId = R.id.view_bottom)
    private ViewPager guidePager;

    @AutoFind(viewId = R.id.view_loading)
    private NovelWebView loadingWebView;

    @AutoFind(viewId = R.id.view_default)
    private View defaultView;

    private LoadingHandler handler = null;

    /**
     * Guide images in page order. SplashPagerAdapter makes one page per entry, and only the last
     * page gets a click listener.
     */
    private static final int[] SPLASH_IMAGES = { R.drawable.splash_0, R.drawable.splash_1, R.drawable.splash_2,
            R.drawable.splash_3 };

    /**
     * Minimum time the splash stays visible, counted from startTime. The default is 1200 ms, and
     * onCreate replaces it with the configured splash duration only when that duration is
     * positive.
     */
    private long splashDelayMs = 1200L;
    /**
     * Set just before the init thread starts, and read by the handler when message 100 arrives.
     * The guide path never sets it.
     */
    private long startTime = 0;

    /**
     * The no-argument Handler constructor binds to the looper of the creating thread. Because
     * onCreate builds this handler on the main thread, message 100 sent from the init thread is
     * handled there. The weak reference lets a finished activity be collected while messages are
     * still queued.
     */
    private static class LoadingHandler extends Handler
    {
        private final WeakReference<LoadingActivity> activityRef;

        public LoadingHandler(LoadingActivity activity)
        {
            super();
            this.activityRef = new WeakReference<LoadingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {

            LoadingActivity activity = activityRef.get();

            // The activity has already been collected, so there is nothing to start or finish.
            if (activity == null)
            {
                return;
            }

            switch (msg.what)
            {
                case 100:

                    // keep the splash visible for at least splashDelayMs since it was shown
                    long nowTime = System.currentTimeMillis();
                    // Delays 101 by whatever part of the minimum time is left. With splashDelayMs
                    // 1200, if init ends 500 ms after startTime the delay is 700 ms. If it ends
                    // after 1500 ms the delay is 0.
                    sendEmptyMessageDelayed(
                            101,
                            nowTime - activity.startTime < activity.splashDelayMs ? activity.splashDelayMs
                                    - (nowTime - activity.startTime) : 0);
                    break;
                case 101:

                {
                    // This is the only place the activity moves on. It is reached after the splash
                    // delay, or straight away from a click on the last guide page.
                    TaskUtils.startActivity(activity, MainActivity.class);
                    activity.finish();
                    break;
                }
                default:

                    break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle arg0)
    {
        super.onCreate(arg0);
        if (ReaderApplication.isDebuggable())
        {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
                    .build());
        }
        // When TaskUtils reports that it is running, the splash, the guide and the init thread are
        // all skipped.
        if (TaskUtils.isRunning())
        {
            TaskUtils.startActivity(this, MainActivity.class);
            finish();
            return;
        }
        setContentLayout(R.layout.activity_loading, false);
        
        StatusBarUtil.setColor(this, R.color.transparent, false);

        handler = new LoadingHandler(this);

        // On the guide path, initLoadingView is not called and no timer runs. The activity stays
        // on the guide until the last page is clicked.
        if (AppConfig.showGuide)
        {
            guidePager.setVisibility(View.VISIBLE);
            loadingWebView.setVisibility(View.GONE);
            guidePager.setAdapter(new SplashPagerAdapter(SPLASH_IMAGES));
            guidePager.setVisibility(View.VISIBLE);
        }
        else
        {
            ReaderConfig2 config = ReaderConfig2.getInstance();
            // With no splash configured, the default view replaces the web view. The init thread
            // still runs below.
            if (!config.hasSplash())
            {
                showDefaultView();
            }
            else
            {
                boolean bShowDefault = false;

                String strHtml = config.getSplashHtml();
                String strBaseUrl = config.getSplashBaseUrl();

                // An HTML splash needs both a base URL and HTML content. If either one is missing,
                // the default view is used instead.
                if (StringUtils.isEmpty(strBaseUrl)
                        || StringUtils.isEmpty(strHtml))
                {
                    showDefaultView();
                    bShowDefault = true;
                }

                if (!bShowDefault)
                {
                    long delayTime = config.getSplashDuration();
                    if (delayTime > 0)
                    {
                        splashDelayMs = delayTime;
                    }

                    // The HTML is rendered against the base URL, so relative links and resources
                    // in the markup resolve against it.
                    loadingWebView.loadDataWithBaseURL(strBaseUrl, strHtml, "text/html",
                            "utf-8", null);
                }
            }

            startTime = System.currentTimeMillis();
            initLoadingView();
        }

    }

    /**
     * The views for all pages are built once in the constructor. instantiateItem and destroyItem
     * only attach and detach these cached views, so a page keeps its view when the pager pages it
     * out and back in.
     */
    private class SplashPagerAdapter extends PagerAdapter
    {
        private int[] imageResIds;
        List<View> views = new ArrayList<View>();

        public SplashPagerAdapter(int[] imageResIds)
        {
            this.imageResIds = imageResIds;
            for (int i = 0; i < this.imageResIds.length; i++)
            {
                View image = new View(LoadingActivity.this);
                image.setBackgroundResource(this.imageResIds[i]);
                if (i == (this.imageResIds.length - 1))
                {
                    image.setOnClickListener(LoadingActivity.this);
                }
                views.add(image);
            }
        }

        @Override
        public int getCount()
        {
            return imageResIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The cached view itself is returned as the page key, which is why isViewFromObject
            // can compare by identity.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        default:
            // Only the last guide page registers this listener, so any click here ends the guide.
            handler.sendEmptyMessage(101);
            break;
        }
    }

    /**
     * Runs the startup initialisation off the main thread in a fixed order. Message 100 is sent
     * only after all four calls return, so MainActivity never starts before initialisation has
     * finished.
     */
    private void initLoadingView()
    {
        Thread initThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                BookGetter.getInstance();
                BookshelfController.getInstance()
                        .initDatabase();
                UrlConfigManager.init();
                AppContext.init();
                handler.sendEmptyMessage(100);
            }
        });
        initThread.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (null != loadingWebView)
        {
            // Detaching the web view from its parent before destroy() takes it out of the view
            // tree, so the destroyed view is not drawn again.
            if (loadingWebView.getParent() != null
                    && loadingWebView.getParent() instanceof ViewGroup)
            {
                ((ViewGroup) loadingWebView.getParent()).removeView(loadingWebView);
            }
            loadingWebView.removeAllViews();
            loadingWebView.destroy();
            loadingWebView = null;
        }

    }

    /**
     * Swaps the web view for the static default view. This is used when no usable splash is
     * configured.
     */
    private void showDefaultView()
    {
        defaultView.setVisibility(View.VISIBLE);
        loadingWebView.setVisibility(View.GONE);
    }
}
