/*
 * Carries two calls across a binder boundary. On the client side, Proxy writes the interface token
 * into a parcel, sends a transaction code and reads a binder back. On the service side,
 * Stub.onTransact checks the token, calls the local implementation and writes that result's binder
 * into the reply. asInterface chooses between the two: an object in the same process is returned
 * as itself, and a remote one is wrapped in a Proxy.
 */
package com.galnovan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.ixnelix.net.cas.event.interfaces.ICASEventManager;
import org.ixnelix.net.cas.module.interfaces.ICASModuleManager;

/**
 * Binder interface of the DCAS service, which hands out the CAS module and event managers. Stub
 * receives the calls and Proxy sends them.
 */
public interface IDvbService extends IInterface {
	public static abstract class Stub extends Binder implements
			IDvbService {
		private static final String DESCRIPTOR = "com.galnovan.service.IDvbService";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registers this object under the descriptor, which lets queryLocalInterface in
			// asInterface find it within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IDvbService interface,
		 * generating a proxy if needed.
		 */
		public static IDvbService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDvbService))) {
				return ((IDvbService) iin);
			}
			// A remote binder gets a new Proxy on every call; none is cached.
			return new IDvbService.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers a request for the interface name without checking any token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getICasModuleManager: {
				// Throws SecurityException when the parcel's token is not this descriptor, so a
				// call written for another interface is refused.
				data.enforceInterface(DESCRIPTOR);
				ICASModuleManager _result = this.getICasModuleManager();
				reply.writeNoException();
				// A null manager is sent as a null binder rather than failing the call.
				reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
				return true;
			}
			case TRANSACTION_getICASEventManager: {
				data.enforceInterface(DESCRIPTOR);
				ICASEventManager _result = this.getICASEventManager();
				reply.writeNoException();
				reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
				return true;
			}
			}
			// Codes not handled here go to Binder, which returns false for ones it does not know.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDvbService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public ICASModuleManager getICasModuleManager()
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ICASModuleManager _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getICasModuleManager, _data,
							_reply, 0);
					// Rethrows, on the client side, an exception the service wrote into the reply
					// in place of a result.
					_reply.readException();
					_result = ICASModuleManager.Stub.asInterface(_reply.readStrongBinder());
				} finally {
					// Both parcels go back to the pool even when transact or reading the reply
					// throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public ICASEventManager getICASEventManager()
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ICASEventManager _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getICASEventManager, _data,
							_reply, 0);
					_reply.readException();
					_result = ICASEventManager.Stub.asInterface(_reply.readStrongBinder());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Both ends must use the same code for each method.
		 */
		static final int TRANSACTION_getICasModuleManager = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getICASEventManager = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	public ICASModuleManager getICasModuleManager() throws RemoteException;

	public ICASEventManager getICASEventManager() throws RemoteException;
}
