/*
 * JavaScript bridge that copies page text to the system clipboard with a fixed tag appended. On
 * the first copy in the process it shows XiaomiTipDialog, but only on devices that pass the
 * manufacturer or brand check or report a non-empty value for the checked system property.
 */
package com.qihoo.haosou.jsInterface;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.qihoo.haosou.msearchpublic.util.HashUtil;
import com.qihoo.haosou.msearchpublic.util.Logger;
import com.qihoo.haosou.view.dialog.XiaomiTipDialog;

public class JsSetClipboard extends JsInterface {
	private Context mContext;
	/**
	 * Static, so the device check and tip happen at most once per process, across all instances.
	 */
	private static boolean firstFlag = true;

	@Override
	public void setContext(Context context) {
		super.setContext(context);
		mContext = context;
	}

	@Override
	public boolean canInject() {
		return true;
	}

	@JavascriptInterface
	public void setClipboard(String content) {
		if (TextUtils.isEmpty(content)) {
			Logger.error("setClipboard", "content is null or empty");
			return;
		}
		// The tag is added to every non-empty copy, so the clipboard never holds the page text
		// alone.
		String strTag = "$Uy@yT%4";
		String appendedContent = content + strTag;
		ClipboardManager cm = (ClipboardManager) mContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(appendedContent);
		if (firstFlag) {
			if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
					|| "Xiaomi".equals(Build.BRAND)) {
				new XiaomiTipDialog(mContext).showTip();
			} else {
				String miuiVersion = HashUtil.getSystemProperty("ro.miui.ui.version.name");
				if (!TextUtils.isEmpty(miuiVersion)) {
					new XiaomiTipDialog(mContext).showTip();
				}
			}
			// Cleared whether or not the dialog was shown, so later copies skip the check.
			firstFlag = false;
		}
	}
}
