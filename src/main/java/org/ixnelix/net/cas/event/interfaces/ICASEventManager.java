/*
 * Moves addListener and removeListener between processes as synchronous Binder transactions.
 * asInterface hands out the local object when the binder lives in the caller's process and a Proxy
 * otherwise. Proxy writes the interface token and then the listener's binder. Stub.onTransact
 * checks the token, turns the binder back into a listener and calls the implementation, then
 * writes a reply with no exception.
 */
package org.ixnelix.net.cas.event.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for registering CA result listeners. Stub receives the calls and Proxy sends them.
 */
public interface ICASEventManager extends IInterface {
	public static abstract class Stub extends Binder implements
			ICASEventManager {
		private static final String DESCRIPTOR = "org.ixnelix.net.cas.event.interfaces.ICASEventManager";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ICASEventManager interface,
		 * generating a proxy if needed.
		 */
		public static ICASEventManager asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Only in the Stub's own process does this find the object attached in the
			// constructor; elsewhere it is null, and calls go through a Proxy.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ICASEventManager))) {
				return ((ICASEventManager) iin);
			}
			return new ICASEventManager.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers the descriptor query without a token check.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_addListener: {
				// Throws SecurityException when the token Proxy wrote first does not match, so the
				// reads below must keep Proxy's write order.
				data.enforceInterface(DESCRIPTOR);
				ICASEventListener _arg0;
				// A null binder yields a null listener, which the implementation then receives.
				_arg0 = ICASEventListener.Stub.asInterface(data.readStrongBinder());
				this.addListener(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_removeListener: {
				data.enforceInterface(DESCRIPTOR);
				ICASEventListener _arg0;
				_arg0 = ICASEventListener.Stub.asInterface(data.readStrongBinder());
				this.removeListener(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Other codes go to Binder, which handles its built-in codes and returns false for
			// unknown ones.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICASEventManager {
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

			public void addListener(ICASEventListener aCASEventListener)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((aCASEventListener != null)) ? (aCASEventListener.asBinder()) : (null)));
					// Flag 0 blocks until the Stub replies; readException then rethrows what the
					// other side wrote.
					mRemote.transact(Stub.TRANSACTION_addListener, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					// Both parcels return to the pool even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void removeListener(ICASEventListener aCASEventListener)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((aCASEventListener != null)) ? (aCASEventListener.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_removeListener, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Both ends must use the same code for each method.
		 */
		static final int TRANSACTION_addListener = (IBinder.FIRST_CALL_TRANSACTION + 0);
		/**
		 * Codes follow declaration position, so inserting a method shifts every later code on both
		 * ends.
		 */
		static final int TRANSACTION_removeListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	public void addListener(ICASEventListener aCASEventListener)
			throws RemoteException;

	public void removeListener(ICASEventListener aCASEventListener)
			throws RemoteException;
}
