/*
 * Holds a client's request settings and carries them across processes. Defaults are Hight_Accuracy
 * mode, a span of MIN_SCAN_SPAN_NETWORK, GPS off, no address, and offline location on.
 * writeToParcel sends the mode as its ordinal, then the span, sample period and minimum distance,
 * then all eight flags in one boolean array. CREATOR reads them back in that order.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a client asks of the location service: accuracy mode, span in ms between fixes (0 or less
 * gives one fix per request), GPS, address, compass and offline use.
 */
public class QHLocationClientOption implements Parcelable {
	/**
	 * Serves as the default scanSpan, 3000 ms.
	 */
	public static final int MIN_SCAN_SPAN_NETWORK = 3000;
	public static final int MIN_SCAN_SPAN_SENSOR = 1000;

	/**
	 * Accuracy modes: network only with GPS at idle pace, GPS and network at the span, GPS
	 * watched for its status, or both adapting to movement.
	 */
	public enum LocationMode {
		Battery_Saving, Hight_Accuracy, Device_Sensors, Fused
	}

	private LocationMode locationMode = LocationMode.Hight_Accuracy;
	private int scanSpan = MIN_SCAN_SPAN_NETWORK;
	private boolean openGps = false;
	private boolean isNeedAddress = false;
	private boolean needDeviceDirect = false;
	private int directSamplePeriod = 1;
	private float minDistance = 0;
	private boolean enableOfflineLocation = true;
	private boolean manualRequest = false;
	/**
	 * These three public flags are set directly by callers, with no setters, and are parcelled
	 * along with the private ones.
	 */
	public boolean networkEnabled = true;
	public boolean mKillProcess = false;
	public boolean mWorkOnScreenOff = true;

	public QHLocationClientOption() {
	}

	public QHLocationClientOption(LocationMode mode) {
		locationMode = mode;
	}

	public LocationMode getLocationMode() {
		return locationMode;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/**
	 * Example: a span of 3000 gives true and keeps updates running, while 0 or -1 gives false. In
	 * that case ErrorHandler drops its net listener after the first fix or error.
	 */
	public boolean isIntervalMode() {
		return scanSpan > 0;
	}

	public boolean isOpenGps() {
		return openGps;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public boolean getIsNeedAddress() {
		return isNeedAddress;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public boolean isNeedDeviceDirect() {
		return needDeviceDirect;
	}

	/**
	 * Seconds between compass samples.
	 */
	public int getDirectSamplePeriod() {
		return directSamplePeriod;
	}

	public float getMinDistance() {
		return minDistance;
	}

	public boolean isEnableOfflineLocation() {
		return enableOfflineLocation;
	}

	public boolean isManualRequest() {
		return manualRequest;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The ordinal binds the parcel to the enum's constant order. Reordering or inserting modes
		// changes what a parcelled value decodes to.
		dest.writeInt(locationMode.ordinal());
		dest.writeInt(scanSpan);
		dest.writeInt(directSamplePeriod);
		dest.writeFloat(minDistance);
		// readBooleanArray expects the same length, eight. Adding a flag means growing this array,
		// the reader's array and the index mapping together.
		dest.writeBooleanArray(new boolean[] { openGps, isNeedAddress, needDeviceDirect,
				enableOfflineLocation, manualRequest, networkEnabled, mKillProcess, mWorkOnScreenOff });
	}

	public static final Parcelable.Creator<QHLocationClientOption> CREATOR = new Parcelable.Creator<QHLocationClientOption>() {
		@Override
		public QHLocationClientOption createFromParcel(Parcel in) {
			// The ordinal is used as an index into values(). An out-of-range int throws here.
			QHLocationClientOption o = new QHLocationClientOption(LocationMode.values()[in.readInt()]);
			o.scanSpan = in.readInt();
			o.directSamplePeriod = in.readInt();
			o.minDistance = in.readFloat();
			// Indices 0 to 7 match the write order above one for one.
			boolean[] b = new boolean[8];
			in.readBooleanArray(b);
			o.openGps = b[0];
			o.isNeedAddress = b[1];
			o.needDeviceDirect = b[2];
			o.enableOfflineLocation = b[3];
			o.manualRequest = b[4];
			o.networkEnabled = b[5];
			o.mKillProcess = b[6];
			o.mWorkOnScreenOff = b[7];
			return o;
		}

		@Override
		public QHLocationClientOption[] newArray(int size) {
			return new QHLocationClientOption[size];
		}
	};
}
