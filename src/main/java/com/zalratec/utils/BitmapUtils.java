/*
 * Static helpers that write a Bitmap to a file path in a chosen format and decode bitmaps from
 * files or input streams through BitmapFactory.
 */
package com.zalratec.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalratec.util.HttpUtils;
import com.utils.io.CloseUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapUtils {
	
	/**
	 * Opening the file can throw FileNotFoundException before the try block; once the stream is
	 * open, it is closed in finally even if compress fails.
	 */
	public static void toFile(Bitmap bitmap, String filePath, Bitmap.CompressFormat format, int quality) throws FileNotFoundException {
        FileOutputStream f = new FileOutputStream(filePath);
        try {
            bitmap.compress(format, quality, f);
        } finally {
            CloseUtil.close(f);
        }
    }

	public static void toFile(Bitmap bitmap, String filePath, Bitmap.CompressFormat format) throws FileNotFoundException {
        // Fills in quality 0x5A; PNG, which the two-argument overload picks, is lossless and
        // ignores quality.
        toFile(bitmap, filePath, format, 0x5A);
    }

	public static void toFile(Bitmap bitmap, String filePath) throws FileNotFoundException {
        toFile(bitmap, filePath, Bitmap.CompressFormat.PNG);
    }
	
	public static Bitmap fromFile(String filePath) {
		return BitmapFactory.decodeFile(filePath);
	}
	
	/**
	 * A null stream gives null. Otherwise the stream is released through HttpUtils.freeStream
	 * after decoding, so the caller must not reuse it.
	 */
	public static Bitmap fromStream(InputStream inputStream) {
		Bitmap bitmap = null;
        if(inputStream != null) {
        	bitmap = BitmapFactory.decodeStream(inputStream);
        	HttpUtils.freeStream(inputStream);
        }
		return bitmap; 
	}

}
