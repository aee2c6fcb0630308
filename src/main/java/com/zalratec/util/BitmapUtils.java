/*
 * Turns bitmaps into compressed bytes. toPngBytes gives lossless PNG output. decodeScaled first
 * reads an image file's bounds, then picks a subsampling factor so the longer side fits the target
 * size. It decodes the file at that factor and hands the bitmap to compressJpeg, which lowers JPEG
 * quality until the output is about 100 KB.
 */
package com.zalratec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	/**
	 * 将bitmap转换为PNG格式的byte[]
	 * 
	 * @param bitmap
	 *            图片
	 * @return
	 */
	public static byte[] toPngBytes(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		return outputStream.toByteArray();
	}

	public static ByteArrayInputStream decodeScaled(String srcPath, float height,
			float width) {
		// decode the bounds of the image
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, so the flag
		// must be switched off again before the real decode.
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;

		// calculate required sampling ratio
		int sampling = 1;
		// Only the longer side is compared with its limit. For example, a 3000x2000 image with
		// width 720 gives sampling 4, because 3000/720 = 4.16 is truncated.
		if (w >= h && w > width) {
			sampling = (int) (newOpts.outWidth / width);
		} else if (w < h && h > height) {
			sampling = (int) (newOpts.outHeight / height);
		}
		// Guards against a zero or negative ratio, for example from a negative target size.
		if (sampling <= 0) {
			sampling = 1;
		}
		newOpts.inSampleSize = sampling;

		// re-decode image using required ratio.
		Bitmap scaledBitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return compressJpeg(scaledBitmap);
	}

	private static ByteArrayInputStream compressJpeg(Bitmap bitmap) {
		
		if (bitmap == null) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		int options = 100;

		// 判断图片的大小是否大于100KB,如果大于,则进行压缩质量
		while (baos.toByteArray().length / 1024 > 100 && options > 0) {
			baos.reset();
			// 每次都减少10
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}
}
