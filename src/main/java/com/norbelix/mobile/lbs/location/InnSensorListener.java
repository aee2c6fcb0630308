package com.norbelix.mobile.lbs.location;

/**
 * Receives the compass heading in degrees from QHSensorManager.
 */
public interface InnSensorListener {
	void onCompassDirectionChanged(float direction);
}
