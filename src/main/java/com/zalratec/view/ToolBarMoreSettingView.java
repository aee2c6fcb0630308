/*
 * Toolbar panel with rotation, auto-refresh and auto-speak actions, plus a download panel for
 * plugin 5001 that swaps in for the main layout. Clicking auto-speak starts it through the host
 * activity when the plugin is ready, otherwise starts the download and slides the main layout out.
 * The shared slide-out animation's end handler then switches to the other layout and slides it in.
 * Progress reaches setProgress through PluginProgressListener; failure or completion slides the
 * download layout out so the same handler swaps back. A settings observer, registered only while
 * attached, keeps the rotation button in step.
 */
package com.zalratec.view;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.setting.ReadSetting;
import com.zalratec.control.PluginManager;
import com.zalratec.control.PluginManager.DownloadListener;
import com.zalratec.util.ScreenUtils;
import com.utils.TaskUtils;

public class ToolBarMoreSettingView extends FrameLayout {
    private View autoRefreshView;
    private View autoSpeakView;
    private View moreLayout;
    private TextView rotationText;
    private TextView autoSpeakTips;
    /**
     * Host activity for actions, toasts and orientation updates; every use checks it for null
     * first.
     */
    private BaseReadViewActivity readActivity;
    private String rotationVerticalText, rotationLockText;
    private String rotationHorizontalText, rotationUnlockText;
    /**
     * Tip strings read once in initView; the first two feed the auto-speak tip, the third starts
     * the download text.
     */
    private String pluginDownloadTips, pluginProgressTips, pluginProgressTips2;
    private TextView downloadingText;
    private ProgressBar downloadingProgressBar;
    private View pluginDownloadLayout;
    private View exitButton;
    private Animation slideInAnimation, slideOutAnimation;
    private DownloadListener downloadListener = null;
    /**
     * Gray span reused on every progress update for the "/total" part of the text.
     */
    private ForegroundColorSpan progressColorSpan = null;

    /**
     * The Handler is created with the view, so change callbacks are posted to the thread that
     * built the view and may touch its widgets.
     */
    private ContentObserver settingsObserver = new ContentObserver(new Handler()){
        @Override
        public void onChange(boolean selfChange) {
            refreshRotationButton();
        }
    };

    public ToolBarMoreSettingView(Context context) {
        super(context);
        initView(context);
    }

    public ToolBarMoreSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ToolBarMoreSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public ToolBarMoreSettingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // Inflates into this FrameLayout itself; the download layout is added later, only when
        // first needed.
        inflate(context, R.layout.toolbar_setting_more, this);
        moreLayout = findViewById(R.id.layout_more);
        rotationText = (TextView) findViewById(R.id.textview_rotaion);
        autoSpeakView = findViewById(R.id.textview_auto_speak);
        autoSpeakTips = (TextView) findViewById(R.id.textview_auto_speak_tips);
        autoRefreshView = findViewById(R.id.textview_auto_refresh);
        rotationVerticalText = context.getResources().getString(R.string.more_setting_rotation_vertical);
        rotationHorizontalText = context.getResources().getString(R.string.more_setting_rotation_horizontal);
        rotationLockText = context.getResources().getString(R.string.more_setting_rotation_lock);
        rotationUnlockText = context.getResources().getString(R.string.more_setting_rotation_unlock);
        pluginDownloadTips = context.getResources().getString(R.string.more_setting_plugin_download_tips);
        pluginProgressTips = context.getResources().getString(R.string.more_setting_plugin_progress_tips);
        pluginProgressTips2 = context.getResources().getString(R.string.more_setting_plugin_progress_tips_2);

        autoSpeakView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no host activity, or the plugin not ready, the click starts the download
                // instead of auto speak.
                if (readActivity != null && isPluginReady())
                {
                    readActivity.startAutoSpeak();
                    readActivity.refreshView();
                }
                else
                {
                    startPluginDownload();
                }
            }
        });

        autoRefreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readActivity != null)
                {
                    readActivity.startAutoRefresh();
                    readActivity.refreshView();
                }
            }
        });

        // Slide-in moves from one full own height below to rest in 150 ms; slide-out below is the
        // reverse.
        slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        		Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);
        slideInAnimation.setDuration(150);

        slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        		Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
        slideOutAnimation.setDuration(150);
        // All swapping between the two layouts happens when a slide-out ends. Calling
        // startAnimation(slideOutAnimation) on the layout now showing is how a swap is triggered.
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // If the panel was hidden during the animation, no swap is done; setVisibility
                // resets the layouts on the next show.
                if (getVisibility() != View.VISIBLE)
                {
                    return;
                }

                if (moreLayout.getVisibility() == View.VISIBLE)
                {
                    // A null progress record gives an invalid-plugin toast, yet the download
                    // layout is still shown and setProgress puts up the failure text.
                    PluginManager.PluginDownloadProgressInfo progress = PluginManager.getInstance().getProgressInfo(5001);
                    if (progress == null && readActivity != null)
                    {
                        readActivity.showToast(R.string.more_setting_plugin_invalid);
                    }

                    moreLayout.setVisibility(View.GONE);

                    // The download layout is built on the first swap only, then kept.
                    if (pluginDownloadLayout == null)
                    {
                        showPluginDownloadView();
                    }

                    pluginDownloadLayout.setVisibility(View.VISIBLE);
                    pluginDownloadLayout.startAnimation(slideInAnimation);
                    setProgress(progress);
                }
                else if (pluginDownloadLayout != null && pluginDownloadLayout.getVisibility() == View.VISIBLE)
                {
                    pluginDownloadLayout.setVisibility(View.GONE);

                    moreLayout.setVisibility(View.VISIBLE);
                    moreLayout.startAnimation(slideInAnimation);
                    // Coming back from the download layout, the tip is hidden once the plugin
                    // exists. Otherwise it shows the percent or the download hint.
                    if (readActivity != null && isAutoSpeakEnabled())
                    {
                        autoSpeakTips.setVisibility(View.GONE);
                    }
                    else
                    {
                        // E.g. 40 percent done gives the progress tip plus "40%". A result of 0
                        // falls back to the plain hint, so a download that has not advanced looks
                        // like none.
                        int progress = getProgress();
                        if (progress != 0)
                        {
                            autoSpeakTips.setText(pluginProgressTips + progress + "%");
                        }
                        else
                        {
                            autoSpeakTips.setText(pluginDownloadTips);
                        }
                    }
                }
            }
        });

        progressColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
    }

    @Override
    public void setVisibility(int visibility) {
        // Every show resets the panel to the main layout with a fresh tip, whichever layout was up
        // when it was hidden.
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE)
        {
            if (readActivity != null && isAutoSpeakEnabled())
            {
                autoSpeakTips.setVisibility(View.GONE);
            }
            else
            {
                // Same tip rule as in the slide-out handler, but here the tip is also made
                // visible.
                int progress = getProgress();
                if (progress != 0)
                {
                    autoSpeakTips.setText(pluginProgressTips + progress + "%");
                }
                else
                {
                    autoSpeakTips.setText(pluginDownloadTips);
                }
                autoSpeakTips.setVisibility(View.VISIBLE);
            }
            moreLayout.setVisibility(View.VISIBLE);
            if (pluginDownloadLayout != null)
                pluginDownloadLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshed on attach because the system setting may have changed while no observer was
        // registered.
        refreshRotationButton();
        getContext().getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, settingsObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Paired with the registration above, so the resolver keeps no observer for a detached
        // view.
        getContext().getContentResolver().unregisterContentObserver(settingsObserver);
    }

    /**
     * With system auto-rotate on, the button toggles the reader's rotation lock; with it off, it
     * toggles between portrait and landscape. Each call installs a new click listener matching the
     * current mode.
     */
    private void refreshRotationButton() {
        if (rotationText != null)
        {
            if (ScreenUtils.isAutoRotateOn())
            {
                // In lock mode the label names the action: a locked reader shows the unlock text.
                if (ReadSetting.getInstance().getIsLockRotaion())
                {
                    rotationText.setText(rotationUnlockText);
                }
                else
                {
                    rotationText.setText(rotationLockText);
                }

                rotationText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ReadSetting s = ReadSetting.getInstance();
                        // enable holds the old lock state, so going from unlocked to locked shows
                        // the unlock text. The host then applies the new orientation.
                        final boolean enable = s.getIsLockRotaion();
                        s.setIsLockRotaion(!enable);
                        if (!enable)
                        {
                            rotationText.setText(rotationUnlockText);
                        }
                        else
                        {
                            rotationText.setText(rotationLockText);
                        }
                        if (readActivity != null) {
                            readActivity.updateScreenOrientation();
                        }

                    }
                });
            }
            else
            {
                if (!ReadSetting.getInstance().getIsPortrait())
                {
                    rotationText.setText(rotationHorizontalText);
                }
                else
                {
                    rotationText.setText(rotationVerticalText);
                }

                rotationText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ReadSetting s = ReadSetting.getInstance();
                        // enable is the new portrait flag; here the label names the current state,
                        // so switching to portrait shows the vertical text.
                        final boolean enable = !s.getIsPortrait();
                        s.setIsPortrait(enable);
                        if (enable)
                        {
                            rotationText.setText(rotationVerticalText);
                        }
                        else
                        {
                            rotationText.setText(rotationHorizontalText);
                        }
                        if (readActivity != null) {
                            readActivity.updateScreenOrientation();
                        }

                    }
                });
            }
        }
    }

    /**
     * Existence decides the auto-speak tip; readiness, checked separately below, decides what a
     * click does.
     */
    private boolean isAutoSpeakEnabled()
    {
        return PluginManager.getInstance().isPluginExist(5001);
    }

    private boolean isPluginReady()
    {
        return PluginManager.getInstance().isPluginReady(5001);
    }

    private void startPluginDownload()
    {
        // One listener is created and reused for every later download start.
        if (downloadListener == null)
        {
            downloadListener = new PluginProgressListener(5001);
        }
        PluginManager.getInstance().startDownload(5001, downloadListener);
        if (moreLayout != null)
        {
            // When this slide-out ends with the main layout visible, the end handler swaps in the
            // download layout.
            moreLayout.startAnimation(slideOutAnimation);
        }
    }

    private void cancelPluginDownload()
    {
        PluginManager.getInstance().stopDownload(5001);
    }

    /**
     * Whole percent, truncated: 3 of 8 gives 37. No record or a zero total gives 0.
     */
    private int getProgress()
    {
        final PluginManager.PluginDownloadProgressInfo progress = PluginManager.getInstance().getProgressInfo(5001);
        if (progress != null && progress.totalSize != 0)
            return (int)(progress.curSize * 100.0f / progress.totalSize);
        return 0;
    }

    /**
     * Forwards each progress report from PluginManager to setProgress.
     */
    private class PluginProgressListener extends PluginManager.DownloadListener
    {

        public PluginProgressListener(int pluginId) {
            super(ToolBarMoreSettingView.this.getContext(), pluginId);
        }

        @Override
        public void onProgress(PluginManager.PluginDownloadProgressInfo progress)
        {
        	setProgress(progress);
        }
    }

    private void setProgress(final PluginManager.PluginDownloadProgressInfo progress)
    {
        // Null means no download record: only the failure text and an empty bar are shown.
        if (progress == null)
        {
            if (downloadingText != null) {
            	downloadingText.setText(getContext().getString(R.string.more_setting_plugin_download_fail));
			}

            if (downloadingProgressBar != null)
        	{
        		downloadingProgressBar.setProgress(0);
        	}
        }
        else
        {
            // A curSize of -1 marks failure. After the toast, a showing download layout slides out
            // so the end handler returns to the main layout, and the text update is skipped.
            if (progress.curSize == -1)
            {
                if (readActivity != null)
                {
                    readActivity.showToast(R.string.more_setting_plugin_download_fail);
                }
                if (getVisibility() == View.VISIBLE &&
                        pluginDownloadLayout != null && pluginDownloadLayout.getVisibility() == View.VISIBLE)
                {
                    pluginDownloadLayout.startAnimation(slideOutAnimation);
                    return;
                }
            }
            else if (progress.curSize == progress.totalSize && readActivity != null)
            {
                readActivity.showToast(R.string.more_setting_plugin_finish);
                if (getVisibility() == View.VISIBLE &&
                        pluginDownloadLayout != null && pluginDownloadLayout.getVisibility() == View.VISIBLE)
                {
                    pluginDownloadLayout.startAnimation(slideOutAnimation);
                    return;
                }
            }

            if (downloadingText != null) {
                // Builds the prefix, the formatted current size, then "/" and the formatted total.
                // The gray span runs from the "/" to the end.
                SpannableStringBuilder sb = new SpannableStringBuilder(pluginProgressTips2);
                sb.append(TaskUtils.formatSize(progress.curSize));
                int start = sb.length();
                sb.append("/");
                sb.append(TaskUtils.formatSize(progress.totalSize));
                sb.setSpan(progressColorSpan, start, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                downloadingText.setText(sb);
            }

            if (downloadingProgressBar != null)
            {
                // Bar value is the truncated percent, e.g. 512 of 2048 gives 25.
                downloadingProgressBar.setProgress((int)(progress.curSize * 100.0f / progress.totalSize));
            }
        }
    }

    private void showPluginDownloadView()
    {
        // Reuses a download layout already in the tree; the downloading layout is inflated into
        // this view only if none is found.
        pluginDownloadLayout = findViewById(R.id.layout_plugin_download);
        if (pluginDownloadLayout == null)
        {
            inflate(getContext(), R.layout.layout_plugin_downloading, this);
            pluginDownloadLayout = findViewById(R.id.layout_plugin_download);
        }

        exitButton = findViewById(R.id.text_view_exit);
        downloadingText = (TextView)findViewById(R.id.text_view_downloading);
        downloadingProgressBar = (ProgressBar) findViewById(R.id.progress_bar_downloading);

        // Exit stops the download and asks the host to refresh; it does not itself swap back to
        // the main layout.
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readActivity != null)
                {
                    cancelPluginDownload();
                    readActivity.refreshView();
                }
            }
        });

        // Starts hidden; the slide-out end handler makes it visible right after and slides it in.
        pluginDownloadLayout.setVisibility(View.GONE);
    }
}
