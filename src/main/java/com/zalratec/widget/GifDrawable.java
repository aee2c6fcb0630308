/*
 * Builds a looping frame animation, either from a Drawable array or from drawable resources named
 * with a numeric suffix.
 */
package com.zalratec.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import com.zalratec.ReaderApplication;

public class GifDrawable extends AnimationDrawable {

	public GifDrawable(Drawable[] frames, int frameDuration) {
		for (Drawable frame : frames) {
			// Null frames are skipped, so the frame count can be smaller than the array.
			if (frame != null) {
				addFrame(frame, frameDuration);
			}
		}
		setOneShot(false);
	}

	public GifDrawable(Context context, String drawableName, int frameNumber, int frameDuration) {
		// Suffixes run from 1 to frameNumber inclusive; for example, name "load" with 3 loads
		// load1, load2 and load3.
		for (int i = 1; i < frameNumber + 1; i++) {
    		int resourceId = context.getResources().getIdentifier(drawableName + i, "drawable", ReaderApplication.getPackageInfo().packageName);
    		Drawable frame = context.getResources().getDrawable(resourceId);
    		if (frame != null)
    			addFrame(frame, frameDuration);
    	}
		setOneShot(false);
	}
}
