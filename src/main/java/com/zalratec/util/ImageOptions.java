package com.zalratec.util;

import android.graphics.Bitmap;

import com.a.a.b.c_2;
import com.qihoo.haosou.subscribe.vertical.book.R;

/**
 * All three share one builder chain and differ only in the drawable ids, which are 0 for
 * plainOptions. RGB_565 stores 2 bytes per pixel with no alpha.
 */
public class ImageOptions {
	public static c_2 coverOptions = new c_2.a_2()
			.a(R.drawable.loading_img).b(R.drawable.no_cover)
			.c(R.drawable.no_cover).a(true).b(true).a(Bitmap.Config.RGB_565).a();

	public static c_2 headOptions = new c_2.a_2()
			.a(R.drawable.default_head).b(R.drawable.default_head)
			.c(R.drawable.default_head).a(true).b(true).a(Bitmap.Config.RGB_565).a();

	public static c_2 plainOptions = new com.a.a.b.c_2.a_2().a(0).b(0).c(0)
			.a(true).b(true).a(Bitmap.Config.RGB_565).a();
}
