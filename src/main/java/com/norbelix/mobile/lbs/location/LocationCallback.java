/*
 * Carries six callbacks from LocationService to a client. Proxy sends each one as a
 * fire-and-forget one-way transaction, so the service is not held up by a slow client and never
 * sees the client's exceptions. Stub, on the client side, maps codes 1 to 6 back onto the abstract
 * methods. The argument order in each Proxy method mirrors the matching case in onTransact.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback from LocationService to a client of LocationAidl (written out as aidl would make it).
 */
public interface LocationCallback extends IInterface {
	void onLocation(QHLocation loc) throws RemoteException;

	void onSpeed(float speed) throws RemoteException;

	void onStatusFlag(String provider, boolean enabledOrAvailable) throws RemoteException;

	void onStatusInt(String status, int desc) throws RemoteException;

	void onCode(int code) throws RemoteException;

	void onError(int code) throws RemoteException;

	abstract class Stub extends Binder implements LocationCallback {
		private static final String DESCRIPTOR = "com.norbelix.mobile.lbs.location.LocationCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A same-process Stub is returned directly, so no parcelling happens. A binder from
		 * another process gets a Proxy, and null gives null.
		 */
		public static LocationCallback asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof LocationCallback)
				return (LocationCallback) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case 1:
				// The presence int decides between parsing a fix and passing null.
				onLocation(data.readInt() != 0 ? QHLocation.CREATOR.createFromParcel(data) : null);
				// No reply is written, because the sender used FLAG_ONEWAY and supplied no reply
				// parcel.
				return true;
			case 2:
				onSpeed(data.readFloat());
				return true;
			case 3:
				onStatusFlag(data.readString(), data.readInt() != 0);
				return true;
			case 4:
				onStatusInt(data.readString(), data.readInt());
				return true;
			case 5:
				onCode(data.readInt());
				return true;
			case 6:
				onError(data.readInt());
				return true;
			}
			// Codes other than 1 to 6 fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/** One-way calls into the client's process. */
		private static class Proxy implements LocationCallback {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * All six callbacks go through this path. One-way transact returns without waiting for
			 * the client, and data is recycled even if transact throws.
			 */
			private void send(int code, Parcel data) throws RemoteException {
				try {
					// A dead client surfaces here as a RemoteException thrown to the service's
					// caller.
					mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			private Parcel obtain() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			@Override
			public void onLocation(QHLocation loc) throws RemoteException {
				Parcel data = obtain();
				if (loc != null) {
					data.writeInt(1);
					// The flag 1 precedes the fix body so the Stub knows to parse it; 0 marks a
					// null fix.
					loc.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
				send(1, data);
			}

			@Override
			public void onSpeed(float speed) throws RemoteException {
				Parcel data = obtain();
				data.writeFloat(speed);
				send(2, data);
			}

			@Override
			public void onStatusFlag(String provider, boolean enabledOrAvailable) throws RemoteException {
				Parcel data = obtain();
				data.writeString(provider);
				// The boolean is sent as 1 or 0.
				data.writeInt(enabledOrAvailable ? 1 : 0);
				send(3, data);
			}

			@Override
			public void onStatusInt(String status, int desc) throws RemoteException {
				Parcel data = obtain();
				data.writeString(status);
				data.writeInt(desc);
				send(4, data);
			}

			@Override
			public void onCode(int code) throws RemoteException {
				Parcel data = obtain();
				data.writeInt(code);
				send(5, data);
			}

			@Override
			public void onError(int code) throws RemoteException {
				Parcel data = obtain();
				data.writeInt(code);
				send(6, data);
			}
		}
	}
}
