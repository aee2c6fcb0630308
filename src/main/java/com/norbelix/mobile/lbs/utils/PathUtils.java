package com.norbelix.mobile.lbs.utils;

/**
 * Paths of the location SDK's files.
 */
public class PathUtils {
	/**
	 * The first directory of the process's native library path, or "" when it has none.
	 */
	public static String getLibraryDir() {
		String path = System.getProperty("java.library.path", "");
		int end = path.indexOf(':');
		return end < 0 ? path : path.substring(0, end);
	}
}
