/*
 * Binder IPC interface with a single call, deliver, which sends a Bundle to a service and gets
 * back an int. Stub.asInterface returns the local implementation when the binder is in the same
 * process, and otherwise wraps it in a Proxy that marshals each call into a Parcel transaction.
 */
package ipc.receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReceiverService extends IInterface {

	int deliver(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements IReceiverService {

		/**
		 * Returns null for a null binder. The descriptor string must match the one the Proxy
		 * writes and the one the service side checks.
		 */
		public static IReceiverService asInterface(IBinder binder) {
			IReceiverService service;
			if (binder == null)
				service = null;
			else {
				IInterface iin = binder
						.queryLocalInterface("com.facebook.ppml.receiver.IReceiverService");
				if (iin != null
						&& (iin instanceof IReceiverService))
					service = (IReceiverService) iin;
				else
					service = new Proxy(binder);
			}
			return service;
		}

		public static IReceiverService getDefaultImpl() {
			return Stub.Proxy.defaultImpl;
		}

		private static class Proxy implements IReceiverService {
			/**
			 * Used only as a fallback when transact returns false.
			 */
			public static IReceiverService defaultImpl;
			private IBinder remote;

			Proxy(IBinder remote) {
				super();
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public int deliver(Bundle bundle) throws RemoteException {
				// The Parcel layout is: interface token, then a 1/0 flag for whether a bundle
				// follows, then the bundle. The receiving side must read it in this order.
				int result = 0;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");
					if (bundle != null) {
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Uses transaction code 1. If transact returns false and no default
					// implementation is set, reply.readException still runs, and it rethrows any
					// exception the remote side wrote before the int result is read.
					if (!(this.remote.transact(1, data, reply, 0))
							&& Stub.getDefaultImpl() != null) {
						result = Stub.getDefaultImpl().deliver(bundle);
					} else {
						reply.readException();
						result = reply.readInt();
					}
				} finally {
					// Both Parcels are recycled in finally, so they go back to the pool even when
					// an exception is thrown.
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
	}
}
