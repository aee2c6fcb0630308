/*
 * JavaScript bridge that turns two page calls into bus events. pageFinish posts PageFinishEvent
 * with the WebView given to setWebview, and header_gotoTab posts GotoTabEvent with the page's
 * string.
 */
package com.qihoo.haosou.jsInterface;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.event.GotoTabEvent;
import com.qihoo.haosou.event.PageFinishEvent;
import com.qihoo.haosou.msearchpublic.util.Logger;

public class JsChannelHeader extends JsInterface {
	private WebView webView;
	
	@Override
	public void setWebview(WebView webView) {
		this.webView = webView;
	}

	@Override
	public boolean canInject() {
		return true;
	}
	
	@JavascriptInterface
	public void pageFinish() {
		Logger.debug("FunctionTracer", "receive page finish js");
		QEventBus.getEventBus().post(new PageFinishEvent(webView));
	}
	
	@JavascriptInterface
	public void header_gotoTab(String header) {
		QEventBus.getEventBus().post(new GotoTabEvent(header));
	}
	
}
