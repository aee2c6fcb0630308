/*
 * Creates a single WeChat API object from the application context and registers the app on it
 * once, at construction. getApi() then returns that object.
 */
package com.zalratec.share;

import com.zalratec.ReaderApplication;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WxApiManager {

	private IWXAPI api;

	private WxApiManager() {
		api = WXAPIFactory.createWXAPI(ReaderApplication.getAppContext(),
				"", true);
		api.registerApp("");
	}

	private static class Holder {
		public static WxApiManager instance = new WxApiManager();
	}

	public static WxApiManager getInstance() {
		return Holder.instance;
	}

	public IWXAPI getApi() {
		return api;
	}
}
