/*
 * Defines the binder contract for starting, stopping and refreshing fixes. The service implements
 * LocationStub, which turns transactions 1 to 4 into the four abstract calls. A client in another
 * process calls through Proxy, which writes the arguments and blocks until the reply arrives. Each
 * call except refreshLocation returns nothing. refreshLocation returns an int, carried back in the
 * reply after the exception header.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of LocationService (written out as aidl would make it): a client starts
 * LocationManager's fixes for its LocationCallback under a name and refreshes them.
 */
public interface LocationAidl extends IInterface {
	void startLocation(QHLocationClientOption option, String listenerName, LocationCallback listener)
			throws RemoteException;

	void stopLocation(String listenerName) throws RemoteException;

	int refreshLocation(String listenerName) throws RemoteException;

	void setConfig(String applicationKey, String appVersion, String customLbs, boolean enableLog) throws RemoteException;

	abstract class LocationStub extends Binder implements LocationAidl {
		private static final String DESCRIPTOR = "com.norbelix.mobile.lbs.location.LocationAidl";

		public LocationStub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Within the service's process the stub object itself is returned, so calls are direct
		 * method calls. Elsewhere the binder is wrapped in a Proxy, and a null binder stays null.
		 */
		public static LocationAidl asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof LocationAidl)
				return (LocationAidl) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// This handles the framework's descriptor query, which arrives without an interface
			// token, so it must come before enforceInterface.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Rejects any parcel whose leading token is not this interface's descriptor, as
			// written by Proxy.obtain.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case 1:
				// The order here matches startLocation's writes: a presence flag, the option body
				// when the flag is nonzero, the listener name, then the callback binder.
				QHLocationClientOption option = data.readInt() != 0
						? QHLocationClientOption.CREATOR.createFromParcel(data) : null;
				startLocation(option, data.readString(),
						LocationCallback.Stub.asInterface(data.readStrongBinder()));
				break;
			case 2:
				stopLocation(data.readString());
				break;
			case 3:
				// The only call with a result writes its header and int itself and returns early.
				int result = refreshLocation(data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			case 4:
				setConfig(data.readString(), data.readString(), data.readString(), data.readInt() != 0);
				break;
			default:
				return super.onTransact(code, data, reply, flags);
			}
			// The void calls fall through to this shared header so that the Proxy's readException
			// succeeds.
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements LocationAidl {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/** Sends the call, waits for the reply and returns it unrecycled; the caller recycles it. */
			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} catch (RemoteException | RuntimeException e) {
					// On failure, or when readException rethrows the service's exception, the
					// reply is recycled before rethrowing. The data parcel is recycled in every
					// case by finally.
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
				return reply;
			}

			private Parcel obtain() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			@Override
			public void startLocation(QHLocationClientOption option, String listenerName,
					LocationCallback listener) throws RemoteException {
				Parcel data = obtain();
				if (option != null) {
					data.writeInt(1);
					option.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
				data.writeString(listenerName);
				// Passing null sends a null binder, which the stub's asInterface decodes as null.
				data.writeStrongBinder(listener != null ? listener.asBinder() : null);
				// Nothing is read from a void call's reply, so it is recycled at once.
				call(1, data).recycle();
			}

			@Override
			public void stopLocation(String listenerName) throws RemoteException {
				Parcel data = obtain();
				data.writeString(listenerName);
				call(2, data).recycle();
			}

			@Override
			public int refreshLocation(String listenerName) throws RemoteException {
				Parcel data = obtain();
				data.writeString(listenerName);
				Parcel reply = call(3, data);
				// Reads the int that the stub wrote after its exception header.
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			@Override
			public void setConfig(String applicationKey, String appVersion, String customLbs, boolean enableLog)
					throws RemoteException {
				Parcel data = obtain();
				data.writeString(applicationKey);
				data.writeString(appVersion);
				data.writeString(customLbs);
				// enableLog is sent as 1 or 0, and the stub treats any nonzero value as true.
				data.writeInt(enableLog ? 1 : 0);
				call(4, data).recycle();
			}
		}
	}
}
