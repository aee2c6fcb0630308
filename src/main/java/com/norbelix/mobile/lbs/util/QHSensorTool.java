package com.norbelix.mobile.lbs.util;

/**
 * Angle helpers for the compass.
 */
public class QHSensorTool {
	/**
	 * Brings an angle in radians into [0, 2*PI), e.g. -PI/2 gives 3*PI/2.
	 */
	public static float normalizeAngle(float angle) {
		float full = (float) (2 * Math.PI);
		angle %= full;
		if (angle < 0) {
			angle += full;
		}
		return angle;
	}
}
