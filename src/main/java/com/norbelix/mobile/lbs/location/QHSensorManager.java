/*
 * Tracks the device's compass heading and reports it to one InnSensorListener. start registers
 * either the orientation sensor, if the device lists one, or the accelerometer and magnetometer
 * together, and stop unregisters whichever were registered. With the sensor pair, each reading
 * refreshes its cached vector and the azimuth is recomputed from both through a rotation matrix.
 * Every heading passes through a low-pass filter, and the listener is called only when the
 * filtered heading moves at least 3 degrees from the last stored one.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.norbelix.mobile.lbs.util.QHSensorTool;
import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.List;

class QHSensorManager implements SensorEventListener {
	private static final String TAG = QHSensorManager.class.getSimpleName();
	private SensorManager m_sensorManager;
	private Sensor accSenser;
	private Sensor magSenser;
	private Sensor directionSensor;

	private InnSensorListener m_SensorListener = null;

	/**
	 * Latest accelerometer and magnetometer readings; each event overwrites one of them and the
	 * azimuth is rebuilt from both, the other still holding its previous (initially zero) values.
	 */
	private float[] gravity = new float[3];
	private float[] geomag = new float[3];
	private float[] inR = new float[16];
	/**
	 * Passed as null so getRotationMatrix skips computing the inclination matrix.
	 */
	private float[] I = null;
	private float[] orientVals = new float[3];

	/**
	 * Fraction of the shortest angular difference applied per update: 0.3 moves the heading 30% of
	 * the way toward a new reading.
	 */
	private float smoothFactorCompass = 0.3f;
	/**
	 * Filtered heading in degrees, kept in [0, 360) by lowPassFilter; starts at 0.
	 */
	protected float lastAzimuth = 0f;

	/**
	 * The sample period of sensor measurement in microsecond
	 */
	public int samplePeriod = 1000000; // 1000000 us == 1 s

	public QHSensorManager(Context context) {
		m_sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Guards against registering the sensors twice; it is set only after registration completes
	 * without an exception.
	 */
	private boolean isStart = false;

	/**
	 * 启动传感器
	 * 
	 * @param m_SensorListener
	 */
	public void start(InnSensorListener m_SensorListener) {

		// The listener is replaced even when the sensors are already running, so a second start
		// only redirects callbacks.
		this.m_SensorListener = m_SensorListener;

		if (!isStart) {
			try {
				// 输出所有获取到的传感器
				if (QHUtil.sDebug) {
					List<Sensor> allSensors = m_sensorManager
							.getSensorList(Sensor.TYPE_ALL);
					String tempString = "";
					for (Sensor s : allSensors) {
						tempString = "\n  设备名称：" + s.getName() + "\n  设备版本："
								+ s.getVersion() + "\n  供应商："
								+ s.getVendor() + "\n";
						switch (s.getType()) {
						case Sensor.TYPE_ACCELEROMETER:
							Log.d(TAG, s.getType() + " 加速度传感器accelerometer"
									+ tempString);
							break;
						case Sensor.TYPE_GYROSCOPE:
							Log.d(TAG, s.getType() + " 陀螺仪传感器gyroscope"
									+ tempString);
							break;
						case Sensor.TYPE_LIGHT:
							Log.d(TAG, s.getType() + " 环境光线传感器light"
									+ tempString);
							break;
						case Sensor.TYPE_MAGNETIC_FIELD:
							Log.d(TAG, s.getType() + " 电磁场传感器magnetic field"
									+ tempString);
							break;
						case Sensor.TYPE_ORIENTATION:
							Log.d(TAG, s.getType() + " 方向传感器orientation"
									+ tempString);
							break;
						case Sensor.TYPE_PRESSURE:
							Log.d(TAG, s.getType() + " 压力传感器pressure"
									+ tempString);
							break;
						case Sensor.TYPE_TEMPERATURE:
							Log.d(TAG, s.getType() + " 温度传感器temperature"
									+ tempString);
							break;
						case Sensor.TYPE_PROXIMITY:
							Log.d(TAG, s.getType() + " 距离传感器proximity"
									+ tempString);
							break;
						case Sensor.TYPE_GRAVITY:
							Log.d(TAG, s.getType() + " 重力传感器gravity"
									+ tempString);
							break;
						case Sensor.TYPE_LINEAR_ACCELERATION:
							Log.d(TAG, s.getType()
									+ " 线性加速度传感器linear_accelerometer" + tempString);
							break;
						case Sensor.TYPE_ROTATION_VECTOR:
							Log.d(TAG, s.getType() + " 旋转矢量传感器rotation_vector"
									+ tempString);
							break;
						case Sensor.TYPE_RELATIVE_HUMIDITY:
							Log.d(TAG, s.getType() + " 湿度传感器relative_humidity"
									+ tempString);
							break;
						case Sensor.TYPE_AMBIENT_TEMPERATURE:
							Log.d(TAG, s.getType() + " 温度传感器temperature"
									+ tempString);
							break;
						default:
							Log.d(TAG, s.getType() + " 未知传感器" + tempString);
							break;
						}
					}
				}

				// The orientation sensor is preferred because it delivers the azimuth directly in
				// values[0].
				List<Sensor> orientSensor = m_sensorManager
						.getSensorList(Sensor.TYPE_ORIENTATION);
				if (orientSensor != null && orientSensor.size() > 0) {
					directionSensor = m_sensorManager
							.getDefaultSensor(Sensor.TYPE_ORIENTATION);
					m_sensorManager.registerListener(this, directionSensor,
							samplePeriod);
				} else {
					accSenser = m_sensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					magSenser = m_sensorManager
							.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

					m_sensorManager.registerListener(this, accSenser,
							samplePeriod);
					m_sensorManager.registerListener(this, magSenser,
							samplePeriod);
				}

				isStart = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * 停止传感器
	 */
	public void stop() {

		// stop acts only while a listener is set; it clears the listener first, so
		// fireAngleChangedEvent drops any event that still arrives.
		if (m_SensorListener != null) {
			try {

				m_SensorListener = null;

				if (accSenser != null) {
					m_sensorManager.unregisterListener(this, accSenser);
				}

				if (magSenser != null) {
					m_sensorManager.unregisterListener(this, magSenser);
				}

				if (directionSensor != null) {
					m_sensorManager.unregisterListener(this, directionSensor);
				}

				isStart = false;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Example: lastAzimuth 10 and reading 20 filter to 13, a change of 3, so 13 is stored and the
	 * listener gets the raw 20; a reading of 15 filters to 11.5, a change of 1.5, and is dropped
	 * with lastAzimuth left at 10.
	 */
	private void fireAngleChangedEvent(float azimuth) {
		if (m_SensorListener != null) {
			float newAzimuth = lowPassFilter(lastAzimuth, azimuth);
			float minimumAngleChange = 3f;
			float dazimuth = newAzimuth - lastAzimuth;
			// Folds the difference into [-180, 180] so a move across north, 359 to 1, counts as 2
			// degrees rather than 358.
			if (dazimuth > 180.0f) {
				dazimuth -= 360.0f;
			} else if (dazimuth < -180.0f) {
				dazimuth += 360.0f;
			}
			float diff = Math.abs(dazimuth);

			if (diff < minimumAngleChange) {
				return;
			}
			lastAzimuth = newAzimuth;

			m_SensorListener.onCompassDirectionChanged(azimuth);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {

		// Unreliable readings are discarded before they can update either cached vector.
		if (sensorEvent.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
			return;
		}

		int sensorType = sensorEvent.sensor.getType();
		float[] values = sensorEvent.values;

		switch (sensorType) {
		case Sensor.TYPE_ACCELEROMETER: {
			gravity[0] = values[0];
			gravity[1] = values[1];
			gravity[2] = values[2];
		}
			break;
		case Sensor.TYPE_MAGNETIC_FIELD: {
			geomag[0] = values[0];
			geomag[1] = values[1];
			geomag[2] = values[2];
		}
			break;
		case Sensor.TYPE_ORIENTATION: {
			fireAngleChangedEvent(values[0]);
			return;
		}
		default:
			return;
		}

		// Reached only after an accelerometer or magnetometer event; getRotationMatrix reports
		// false when the vectors cannot yield a rotation, and then nothing is fired.
		if (gravity != null && geomag != null) {
			boolean success = SensorManager.getRotationMatrix(inR, I, gravity,
					geomag);
			if (success) {
				SensorManager.getOrientation(inR, orientVals);
				// orientVals[0] is the azimuth in radians; it goes through
				// QHSensorTool.normalizeAngle before conversion to degrees.
				float angle = QHSensorTool.normalizeAngle(orientVals[0]);
				float azimuth = (float) Math.toDegrees(angle);

				fireAngleChangedEvent(azimuth);
			}
		}

	}

	/**
	 * Example: last 350, reading 10 gives a difference of -340, folded to 20, so the result is 350
	 * + 6 = 356.
	 */
	protected float lowPassFilter(float lastAzimuth, float azimuth) {
		float dazimuth = azimuth - lastAzimuth;
		if (dazimuth > 180.0f) {
			dazimuth -= 360.0f;
		} else if (dazimuth < -180.0f) {
			dazimuth += 360.0f;
		}

		float filterAzimuth = lastAzimuth + smoothFactorCompass * dazimuth;

		// Example: last 5, reading 340 gives a difference of -25 and 5 - 7.5 = -2.5; the remainder
		// stays -2.5 and the next step lifts it to 357.5.
		filterAzimuth %= 360.0f;

		if (filterAzimuth < 0) {
			filterAzimuth += 360.0f;
		}

		return filterAzimuth;
	}
}
