/*
 * Carries five calls across processes: starting, updating and stopping descrambling in a module,
 * and getting and setting its integer id. Each Proxy method writes the interface token and its
 * arguments, makes a synchronous transact with its method's code and rethrows any exception from
 * the reply. Stub.onTransact reads the arguments back in the same order and calls the
 * implementation on a Binder thread of the module's process, so calls can overlap. Only getId
 * sends a value back.
 */
package org.ixnelix.net.cas.module.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the DCAS service drives a CA module. Stub receives the calls and
 * Proxy sends them.
 */
public interface ICASModule extends IInterface {
	public static abstract class Stub extends Binder implements
			ICASModule {
		private static final String DESCRIPTOR = "org.ixnelix.net.cas.module.interfaces.ICASModule";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ICASModule interface,
		 * generating a proxy if needed.
		 */
		public static ICASModule asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Within the module's own process this returns the Stub itself, so calls skip
			// parceling; elsewhere a Proxy wraps the binder.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ICASModule))) {
				return ((ICASModule) iin);
			}
			return new ICASModule.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				// Returns the descriptor so a client can tell which interface the binder offers.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_startDescrambling: {
				// Rejects the call with a SecurityException when Proxy's leading token differs;
				// each case below then reads in Proxy's write order.
				data.enforceInterface(DESCRIPTOR);
				TXDesInfo[] _arg0;
				// Each element is rebuilt through TXDesInfo.CREATOR; a null array sent by Proxy
				// arrives as null.
				_arg0 = data.createTypedArray(TXDesInfo.CREATOR);
				int _arg1;
				// serviceId follows the array, as Proxy.startDescrambling writes it.
				_arg1 = data.readInt();
				this.startDescrambling(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_updateDescrambling: {
				data.enforceInterface(DESCRIPTOR);
				TXDesInfo[] _arg0;
				// Same array format as startDescrambling but with no service id after it.
				_arg0 = data.createTypedArray(TXDesInfo.CREATOR);
				this.updateDescrambling(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopDescrambling: {
				data.enforceInterface(DESCRIPTOR);
				this.stopDescrambling();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getId: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getId();
				reply.writeNoException();
				// Written after writeNoException because Proxy reads the exception marker before
				// the int.
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setId: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.setId(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall to Binder, which returns false for them.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICASModule {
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

			public void startDescrambling(TXDesInfo[] desInfo, int serviceId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 because the array is only sent, not written back; a null array is
					// sent as length -1.
					_data.writeTypedArray(desInfo, 0);
					_data.writeInt(serviceId);
					// Flag 0 makes the caller wait for the module to finish.
					mRemote.transact(Stub.TRANSACTION_startDescrambling, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					// Parcels are recycled in finally so the pool gets them back even when
					// transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void updateDescrambling(TXDesInfo[] desInfo)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedArray(desInfo, 0);
					mRemote.transact(Stub.TRANSACTION_updateDescrambling, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void stopDescrambling() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stopDescrambling, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int getId() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getId, _data,
							_reply, 0);
					_reply.readException();
					// Reached only when readException did not throw, so a remote failure returns
					// no id.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void setId(int id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					mRemote.transact(Stub.TRANSACTION_setId, _data,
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
		static final int TRANSACTION_startDescrambling = (IBinder.FIRST_CALL_TRANSACTION + 0);
		/**
		 * Codes are numbered by position from FIRST_CALL_TRANSACTION; reordering these lines
		 * changes what the other end dispatches to.
		 */
		static final int TRANSACTION_updateDescrambling = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_stopDescrambling = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getId = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setId = (IBinder.FIRST_CALL_TRANSACTION + 4);
	}

	public void startDescrambling(TXDesInfo[] desInfo, int serviceId)
			throws RemoteException;

	public void updateDescrambling(TXDesInfo[] desInfo)
			throws RemoteException;

	public void stopDescrambling() throws RemoteException;

	public int getId() throws RemoteException;

	public void setId(int id) throws RemoteException;
}
