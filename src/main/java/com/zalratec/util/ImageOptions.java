/*
 * Holds shared static option sets for loading images. All three cache in memory and on disk and
 * decode to RGB_565, which uses 2 bytes per pixel and has no alpha channel.
 */
package com.zalratec.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.qihoo.haosou.subscribe.vertical.book.R;

public class ImageOptions {
	/**
	 * Shows loading_img while loading, and no_cover for an empty URI or a failed load.
	 */
	public static DisplayImageOptions coverOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.loading_img).showImageForEmptyUri(R.drawable.no_cover)
			.showImageOnFail(R.drawable.no_cover).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	public static DisplayImageOptions headOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_head).showImageForEmptyUri(R.drawable.default_head)
			.showImageOnFail(R.drawable.default_head).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Resource id 0 for all three states sets no placeholder drawable.
	 */
	public static DisplayImageOptions plainOptions = new DisplayImageOptions.Builder().showImageOnLoading(0).showImageForEmptyUri(0).showImageOnFail(0)
			.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
}
