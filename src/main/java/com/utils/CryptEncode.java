/*
 * Appends an id and a sign, both built from one date-derived time value, to a non-empty url; the
 * sign is computed natively over the URL-decoded url.
 */
package com.utils;

import com.zalratec.util.StringUtils;
import com.utils.log.Log;

import java.net.URLDecoder;
import java.util.Calendar;

public class CryptEncode {

	final static int ENCODE_FACTOR=31;
	
	/**
	 * @return the url with an id and a sign for the current date appended
	 */
	public static String UrlEncode(String url) {
		try{
			if (!StringUtils.isEmpty(url)) {
				Calendar calendar = Calendar.getInstance();				
				int year=calendar.get(Calendar.YEAR);
				int month=calendar.get(Calendar.MONTH)+1;
				int day=calendar.get(Calendar.DATE);
				long time=calendar.getTimeInMillis() + ENCODE_FACTOR * (ENCODE_FACTOR*year+month) + day;
				// Month 3 and day 5 become 0305 after the year, and the time value follows with no
				// separator.
				String id=String.valueOf(year)+String.valueOf(month>=10?"":"0")+month
						+String.valueOf(day>=10?"":"0")+day+time;
				String desUrl = URLDecoder.decode(url, "UTF-8");	
				String signJNI = JNIUtils.getEncrpt(desUrl, String.valueOf(time));
				url = url+"&encode_id="+id+"&encode_sign="+signJNI;
			}
		}catch(Throwable t){
			Log.printException("CryptEncode", t);
		}
		return url;
	}
}
