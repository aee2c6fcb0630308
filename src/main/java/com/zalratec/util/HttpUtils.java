/*
 * Wraps the Apache HttpClient for GETs, form and byte POSTs, body streams and a multipart bitmap
 * upload. Each request method ends up in the seven-argument execute. That method builds a new
 * DefaultHttpClient per request with a user agent, timeouts, a retry handler and optional gzip
 * interceptors, and records the request in Statistic. It returns a RequestResult that holds the
 * response only for status 200, plus a local status code for failures. The throwing helpers turn a
 * missing response into an exception, while getQuietly and uploadMap turn failures into null or
 * false.
 */
package com.zalratec.util;

import android.graphics.Bitmap;

import com.zalratec.modal.Statistic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import com.utils.NetworkUtils;
import com.utils.config.AppConfig;
import com.utils.log.Log.Logger;
import com.utils.net.http.EntityReader;
import com.utils.http.client.GZipDecompressingEntity.GzipInflatingEntity;
import com.utils.net.http.RetryHandler;

public class HttpUtils {

	/**
	 * Uses gzip and a 5000 ms read timeout, and throws on any failure.
	 */
	public static String get(String uri) {
		return get(uri, true, 5000);
	}

	/**
	 * Catches every Exception, including those get raises for a missing or non-200 response, and
	 * returns null, so callers cannot tell failures apart.
	 */
	public static String getQuietly(String uri) {
		try {
			return get(uri, true, 5000);
		} catch (Exception e) {
			return null;
		}
	}

	@SneakyThrows
	public static String get(String uri, boolean gzip, int timeout) {

		HttpResponse resp;
		resp = HttpUtils.execute(uri, new HttpGet(uri), timeout, gzip);
		if (resp == null) {
			throw new Exception("get http response error");
		}

		if (resp.getStatusLine().getStatusCode() == 200) {
			String content = EntityReader.toText(resp.getEntity());
			logRequestEnd();
			return content;
		} else {
			throw new Exception(resp.getStatusLine().toString());
		}
	}

	/**
	 * Follows the same flow as get, but with gzip off, the fixed 5000 ms read timeout and the body
	 * read as raw bytes.
	 */
	@SneakyThrows
	public static byte[] getBytes(String uri) {
		HttpResponse resp;
		resp = HttpUtils.execute(uri, new HttpGet(uri), 5000, false);
		if (resp == null) {
			throw new Exception("get http response error");
		}
		if (resp.getStatusLine().getStatusCode() == 200) {
			byte[] content = EntityReader.toBytes(resp.getEntity());
			logRequestEnd();
			return content;
		} else {
			throw new Exception(resp.getStatusLine().toString());
		}
	}

	/**
	 * Turns gzip on and returns null unless the server answered 200.
	 */
	public static HttpResponse execute(String uri, HttpUriRequest req, int timeout) {
		return execute(uri, req, timeout, true);
	}

	public static HttpResponse execute(String uri, HttpUriRequest req, int timeout, boolean gzip) {
		RequestResult result = executeForResult(uri, req, timeout, gzip);
		return result.response;
	}

	/**
	 * Uses a 5000 ms connect timeout, 3 retries and the desktop user agent.
	 */
	public static RequestResult executeForResult(String uri, HttpUriRequest req, int timeout, boolean gzip) {
		return execute(uri, req, timeout, 5000, 3, gzip);
	}

	/**
	 * Uses the same fixed connect timeout and retries, but lets the caller pick the mobile user
	 * agent, as PageDownloader does.
	 */
	public static RequestResult execute(String uri, HttpUriRequest req, int timeout, boolean gzip, boolean useMobileUserAgent) {
		return execute(uri, req, timeout, 5000, 3, gzip, useMobileUserAgent);
	}

	// The connection timeout and retry count are fixed at 5000 ms and 3.
	public static RequestResult execute(String uri, HttpUriRequest req, int timeout, int ct, int retryCount, boolean gzip) {
		return execute(uri, req, timeout, 5000, 3, gzip, false);
	}

	/**
	 * A 200 puts the response in result.response and leaves statusCode at 0. Any other HTTP status
	 * leaves both unset apart from a debug log. An exception sets 201 for a refused host
	 * connection and 205 otherwise. When the request is skipped, offline mode gives 203, then a
	 * lost network gives 204, and otherwise, meaning a null or empty uri, 302.
	 */
	public static RequestResult execute(String uri, HttpUriRequest req, int timeout, int ct, int retryCount, boolean gzip,
										boolean useMobileUserAgent) {
		HttpResponse resp = null;
		RequestResult result = new RequestResult();
		Logger.debug("http utils",
				"request:" + uri + ". thread id: " + Thread.currentThread().getId());
		if (uri != null && !uri.isEmpty() && !AppConfig.offline && NetworkUtils.isConnected()) {
			try {
				// A new client per call keeps the params and interceptors added below from
				// building up across requests.
				DefaultHttpClient client = new DefaultHttpClient();
				HttpParams params = client.getParams();
				if (useMobileUserAgent) { //移动端ua
					params.setParameter("http.useragent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B137 Safari/601.1");
				} else {
					params.setParameter("http.useragent", "Chrome;"); //pc端ua
				}
				HttpConnectionParams.setConnectionTimeout(params, ct);
				HttpConnectionParams.setSoTimeout(params, timeout);

				// A retryCount of 0 or less keeps the client's own default retry handler.
				if (retryCount > 0) {
					RetryHandler retryHandler = new RetryHandler(
							retryCount);
					client.setHttpRequestRetryHandler(retryHandler);
				}

				// The request interceptor asks for gzip unless the caller already set
				// Accept-Encoding. The response interceptor wraps the entity in
				// GzipInflatingEntity only when Content-Encoding lists gzip, so plain bodies pass
				// through unchanged.
				if (gzip) {
					client.addRequestInterceptor(new HttpRequestInterceptor() {

						@Override
						public void process(HttpRequest request, HttpContext context) {
							if (!request.containsHeader("Accept-Encoding")) {
								request.addHeader("Accept-Encoding", "gzip");
							}
						}
					});

					client.addResponseInterceptor(new HttpResponseInterceptor() {

						@Override
						public void process(HttpResponse response, HttpContext context) {
							final HttpEntity entity = response.getEntity();
							if (entity == null) {
								return;
							}
							final Header encoding = entity.getContentEncoding();
							if (encoding != null) {
								for (HeaderElement element : encoding.getElements()) {
									if (element.getName().equalsIgnoreCase("gzip")) {
										response.setEntity(new GzipInflatingEntity(
												response.getEntity()));
										return;
									}
								}
							}
						}
					});
				}

				// resp is assigned before the status check so that the finally block can report it
				// to Statistic even when the status is not 200.
				resp = client.execute(req);
				int statusCode = resp.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					result.response = resp;
				} else if (AppConfig.debug) {
					Logger.info("http utils", "getResponse Fail statusCode:"
							+ statusCode + ",statusLine:"
							+ resp.getStatusLine().toString());
				}

			} catch (Throwable e) {
				// Catching Throwable means errors as well as IO failures become a status code
				// instead of propagating.
				Logger.error("http utils", e);
				if (e instanceof HttpHostConnectException) {
					result.statusCode = 201;
				} else {
					result.statusCode = 205;
				}
			} finally {
				// Statistic receives null here when client.execute threw.
				Statistic.getInstance().recordRequest(uri, resp);
			}
		} else {
			Statistic.getInstance().recordRequest(uri, null);
			if (AppConfig.offline) {
				result.statusCode = 203;
			} else if (!NetworkUtils.isConnected()) {
				result.statusCode = 204;
			} else {
				result.statusCode = 302;
			}
		}
		return result;
	}

	/**
	 * Copies the map into form pairs in its iteration order and sends them URL-encoded as UTF-8. A
	 * null map throws NullPointerException.
	 */
	@SneakyThrows
	public static String post(String uri, Map<String, String> params,
							  int timeout) {
		List<BasicNameValuePair> noParams = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			noParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(noParams,
				"UTF-8");
		return post(uri, entity, timeout);
	}

	/**
	 * Uses execute's defaults of gzip and 3 retries. closeQuietly(null) closes nothing and only
	 * logs the request end, and the body is read after that log, so read errors still escape as
	 * exceptions.
	 */
	@SneakyThrows
	public static String post(String uri, HttpEntity entity, int timeout) {
		Logger.debug("http utils", "post:" + uri + ". thread id: " + Thread.currentThread().getId());
		HttpEntityEnclosingRequestBase req = new HttpPost(uri);
		req.setEntity(entity);
		HttpResponse resp = HttpUtils.execute(uri, req, timeout);
		if (resp == null) {
			HttpUtils.closeQuietly(null);
			throw new Exception("response is null");
		}
		if (resp.getStatusLine().getStatusCode() == 200) {
			Logger.debug("http utils", "post success:" + uri + ". thread id: " + Thread.currentThread().getId());
			HttpUtils.closeQuietly(null);
			return EntityReader.toText(resp.getEntity());
		} else {
			HttpUtils.closeQuietly(null);
			throw new Exception(resp.getStatusLine().toString());
		}
	}

	/**
	 * Works like post, but sends src as the raw body with no content type set here.
	 */
	@SneakyThrows
	public static byte[] postBytes(String uri, byte[] src, int timeout) {
		Logger.debug("http utils", "post:" + uri + ". thread id: " + Thread.currentThread().getId());
		HttpEntityEnclosingRequestBase req = new HttpPost(uri);
		HttpEntity entity = new ByteArrayEntity(src);
		req.setEntity(entity);
		HttpResponse resp = HttpUtils.execute(uri, req, timeout);
		if (resp == null) {
			HttpUtils.closeQuietly(null);
			throw new Exception("response is null");
		}
		if (resp.getStatusLine().getStatusCode() == 200) {
			Logger.debug("http utils", "post success:" + uri + ". thread id: " + Thread.currentThread().getId());
			HttpUtils.closeQuietly(null);
			return EntityReader.toBytes(resp.getEntity());
		} else {
			HttpUtils.closeQuietly(null);
			throw new Exception(resp.getStatusLine().toString());
		}
	}

	/**
	 * These aliases forward to get, getBytes, execute, post and postBytes and keep the same
	 * failure behavior.
	 */
	public static String getString(String uri) {
		return get(uri);
	}

	public static String getString(String uri, boolean gzip, int timeout) {
		return get(uri, gzip, timeout);
	}

	public static byte[] getByteData(String uri) {
		return getBytes(uri);
	}

	public static HttpResponse getResponse(String uri, HttpUriRequest req, int timeout) {
		return execute(uri, req, timeout);
	}

	/**
	 * The body of a GET as a stream, or null on failure; the caller hands it to freeStream.
	 */
	@SneakyThrows
	public static InputStream getStream(String uri) {
		// gzip is off, so the stream is the body exactly as sent. Any failure or non-200 status
		// yields null.
		HttpResponse resp = execute(uri, new HttpGet(uri), 5000, false);
		return resp == null ? null : resp.getEntity().getContent();
	}

	public static void freeStream(InputStream input) {
		closeQuietly(input);
	}

	public static String postData(String uri, Map<String, String> params, int timeout) {
		return post(uri, params, timeout);
	}

	public static byte[] postByteData(String uri, byte[] src, int timeout) {
		return postBytes(uri, src, timeout);
	}

	/**
	 * Posts the bitmap as one multipart/form-data file field; format is the ordinal of
	 * Bitmap.CompressFormat (0 JPEG). True when the server answers 200.
	 */
	public static boolean uploadMap(String uri, String name, Bitmap bitmap, int format, int quality) {
		try {
			// The boundary is four dashes followed by the current millisecond count, so it differs
			// from call to call.
			String boundary = "----" + System.currentTimeMillis();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// An out-of-range format throws ArrayIndexOutOfBoundsException, which the catch below
			// turns into false.
			Bitmap.CompressFormat fmt = Bitmap.CompressFormat.values()[format];
			// JPEG maps to image/jpeg with a .jpg name, PNG to image/png with .png, and any other
			// format to image/webp with .webp.
			String type = fmt == Bitmap.CompressFormat.JPEG ? "jpeg" : fmt == Bitmap.CompressFormat.PNG ? "png" : "webp";
			String ext = fmt == Bitmap.CompressFormat.JPEG ? "jpg" : type;
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
					+ "\"; filename=\"" + name + "." + ext + "\"\r\nContent-Type: image/" + type + "\r\n\r\n").getBytes("UTF-8"));
			// The whole part, including the compressed image, is built in memory before it is
			// sent.
			bitmap.compress(fmt, quality, out);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
			entity.setContentType("multipart/form-data; boundary=" + boundary);
			HttpPost req = new HttpPost(uri);
			req.setEntity(entity);
			// Uses a 10000 ms read timeout; execute returns non-null only for a 200 response.
			return execute(uri, req, 10000) != null;
		} catch (Exception e) {
			Logger.error("http utils", e);
			return false;
		}
	}

	/**
	 * Logs the request end even for null input. An IOException from close is printed, not thrown.
	 */
	public static void closeQuietly(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		logRequestEnd();
	}

	private static void logRequestEnd() {
		Logger.debug("http utils",
				"request end:" + Thread.currentThread().getId());
	}

	/**
	 * A statusCode of 0 with a null response means the server answered with something other than
	 * 200. The values 201, 203, 204, 205 and 302 come from execute's failure branches. The fields
	 * are package-private, so same-package callers such as PageDownloader read them directly.
	 */
	public static class RequestResult {
		int statusCode = 0;
		HttpResponse response = null;
	}
}
