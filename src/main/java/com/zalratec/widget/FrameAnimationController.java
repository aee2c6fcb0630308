package com.zalratec.widget;

import android.os.Handler;
import android.os.Looper;

/** Runs animation frames on the main thread, one frame (about 16 ms) apart. */
public class FrameAnimationController {
	private static final long FRAME_DELAY = 16;
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void requestAnimationFrame(Runnable frame) {
		handler.postDelayed(frame, FRAME_DELAY);
	}
}
