/*
 * JavaScript bridge that lets a page open native detail screens. Each @JavascriptInterface method
 * takes a string from the page and starts WebViewActivity, WallpaperDetailsActivity or
 * AppInfoActivity with it. setContext must be called first, because every launch uses the stored
 * context. canInject always allows the bridge to be added.
 */
package com.qihoo.haosou.jsInterface;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.qihoo.haosou.activity.AppInfoActivity;
import com.qihoo.haosou.activity.WallpaperDetailsActivity;
import com.qihoo.haosou.activity.WebViewActivity;
import com.qihoo.haosou.bean.App;
import com.qihoo.haosou.msearchpublic.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsChannel extends JsInterface {
	private Context mContext;

	@Override
	public boolean canInject() {
		return true;
	}

	@Override
	public void setContext(Context context) {
		this.mContext = context;
	}

	@Override
	public void setWebview(WebView webView) {
		super.setWebview(webView);
	}

	@JavascriptInterface
	public void themeDetail(String themeJson) {
		try {
			// getString throws if title or url is missing or the text is not valid JSON; the
			// exception is logged and no activity is started.
			JSONObject obj = new JSONObject(themeJson);
			String title = obj.getString("title");
			String url = obj.getString("url");
			// 进入
			Intent intent = new Intent(this.mContext, WebViewActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("url", url);
			this.mContext.startActivity(intent);
		} catch (JSONException e) {
			Logger.printException(e);
		}
	}

	@JavascriptInterface
	public void wallpaperDetail(String wallpaperJson) {
		// Null or empty input is ignored; any other string is passed on unparsed as the json
		// extra.
		if (TextUtils.isEmpty(wallpaperJson)) {
			return;
		}
		Intent intent = new Intent(this.mContext,
				WallpaperDetailsActivity.class);
		intent.putExtra("json", wallpaperJson);
		this.mContext.startActivity(intent);
	}

	@JavascriptInterface
	public void appDetail(String appJson) {
		try {
			// Only invalid JSON throws here. Each opt call falls back for a missing key: strings
			// become empty, numbers become 0, and a missing rating becomes NaN. The filled App
			// bean travels under app_bean.
			JSONObject json = new JSONObject(appJson);
			App app = new App();
			app.apkid = json.optString("apkid");
			app.down_url = json.optString("down_url");
			app.download_times = json.optString("download_times");
			app.id = json.optLong("id");
			app.name = json.optString("name");
			app.rating = json.optDouble("rating");
			app.size = json.optLong("size");
			app.version_code = json.optString("version_code");
			app.version_name = json.optString("version_name");
			app.signature_md5 = json.optString("signature_md5");
			app.baike_name = json.optString("baike_name");
			app.os_version = json.optInt("os_version");
			app.single_word = json.optString("single_word");
			app.logo_url = json.optString("logo_url");
			app.category = json.optString("category");
			app.is_ad = json.optInt("is_ad");
			app.is_authority = json.optInt("is_authority");
			app.type = json.optString("type");
			app.soft_corp_name = json.optString("soft_corp_name");
			app.source = json.optString("source");
			Intent intent = new Intent(this.mContext, AppInfoActivity.class);
			intent.putExtra("app_bean", app);
			this.mContext.startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
