/*
 * Lazily creates a single Tencent SDK instance bound to the application context and hands it out
 * through getInstance() and getTencent().
 */
package com.zalratec.share;

import com.zalratec.ReaderApplication;
import com.tencent.tauth.Tencent;

public class TencentManager {

	private Tencent tencent;

	private TencentManager() {
		tencent = Tencent.createInstance("",
				ReaderApplication.getAppContext());
	}

	private static class Holder {
		public static TencentManager instance = new TencentManager();
	}

	public static TencentManager getInstance() {
		return Holder.instance;
	}

	public Tencent getTencent() {
		return tencent;
	}
}
