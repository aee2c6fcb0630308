/*
 * Defines the binder contract a client uses to reach the location service. On the service side,
 * Stub turns transactions 1 to 4 into the four abstract calls. On the client side, Proxy writes
 * each call into a Parcel and blocks for the reply. asInterface decides which of the two a caller
 * gets. Only requestLocation returns a value, an int sent back in the reply after the exception
 * header.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of InnLocationService (written out as aidl would make it): a client registers
 * its InnLocationListener under an id and asks for fixes with it.
 */
public interface ILocationService extends IInterface {
	void registerInnLocationListener(QHLocationClientOption option, String ident, InnLocationListener listener)
			throws RemoteException;

	void unregisterInnLocationListener(String ident) throws RemoteException;

	int requestLocation(String ident) throws RemoteException;

	void setUserInfo(String userID, String accessKey, String url, boolean debug) throws RemoteException;

	abstract class Stub extends Binder implements ILocationService {
		private static final String DESCRIPTOR = "com.norbelix.mobile.lbs.location.ILocationService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder yields null. queryLocalInterface finds the Stub itself only inside the
		 * service's own process, so local callers skip parcelling entirely. Any other binder is
		 * wrapped in a Proxy.
		 */
		public static ILocationService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ILocationService)
				return (ILocationService) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Descriptor queries are answered before enforceInterface, since such a parcel carries
			// no interface token.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Checks the token that Proxy.obtain wrote first. A parcel meant for another interface
			// fails here and reaches no method.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case 1:
				// Reads must follow the Proxy's write order: a presence int, the option body only
				// if it was nonzero, then the ident, then the listener binder. For a null option
				// the Proxy writes 0, so createFromParcel is skipped.
				QHLocationClientOption option = data.readInt() != 0
						? QHLocationClientOption.CREATOR.createFromParcel(data) : null;
				registerInnLocationListener(option, data.readString(),
						InnLocationListener.Stub.asInterface(data.readStrongBinder()));
				break;
			case 2:
				unregisterInnLocationListener(data.readString());
				break;
			case 3:
				// The one call with a result writes its own exception header and int and returns
				// early, skipping the shared tail below.
				int result = requestLocation(data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			case 4:
				setUserInfo(data.readString(), data.readString(), data.readString(), data.readInt() != 0);
				break;
			default:
				return super.onTransact(code, data, reply, flags);
			}
			// The void calls share this tail so the Proxy's readException finds an empty header.
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements ILocationService {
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
			public void registerInnLocationListener(QHLocationClientOption option, String ident,
					InnLocationListener listener) throws RemoteException {
				Parcel data = obtain();
				if (option != null) {
					data.writeInt(1);
					option.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
				data.writeString(ident);
				// A null listener travels as a null binder, which the Stub's asInterface turns
				// back into null.
				data.writeStrongBinder(listener != null ? listener.asBinder() : null);
				// Void calls still get a reply parcel from call; it holds nothing to read and is
				// recycled at once.
				call(1, data).recycle();
			}

			@Override
			public void unregisterInnLocationListener(String ident) throws RemoteException {
				Parcel data = obtain();
				data.writeString(ident);
				call(2, data).recycle();
			}

			@Override
			public int requestLocation(String ident) throws RemoteException {
				Parcel data = obtain();
				data.writeString(ident);
				Parcel reply = call(3, data);
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			@Override
			public void setUserInfo(String userID, String accessKey, String url, boolean debug)
					throws RemoteException {
				Parcel data = obtain();
				data.writeString(userID);
				data.writeString(accessKey);
				data.writeString(url);
				// The boolean goes out as 1 or 0, and the Stub reads any nonzero int as true.
				data.writeInt(debug ? 1 : 0);
				call(4, data).recycle();
			}
		}
	}
}
