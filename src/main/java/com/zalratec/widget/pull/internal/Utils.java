/*
 * Logs a warning under the PullToRefresh tag that names a deprecated attribute and its
 * replacement.
 */
package com.zalratec.widget.pull.internal;

import com.utils.log.Log;

public class Utils {
	static final String LOG_TAG = "PullToRefresh";

	public static void warnDeprecation(String depreacted, String replacement) {
		Log.warn(LOG_TAG, "You're using the deprecated " + depreacted + " attr, please switch over to " + replacement);
	}
}
