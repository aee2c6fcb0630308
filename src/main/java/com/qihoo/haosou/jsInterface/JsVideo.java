/*
 * JavaScript bridge that hands a page's play request to PluginLoader. It wraps the URL and title
 * in a VideoPlayCallback that reports the outcome through VideoReporter, and on failure it also
 * shows a toast and hides the page's play button. canInject makes the bridge available only when
 * FeatureSwitch.isVideoEnabled allows it.
 */
package com.qihoo.haosou.jsInterface;

import android.content.Context;
import android.widget.Toast;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.qihoo.haosou.msearchpublic.util.FeatureSwitch;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.video.LoadSource;
import com.qihoo.haosou.loader.PluginLoader;
import com.qihoo.haosou.video.VideoPlayCallback;
import com.qihoo.haosou.video.VideoReporter;

public class JsVideo extends JsInterface {

	public static final String JS_OBJ_NAME = "qihoo_video_js_obj";
	WebView mWebView = null;

	public JsVideo() {
	}

	@Override
	public void setContext(Context context) {
		super.setContext(context);
	}

	@Override
	public void setWebview(WebView webView) {
		super.setWebview(webView);
		mWebView = webView;
	}

	@JavascriptInterface
	public void playVideo(final String url, final String title) {
		VideoPlayCallback callback = new VideoPlayCallback(url, title) {
			@Override
			public void onPlayFailure(Throwable exception, boolean isFatal) {
				if (mWebView != null) {
					// post runs the toast and script on the WebView's thread, whichever thread
					// reports the failure.
					mWebView.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mWebView.getContext(), R.string.video_try_to_plugin_failed, Toast.LENGTH_SHORT).show();
							// The script hides the element with that id if it exists, so the page
							// stops offering its play button.
							mWebView.loadUrl("javascript:(function(){var e=document.getElementById('_qihoo_yingshi_play_btn');e&&(e.style.display='none')})();");
						}
					});
				}
				// Reported even when mWebView is null; the second argument is false here and true
				// in onPlaySuccessed.
				VideoReporter.report(url, false, false, null, LoadSource.LOAD_PAGE);
			}

			@Override
			public void onPlaySuccessed() {
				super.onPlaySuccessed();
				VideoReporter.report(url, true, false, null, LoadSource.LOAD_PAGE);
			}
		};
		callback.setWebView(mWebView);
		PluginLoader.getInstance().play(callback);
	}

	@Override
	public boolean canInject() {
		return FeatureSwitch.isVideoEnabled();
	}
}
