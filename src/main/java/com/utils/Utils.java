/*
 * Static helpers shared across the app: string trimming and locale formatting, dp and byte-size
 * conversion, screen metrics, window and system brightness, AsyncTask start and cancel, activity
 * transitions with fixed slide animations, MD5 of strings and files, CPU ABI checks and building
 * token-bearing URLs. Several helpers read the application context from ReaderApplication and
 * branch on the API level from Global. encryptionUrl gets its token from genTk, which hashes a
 * fixed prefix, app and user fields and the caller's params through md5.
 */
package com.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.zalratec.Global;
import com.zalratec.R;
import com.zalratec.ReaderApplication;
import com.utils.config.Config;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public class Utils {
	/**
	 * The "#" pattern prints no fraction digits, so getReadableSize rounds to whole units with the
	 * default HALF_EVEN mode.
	 */
	private static DecimalFormat sDecimal2Format = new DecimalFormat("#");

	/**
	 * Counts the leading whitespace characters and deletes them in one call, so an all-whitespace
	 * builder ends up empty.
	 */
	public static void lTrim(StringBuilder strBuilder) {
		int end = 0;

		for (int i = 0; i < strBuilder.length(); ++i) {
			if (Character.isWhitespace(strBuilder.charAt(i))) {
				++end;
				continue;
			}
			break;
		}
		strBuilder.delete(0, end);
	}

	public static String format(String format, Object... args) {
		// Formatting with Config.LOCALE keeps digits and separators the same whatever the device
		// locale is.
		return String.format(Config.LOCALE, format, args);
	}

	// Screen density, read lazily on first use
	private static float SCALE = 0;

	/**
	 * A SCALE of 0 means the density has not been read yet. Adding 0.5 before truncating rounds to
	 * nearest for non-negative input, e.g. density 2.0 and 1.3 dp give 3.1, so 3.
	 */
	public static int dip2px(float dpValue) {
		if (0 == SCALE) {
			SCALE = ReaderApplication.getGlobalContext().getResources().getDisplayMetrics().density;
		}
		return (int) (SCALE * dpValue + 0.5f);
	}

	public static String getReadableSize(long byteSize) {
		String size = null;
		// Negative sizes print as "0Byte" and need no special handling from callers.
		if (byteSize < 0) {
			size = "0Byte";
		} else if (byteSize < 1024) {
			size = byteSize + "Byte";
		} else if (byteSize < Math.pow(1024, 2)) {
			// Integer division truncates here before formatting, e.g. 1536 bytes gives 1 and
			// prints "1KB".
			size = sDecimal2Format.format(byteSize / 1024) + "KB";
		} else if (byteSize < Math.pow(1024, 3)) {
			// Floating division here rounds instead, e.g. 1.5 × 1024² bytes gives 1.5 and prints
			// "2MB".
			size = sDecimal2Format.format(byteSize / Math.pow(1024, 2)) + "MB";
		} else if (byteSize < Math.pow(1024, 4)) {
			size = sDecimal2Format.format(byteSize / Math.pow(1024, 3)) + "GB";
		} else {
			size = sDecimal2Format.format(byteSize / Math.pow(1024, 4)) + "TB";
		}
		return size;
	}

	/**
	 * Uses the top of the visible display frame. When that is 0, as before layout, it reads the
	 * internal status_bar_height dimension id by reflection. Any reflection failure is only
	 * printed and leaves the result at the frame value.
	 */
	public static int getStatusHeight(Activity activity) {
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		if (statusBarHeight <= 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(o).toString());
				statusBarHeight = activity.getResources().getDimensionPixelSize(x);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	/**
	 * Returns the default display's height in pixels, using Display.getSize from API 13 and the
	 * older getHeight before that.
	 */
	@SuppressLint("NewApi")
	public static int getHeihgt() {
		WindowManager wm = (WindowManager) ReaderApplication.getGlobalContext()	.getSystemService(Context.WINDOW_SERVICE);
		int height = 0;
		Point point = new Point();
		if (Global.getApiLevel() >= 13) {
			wm.getDefaultDisplay().getSize(point);
			height = point.y;
		} else {
			height = wm.getDefaultDisplay().getHeight();
		}
		return height;
	}

	public static void setDefaultBrightness(Activity activity) {
		final Window window = activity.getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// BRIGHTNESS_OVERRIDE_NONE drops this window's override so the system brightness applies
		// again.
		layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		window.setAttributes(layoutParams);
	}

	public static void setBrightness(Activity activity,int brightness) {
		// Negative values leave the window brightness untouched.
		if(brightness >= 0){
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			// Maps the 0–255 input into the window's 0–1 range with a floor of 0.1, e.g. 100 gives
			// 0.353 + 0.1 = 0.453 and 255 gives 1.0, which the clamp keeps at most 1.
			lp.screenBrightness = Float.valueOf(brightness) * 0.003529412f;
			lp.screenBrightness += 0.1f;
			if(lp.screenBrightness > 1){
				lp.screenBrightness = 1;
			}
			activity.getWindow().setAttributes(lp);
		}
	}

	/**
	 * Returns false when the brightness-mode setting does not exist.
	 */
	public static boolean isAutoBrightness(ContentResolver aContentResolver) {
		boolean automicBrightness = false;
		try {
			automicBrightness = Settings.System.getInt(aContentResolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automicBrightness;
	}

	/**
	 * Writes the system-wide setting, so it affects every app and needs the WRITE_SETTINGS
	 * permission.
	 */
	public static void stopAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	public static void startAutoBrightness(Activity activity) {
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	public static int getSystemBrightness(ContentResolver aContentResolver) {
		// 255 is returned when the brightness setting is absent.
		int brightness = 255;
		brightness = Settings.System.getInt(aContentResolver,
				Settings.System.SCREEN_BRIGHTNESS, 255);
		return brightness;
	}
	
	/**
	 * A null task counts as finished, so finishAsyncTask does nothing for null.
	 */
	public static boolean isAsyncTaskFinish(AsyncTask task){
		return null == task || task.isCancelled() || AsyncTask.Status.FINISHED == task.getStatus();
	}
	
	public static void finishAsyncTask(AsyncTask task){
		if(!Utils.isAsyncTaskFinish(task)){
			// cancel(true) also interrupts the task's thread if it is already running.
			task.cancel(true);
		}
	}
	
	public static void startAsyncTask(AsyncTask task){
		// From API 11 the task goes to the shared thread pool rather than the serial default
		// executor.
		if(Global.getApiLevel() >= 11){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			task.execute();
		}
	}

	public static void runTask(Runnable task){
		if(Global.getApiLevel() >= 11) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		} else {
			AsyncTask.execute(task);
		}
	}

	public static void startActivity(Activity parent, Class<?> cls){
		Intent intent = new Intent(parent, cls);
		parent.startActivity(intent);
		parent.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
	public static void startActivity(Activity parent, Intent intent){
		parent.startActivity(intent);
		parent.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	public static void startActivityForResult(Activity parent, Intent intent, int requestCode){
		parent.startActivityForResult(intent, requestCode);
		parent.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	/**
	 * Uses the mirrored animation pair of the startActivity helpers for the closing transition.
	 */
	public static void finish(Activity parent){
		parent.finish();
		parent.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
	
	/**
	 * Hashes the platform-default-charset bytes; null input or any exception yields null rather
	 * than throwing.
	 */
	public static String md5(String string) {
		String s = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(string.getBytes());
			byte[] b = md.digest();
			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				// Maps the signed byte to 0–255 and pads values below 16, so each byte gives
				// exactly two lowercase hex digits, e.g. -1 gives "ff".
				int i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			s = buf.toString();
		} catch (Exception e) {

		}
		return s;
	}

	/** The ABIs this device runs; SUPPORTED_ABIS exists only from API 21. */
	public static String[] getCpuAbis() {
		if (Global.getApiLevel() < 21) {
			return new String[] { android.os.Build.CPU_ABI, android.os.Build.CPU_ABI2 };
		}
		return android.os.Build.SUPPORTED_ABIS;
	}

	/**
	 * Requires an exact, case-sensitive match against the ABI list.
	 */
	public static boolean isSupportAbi(String abi) {
		for (String s : getCpuAbis()) {
			if (s.equals(abi)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The md5 of the file's bytes as 32 lowercase hex digits, or "" if it cannot be read.
	 */
	public static String md5File(String path) {
		return md5File(path, 0);
	}

	/**
	 * The md5 of the file's bytes after the first skip bytes, as md5File(path).
	 */
	public static String md5File(String path, long skip) {
		// Reads in 8192-byte chunks until read returns -1, and the finally block closes the stream
		// even when reading throws.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			java.io.InputStream in = new java.io.FileInputStream(path);
			try {
				in.skip(skip);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			} finally {
				in.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reads the first four digest bytes in reverse order, i.e. as a little-endian unsigned 32-bit
	 * value, held in a long so it is never negative. For example, bytes 01 02 03 04 give hex
	 * "04030201". Any failure returns 0.
	 */
	public static long digest32(String string) {
		long l = 0;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(string.getBytes());
			byte[] b = md.digest();
			StringBuffer buf = new StringBuffer("");
			for (int offset = 3; offset >= 0; offset--) {
				int i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			l = Long.parseLong(buf.toString(), 16);
		} catch (Exception e) {

		}
		return l;
	}

	/**
	 * Joins the literal "UTF-8", Config.FROM, the app's versionCode, the user id and each param's
	 * string form with no separators, then hashes the result with md5. A null param adds "null",
	 * and reordering params changes the token.
	 */
	public static String genTk(Object ... params) {
		int count = params.length;
		final StringBuilder str = new StringBuilder("UTF-8");
		str.append(Config.FROM);
		str.append(ReaderApplication.getPackageInfo().versionCode);
		str.append(Global.getUid());
		for (int no = 0; no < count; ++no) {
			str.append(params[no]);
		}
		return Utils.md5(str.toString());
	}
	
	public static String encryptionUrl(String url, Object ... params){
		String tk = genTk(params);
		// The parameters are appended with '&', so url should already carry a query string.
		return String.format(Config.LOCALE, "%s&from=%s&tk=%s", url, Config.FROM, tk);
	}
}
