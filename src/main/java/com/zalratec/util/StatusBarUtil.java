package com.zalratec.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar from Lollipop on; KitKat only gets a translucent bar.
 */
public class StatusBarUtil {

	public static void setStatusBarColor(Activity activity, int colorRes) {
		setColor(activity, colorRes, true);
	}

	/**
	 * With fitSystemWindow false the content is laid out under the status bar, as for a
	 * transparent bar over a full-screen page.
	 */
	public static void setColor(Activity activity, int colorRes, boolean fitSystemWindow) {
		Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(colorRes));
			if (!fitSystemWindow) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (content != null && content.getChildCount() > 0) {
			content.getChildAt(0).setFitsSystemWindows(fitSystemWindow);
		}
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
