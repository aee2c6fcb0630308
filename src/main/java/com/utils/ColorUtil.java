/*
 * Averages the colour of at most the top-left 7×7 pixels of a bitmap and returns it as an opaque
 * colour, dropping alpha.
 */
package com.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ColorUtil {
	public static int getAverageColor(Bitmap bitmap) {
		int width = Math.min(bitmap.getWidth(), 7);
		int height = Math.min(bitmap.getHeight(), 7);
		long sumRed = 0, sumBlue = 0, sumGreen = 0;
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				int color = bitmap.getPixel(i, j);
				// Channels are summed still in place and shifted down only after averaging, e.g.
				// an average of 0x800000 becomes 0x80 red; a zero-width or zero-height bitmap
				// makes the divisor zero and throws ArithmeticException.
				sumRed += 0xff0000 & color;
				sumGreen += 0xff00 & color;
				sumBlue += 0xff & color;
			}
		}
		sumRed /= (width * height);
		sumGreen /= (width * height);
		sumBlue /= (width * height);
		sumRed >>= 16;
		sumGreen >>= 8;
		return Color.rgb((int) (0xff & sumRed), (int) (0xff & sumGreen), (int) (0xff & sumBlue));
	}
}
