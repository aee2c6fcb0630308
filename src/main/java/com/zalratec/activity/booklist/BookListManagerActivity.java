/*
 * Shows a book-list management web page loaded from a configured URL, with a back button, a
 * publish button that opens the creator screen, and an error view whose retry button reloads the
 * page. Web view callbacks drive the screen state: a page start shows the loading dialog, a finish
 * on a real URL hides the error view and sets pageLoaded, and an error shows the error view and
 * blanks the page. onResume loads the page until pageLoaded is set, then only calls the page's
 * refreshPage script. onDestroy destroys and nulls the web view, and both loading helpers check
 * for that.
 */
package com.zalratec.activity.booklist;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.Global;
import com.zalratec.activity.BaseActivity;
import com.zalratec.activity.BookListCreatorActivity;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.web.NovelWebView;
import com.zalratec.widget.ErrorView;
import com.utils.config.UrlConfigManager;

public class BookListManagerActivity extends BaseActivity {//书单管理

	// UI
	@AutoFind(viewId = R.id.actionbar_imagebutton_left)
	View backButton;
	@AutoFind(viewId = R.id.img_publish)
	View publishButton;
	@AutoFind(viewId = R.id.web_view)
	NovelWebView webView;
	ErrorView errorView;

	// Data
	private boolean pageLoaded = false;// 页面(书单管理页面)是否加载完成

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booklist_manager);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			}
		});
		publishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivityClass(BookListCreatorActivity.class);
				reportEvent("booklist001");
			}
		});

		errorView = new ErrorView(this);
		errorView.setText("加载失败");
		errorView.setRefreshButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initLoadingView();
			}
		});

		webView.setListener(new NovelWebView.WebErrorListener() {
			@Override
			public void onProgressChanged(int progress) {

			}

			@Override
			public void onPageStarted(String url, Bitmap favicon) {
				showLoading2();
			}

			// This also fires for the about:blank load started in onReceivedError, so that case
			// only hides the dialog and leaves the error view showing.
			@Override
			public void onPageFinished() {
				String url = webView.getUrl();
				if (!TextUtils.isEmpty(url) && !url.equals("about:blank")) {
					errorView.hide();
					hideLoading();
					webView.setVisibility(View.VISIBLE);
					pageLoaded = true;
				} else {
					hideLoading2();
				}
			}

			@Override
			public void onReceivedError(int errorCode, String description, String failingUrl) {
				String url = webView.getUrl();
				errorView.show();
				hideLoading2();
				webView.setVisibility(View.GONE);
				// Clear the failed page so the error view is not covered by stale content
				if (!TextUtils.isEmpty(url) && !url.equals("about:blank")) {
					webView.loadUrl("about:blank");
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// pageLoaded becomes true only after a successful finish, so each resume retries the full
		// load until one succeeds.
		if (!pageLoaded) {
			initLoadingView();
		} else {
			runScript("javascript:refreshPage()");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	private void initLoadingView() {
		// Skips loading once the web view is released or the activity is flagged destroyed, for
		// example when retry is tapped after teardown.
		if (webView != null && !destroyed) {
			String url = UrlConfigManager.getInstance().getUrl("BOOKLIST_PERSONAL_URL");
			webView.loadUrl(url);
		}
	}

	private void runScript(String url) {
		if (webView != null) {
			// evaluateJavascript is only available from API 19
			if (Global.getApiLevel() >= 19) {
				// If evaluateJavascript throws, the same javascript: URL is run through loadUrl
				// instead.
				try {
					webView.evaluateJavascript(url, null);
				} catch (Exception e) {
					webView.loadUrl(url);
				}
			} else {
				webView.loadUrl(url);
			}
		}
	}

	private void showLoading2() {
		// The dialog is created on the first page start and reused afterwards; hideLoading2 copes
		// with it never having been created.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.setShowDelay(1000);
		}
		loadingDialog.show();
	}

	private void hideLoading2() {
		if (loadingDialog != null) {
			loadingDialog.hide();
		}
	}

}
