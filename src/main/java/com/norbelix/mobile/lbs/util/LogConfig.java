package com.norbelix.mobile.lbs.util;

/**
 * Process-wide switch for the location service's logging, set by the client's config.
 */
public class LogConfig {
	public static boolean enabled = false;
}
