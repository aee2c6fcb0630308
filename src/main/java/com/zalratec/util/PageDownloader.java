/*
 * Downloads a web page as text using a mobile user agent and an 8000 ms read timeout. fetch calls
 * fetchWithTimeout, which runs HttpUtils.execute, caps the body at 307200 bytes (300 KiB), reads
 * it and decodes it with a detected charset. fetch then records the outcome in RequestRecorder. A
 * FetchResult carries the decoded content and a status code that is 0 on success.
 */
package com.zalratec.util;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;

import com.zalratec.control.RequestRecorder;
import com.zalratec.localreader.io.CharsetDetector;
import com.utils.TimeUtils;
import com.utils.config.AppConfig;
import com.utils.log.Log.Logger;
import com.utils.net.http.EntityReader;

public class PageDownloader {
	private static final String TAG = PageDownloader.class.getSimpleName();

	public static class FetchResult {
		public String content = null;
		public int statusCode = 0;
	}

	public static FetchResult fetch(String url) {
		FetchResult result = fetchWithTimeout(url, 8000);
		// Success means statusCode is 0. HttpUtils.execute also leaves 0 when the server answered
		// with a non-200 status, since it then returns no response and no code.
		RequestRecorder.getInstance().record(url, 0, result.statusCode == 0);
		return result;
	}

	private static FetchResult fetchWithTimeout(String url, int timeout) {
		FetchResult result = new FetchResult();
		// start and stop are only taken when AppConfig.debug is set; otherwise the timing logs
		// below never run.
		long start, stop = 0;
		start = AppConfig.debug ? TimeUtils.now() : 0;

		// gzip and the mobile user agent are on; HttpUtils adds a 5000 ms connect timeout and 3
		// retries.
		HttpUtils.RequestResult res = HttpUtils.execute(url, new HttpGet(url), timeout,
				true, true);

		if (AppConfig.debug) {
			stop = TimeUtils.now();
			Logger.info(TAG, "connect url:" + url + " cost:" + (stop - start));
		}

		if (res != null && res.response != null) {
			if (res.response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = res.response.getEntity();
				// getContentLength is negative when the length is unknown, which passes this
				// check, so the size is checked again after the body is read.
				if (entity.getContentLength() > 307200L) {
					result.statusCode = 206;
				} else {
					byte[] page = null;
					try {
						page = EntityReader.toBytes(entity);
						if (page.length > 307200) {
							// response is too large
							result.statusCode = 206;
							return result;
						}
					} catch (Exception e) {
						Logger.error(TAG, e);
						// A read failure maps to 205, the same code HttpUtils uses for errors
						// other than a refused connection.
						result.statusCode = 205;
						return result;
					}

					if (AppConfig.debug) {
						long now = TimeUtils.now();
						Logger.info(TAG,
								"cal data:" + url + " cost:" + (now - stop));
					}

					if (page != null && page.length != 0) {
						String charset = null;
						// charset starts null, so charset detection always runs here.
						if (TextUtils.isEmpty(charset)) {
							charset = detectCharset(page);
							if (AppConfig.debug) {
								long now = TimeUtils.now();
								Logger.info(TAG,
										"get data:" + url + " cost:"
												+ (now - stop));
							}
						}
						try {
							result.content = new String(page, charset);
						} catch (UnsupportedEncodingException e) {
							Logger.error(TAG, e);
							// Falls back to the platform default charset when the detected name is
							// not supported.
							result.content = new String(page);
						} finally {
							if (AppConfig.debug) {
								Logger.info(TAG, "totol cost:" + (TimeUtils.now() - start)
										+ ". charset" + charset);
							}
						}
					} else {
						// invalid res
						result.statusCode = 205;
					}
				}
			} else {
				result.statusCode = 205;
			}
		} else {
			if (res != null) {
				// Forwards HttpUtils codes: 201 refused connection, 203 offline, 204 no network,
				// 205 other errors, 302 empty url.
				result.statusCode = res.statusCode;
			} else {
				result.statusCode = 1;
			}
		}
		return result;
	}

	/**
	 * Defaults to UTF-8 for empty input, a detector exception or no candidates. A first guess of
	 * Big5 is replaced by the second candidate, or by GB2312 when Big5 is the only one; for
	 * example, [Big5, GBK] gives GBK.
	 */
	private static String detectCharset(byte[] data) {
		String charset = "UTF-8";
		if (data == null || data.length == 0)
			return charset;

		CharsetDetector cd = new CharsetDetector();
		String[] tmp = null;
		try {
			tmp = cd.detectAllCharset(new ByteArrayInputStream(data));
		} catch (Exception e) {
			Logger.error(TAG, e);
			return charset;
		}
		if (tmp != null) {
			if (tmp.length > 0) {
				if (tmp[0].equals("Big5")) {
					return tmp.length == 1 ? "GB2312" : tmp[1];
				}
				return tmp[0];
			}
		}
		return charset;
	}
}
