/*
 * Carries six client callbacks from the service to the client's process. On the service side,
 * Proxy sends each callback as a one-way transaction, so the sender neither waits for the client
 * nor gets a reply or a remote exception back. On the client side, Stub decodes codes 1 to 6 into
 * the abstract methods. Arguments are written and read in the same order on both sides.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback from InnLocationService to a QHLocationClient (written out as aidl would make it).
 */
public interface InnLocationListener extends IInterface {
	void onReceiveLocation(QHLocation loc) throws RemoteException;

	void onReceiveCompass(float direction) throws RemoteException;

	void onProviderServiceChanged(String provider, boolean enable) throws RemoteException;

	void onProviderStatusChanged(String provider, int status) throws RemoteException;

	void onGpsSatelliteStatusChanged(int statellite) throws RemoteException;

	void onLocationError(int errorCode) throws RemoteException;

	abstract class Stub extends Binder implements InnLocationListener {
		private static final String DESCRIPTOR = "com.norbelix.mobile.lbs.location.InnLocationListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A Stub in the caller's own process is returned as is, so callbacks run directly. A
		 * binder from another process is wrapped in a Proxy, and a null binder gives null.
		 */
		public static InnLocationListener asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof InnLocationListener)
				return (InnLocationListener) iin;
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
				// A presence int comes first: 1 is followed by the parcelled fix, while 0 means
				// the callback receives null.
				onReceiveLocation(data.readInt() != 0 ? QHLocation.CREATOR.createFromParcel(data) : null);
				// Each case returns without writing to reply, because a one-way transaction
				// carries no reply parcel.
				return true;
			case 2:
				onReceiveCompass(data.readFloat());
				return true;
			case 3:
				onProviderServiceChanged(data.readString(), data.readInt() != 0);
				return true;
			case 4:
				onProviderStatusChanged(data.readString(), data.readInt());
				return true;
			case 5:
				onGpsSatelliteStatusChanged(data.readInt());
				return true;
			case 6:
				onLocationError(data.readInt());
				return true;
			}
			// Codes outside 1 to 6 go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/** One-way calls into the client's process. */
		private static class Proxy implements InnLocationListener {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Every callback funnels through here. FLAG_ONEWAY with a null reply lets transact
			 * return once the call is queued.
			 */
			private void send(int code, Parcel data) throws RemoteException {
				try {
					// If the client's process has died, this throws a RemoteException to the
					// caller. The finally still recycles data.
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
			public void onReceiveLocation(QHLocation loc) throws RemoteException {
				Parcel data = obtain();
				if (loc != null) {
					data.writeInt(1);
					loc.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
				send(1, data);
			}

			@Override
			public void onReceiveCompass(float direction) throws RemoteException {
				Parcel data = obtain();
				data.writeFloat(direction);
				send(2, data);
			}

			@Override
			public void onProviderServiceChanged(String provider, boolean enable) throws RemoteException {
				Parcel data = obtain();
				data.writeString(provider);
				// The flag goes as 1 or 0, matching the Stub's nonzero test.
				data.writeInt(enable ? 1 : 0);
				send(3, data);
			}

			@Override
			public void onProviderStatusChanged(String provider, int status) throws RemoteException {
				Parcel data = obtain();
				data.writeString(provider);
				data.writeInt(status);
				send(4, data);
			}

			@Override
			public void onGpsSatelliteStatusChanged(int statellite) throws RemoteException {
				Parcel data = obtain();
				// The satellite count is passed through unchanged as a single int.
				data.writeInt(statellite);
				send(5, data);
			}

			@Override
			public void onLocationError(int errorCode) throws RemoteException {
				Parcel data = obtain();
				data.writeInt(errorCode);
				send(6, data);
			}
		}
	}
}
