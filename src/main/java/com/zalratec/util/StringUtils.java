package com.zalratec.util;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.haosou.subscribe.vertical.book.R;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * String helpers of the reader. Whitespace here includes the full-width space (U+3000) and the
 * no-break space that book texts indent with.
 */
public class StringUtils {
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	// Chinese characters, letters and digits only.
	private static final Pattern VALID = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9]+$");

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	// LoginHelper asks this before the first sign-in has stored an id, so an empty one is no error.
	public static boolean checkNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	private static boolean isSpace(char c) {
		return Character.isWhitespace(c) || c == '\u3000' || c == '\u00a0';
	}

	public static CharSequence trim(CharSequence s) {
		int start = 0, end = s.length();
		while (start < end && isSpace(s.charAt(start))) {
			start++;
		}
		while (end > start && isSpace(s.charAt(end - 1))) {
			end--;
		}
		return s.subSequence(start, end);
	}

	/**
	 * Trims a keyword and folds each run of inner whitespace into one space; null gives "".
	 */
	public static String normalize(String s) {
		if (s == null) {
			return "";
		}
		return trim(s).toString().replaceAll("[\\s\\u3000\\u00a0]+", " ");
	}

	public static int commonPrefixLength(String a, String b) {
		if (a == null || b == null) {
			return 0;
		}
		int n = Math.min(a.length(), b.length());
		int i = 0;
		while (i < n && a.charAt(i) == b.charAt(i)) {
			i++;
		}
		return i;
	}

	/**
	 * Start offsets of every occurrence of key in text, matches not overlapping.
	 */
	public static ArrayList<Integer> indexesOf(String text, String key) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (isEmpty(text) || isEmpty(key)) {
			return result;
		}
		int i = text.indexOf(key);
		while (i >= 0) {
			result.add(i);
			i = text.indexOf(key, i + key.length());
		}
		return result;
	}

	public static String join(Iterable<?> items, String separator) {
		return TextUtils.join(separator, items);
	}

	public static String join(Object[] items, String separator) {
		return TextUtils.join(separator, items);
	}

	public static boolean isPhone(CharSequence s) {
		return s != null && PHONE.matcher(s).matches();
	}

	public static boolean isEmail(CharSequence s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	public static boolean isValid(String s) {
		return s != null && VALID.matcher(s).matches();
	}

	/**
	 * Counts from ten thousand up are shown in units of ten thousand with one decimal.
	 */
	public static String getNumberInDisplay(Context context, int number) {
		if (number < 10000) {
			return String.valueOf(number);
		}
		return context.getString(R.string.util_number_ten_thousand, number / 10000f);
	}

	/**
	 * Whether the bytes of a percent-encoded name form valid UTF-8.
	 */
	public static boolean isUtf8(String s) {
		try {
			byte[] b = URLDecoder.decode(s, "ISO-8859-1").getBytes("ISO-8859-1");
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
