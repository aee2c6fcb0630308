/*
 * Extends Location with the fields the location server adds. set copies them whenever the source
 * is a QHLocation. writeToParcel appends them after the base Location in a fixed order, and
 * CREATOR reads them back in that same order.
 */
package com.norbelix.mobile.lbs.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fix with what the location server adds to it: result type (1 GPS, 2-5 network, 6 offline),
 * status (1 repeats an old GPS fix), and the address.
 */
public class QHLocation extends Location {
	private int type;
	private int status;
	private String address;
	private String province;
	private String city;
	private String district;

	public QHLocation(String provider) {
		super(provider);
	}

	/**
	 * Takes every field of l through set, including the server fields when l is itself a
	 * QHLocation.
	 */
	public QHLocation(Location l) {
		super(l.getProvider());
		set(l);
	}

	/**
	 * Copies the server's fields too when l is a QHLocation.
	 */
	@Override
	public void set(Location l) {
		super.set(l);
		// For a plain Location, the extra fields keep their previous values. On a fresh object
		// that means type 0, status 0 and null strings.
		if (l instanceof QHLocation) {
			QHLocation q = (QHLocation) l;
			type = q.type;
			status = q.status;
			address = q.address;
			province = q.province;
			city = q.city;
			district = q.district;
		}
	}

	/**
	 * Distance in meters between two points given in degrees.
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		float[] results = new float[1];
		// With a one-element array, distanceBetween stores only the distance, in meters, in
		// results[0].
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return results[0];
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base part must come first, because CREATOR parses it with Location.CREATOR before
		// reading the six extras.
		super.writeToParcel(dest, flags);
		dest.writeInt(type);
		dest.writeInt(status);
		dest.writeString(address);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeString(district);
	}

	public static final Parcelable.Creator<QHLocation> CREATOR = new Parcelable.Creator<QHLocation>() {
		@Override
		public QHLocation createFromParcel(Parcel in) {
			// Parses the base Location, then copies it in. The extras are read in exactly the
			// order writeToParcel wrote them: two ints, then four strings.
			QHLocation loc = new QHLocation(Location.CREATOR.createFromParcel(in));
			loc.type = in.readInt();
			loc.status = in.readInt();
			loc.address = in.readString();
			loc.province = in.readString();
			loc.city = in.readString();
			loc.district = in.readString();
			return loc;
		}

		@Override
		public QHLocation[] newArray(int size) {
			return new QHLocation[size];
		}
	};
}
