/*
 * Reverses a two-step encoding: each ASCII letter is rotated 13 places, then the result is
 * percent-decoded as UTF-8. Null or empty input gives null, and any exception during decoding is
 * printed and also gives null.
 */
package com.zalratec.uc.jingyu;

import android.text.TextUtils;

public class Rot13UrlDecoder {
	/**
	 * decode encoded url
	 * 
	 * @return decoded url
	 */
	public static String decodeUrl(String encodedUrl) {
		String result = null;
		try {
			String rot13 = rot13(encodedUrl);
			if (rot13 != null)
				result = java.net.URLDecoder.decode(rot13, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * rotate 13
	 */
	private static String rot13(String arg) {

		if (TextUtils.isEmpty(arg)) {
			return null;
		} else {

			int temp;
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < arg.length(); i++) {
				temp = arg.charAt(i);
				// Rotating by 13 twice returns the original letter, so this undoes the encoding.
				// For example 'a' becomes 'n' and 'N' becomes 'A', while '%' and digits are
				// unchanged.
				if (temp >= 'a' && temp <= 'm')
					temp += 13;
				else if (temp >= 'A' && temp <= 'M')
					temp += 13;
				else if (temp >= 'n' && temp <= 'z')
					temp -= 13;
				else if (temp >= 'N' && temp <= 'Z')
					temp -= 13;
				buffer.append((char) temp);
			}

			return buffer.toString();

		}
	}
}
