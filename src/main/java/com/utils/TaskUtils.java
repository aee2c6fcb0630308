package com.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.utils.config.AppConfig;
import com.zalratec.util.StatusBarUtil;

import java.util.List;

/**
 * The screens' helpers under the names they call: background tasks, starting activities, sizes,
 * brightness and small views. The shared ones come from Utils.
 */
public class TaskUtils extends Utils {

    private static long sLastClickTime = 0;

    // Background tasks

    public static void execute(AsyncTask task) {
        startAsyncTask(task);
    }

    public static void executeTask(AsyncTask task) {
        startAsyncTask(task);
    }

    public static void executeAsyncTask(AsyncTask task) {
        startAsyncTask(task);
    }

    public static void runInBackground(Runnable task) {
        runTask(task);
    }

    public static void runAsync(Runnable task) {
        runTask(task);
    }

    public static void cancel(AsyncTask task) {
        finishAsyncTask(task);
    }

    public static void cancelTask(AsyncTask task) {
        finishAsyncTask(task);
    }

    /**
     * True when the task is null, cancelled or finished, so a new one may start.
     */
    public static boolean isDone(AsyncTask task) {
        return isAsyncTaskFinish(task);
    }

    public static boolean isTaskDone(AsyncTask task) {
        return isAsyncTaskFinish(task);
    }

    public static boolean isFinished(AsyncTask task) {
        return isAsyncTaskFinish(task);
    }

    public static boolean isTaskFinished(AsyncTask task) {
        return isAsyncTaskFinish(task);
    }

    public static boolean isIdle(AsyncTask task) {
        return isAsyncTaskFinish(task);
    }

    public static boolean isNull(AsyncTask task) {
        return isAsyncTaskFinish(task);
    }

    public static boolean isRunning(AsyncTask task) {
        return !isAsyncTaskFinish(task);
    }

    /**
     * True when the app already has a task with more than the calling activity in it.
     */
    public static boolean isRunning() {
        ActivityManager am = (ActivityManager) com.zalratec.ReaderApplication.getAppContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        for (ActivityManager.AppTask task : tasks) {
            if (task.getTaskInfo().numActivities > 1) {
                return true;
            }
        }
        return false;
    }

    // Starting and finishing activities

    public static void openActivity(Activity parent, Class<?> cls) {
        startActivity(parent, cls);
    }

    public static void launchActivity(Activity parent, Class<?> cls) {
        startActivity(parent, cls);
    }

    public static void startActivityClass(Activity parent, Class<?> cls) {
        startActivity(parent, cls);
    }

    public static void launchActivity(Activity parent, Intent intent) {
        startActivity(parent, intent);
    }

    public static void startActivityIntent(Activity parent, Intent intent) {
        startActivity(parent, intent);
    }

    public static void launchIntent(Activity parent, Intent intent) {
        startActivity(parent, intent);
    }

    /**
     * Starts the intent with the app's transition from an activity, else as a new task.
     */
    public static void startIntent(Context context, Intent intent) {
        if (context instanceof Activity) {
            startActivity((Activity) context, intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * As startIntent, but an intent that no activity handles is dropped.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            startIntent(context, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void finishActivity(Activity parent) {
        finish(parent);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True for a second tap within 500 ms of the last one.
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - sLastClickTime < 500;
        sLastClickTime = now;
        return fast;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    // Screen

    public static int dpToPx(float dp) {
        return dip2px(dp);
    }

    public static int dp2px(float dp) {
        return dip2px(dp);
    }

    public static int dpToPx(float dp, Context context) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        if (context instanceof Activity) {
            return getStatusHeight((Activity) context);
        }
        return StatusBarUtil.getStatusBarHeight(context);
    }

    public static void useSystemBrightness(Activity activity) {
        setDefaultBrightness(activity);
    }

    public static void setAutoBrightness(Activity activity) {
        setDefaultBrightness(activity);
    }

    public static void applyOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static void applyAutoRotation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * A centred progress view laid over the activity's content, hidden until shown.
     */
    public static View createLoadingView(Context context) {
        FrameLayout layout = new FrameLayout(context);
        ProgressBar progress = new ProgressBar(context);
        layout.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        layout.setVisibility(View.INVISIBLE);
        addToContent(context, layout);
        return layout;
    }

    /**
     * A view over the whole activity, which its caller colours (night mode mask).
     */
    public static View createMaskView(Context context) {
        View mask = new View(context);
        addToContent(context, mask);
        return mask;
    }

    private static void addToContent(Context context, View view) {
        if (context instanceof Activity) {
            ((Activity) context).addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public static void removeLoadingView(Context context, View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void removeMaskView(Context context, View view) {
        removeLoadingView(context, view);
    }

    /**
     * Shows the placeholder until the image loader sets the picture.
     */
    public static void setDefaultImage(ImageView imageView, int resId) {
        if (imageView.getDrawable() == null) {
            imageView.setImageResource(resId);
        }
    }

    // Formats and keys

    public static String formatString(String format, Object... args) {
        return format(format, args);
    }

    public static String formatSize(long size) {
        return getReadableSize(size);
    }

    public static String formatFileSize(long size) {
        return getReadableSize(size);
    }

    /**
     * Counts of ten thousand and more in "万".
     */
    public static String formatCount(long count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        return format("%.1f万", count / 10000.0);
    }

    public static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    public static String hashString(String s) {
        return md5(s);
    }

    /**
     * The request to fetch and cache: the signed form of the url (the first part), whose query already
     * holds the other parts, so CachedFetcher keys its cache by them.
     */
    public static String buildKey(Object... parts) {
        return CryptEncode.UrlEncode(String.valueOf(parts[0]));
    }

    /**
     * The registrable part of a host: "www.a.example.com" gives "example.com".
     */
    public static String getDomainName(String host) {
        if (host == null) {
            return null;
        }
        String[] parts = host.split("\\.");
        if (parts.length <= 2) {
            return host;
        }
        return parts[parts.length - 2] + "." + parts[parts.length - 1];
    }

    public static String getClientId(Context context) {
        return md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + Build.SERIAL);
    }

    // Device and switches

    public static boolean isAbiSupported(String abi) {
        return isSupportAbi(abi);
    }

    public static boolean isOfflineMode() {
        return AppConfig.offlineMode;
    }

    public static boolean isNetworkUnavailable() {
        return !NetUtils.isNetworkAvailable();
    }

    /**
     * No plug-in host shares its account here: sign-in opens the app's own account screens.
     */
    public static boolean isSupportSso() {
        return false;
    }

    /**
     * Nor is there a host account to follow at start: the login state is the one kept in PersonalInfo.
     */
    public static boolean isAccountSyncEnabled() {
        return false;
    }

    /**
     * The search-all screen may switch its engine.
     */
    public static boolean isSearchChangeLocked() {
        return false;
    }
}
