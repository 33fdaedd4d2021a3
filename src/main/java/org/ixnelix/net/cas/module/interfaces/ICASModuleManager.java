/*
 * Passes ten calls over Binder: registering, unregistering and re-identifying a CA module;
 * reporting descrambling results, service filters, OSD messages and mail notices; starting and
 * stopping descrambling; and listing registered packages. Each Proxy method writes the interface
 * token, then its arguments, and blocks on a synchronous transact. Stub.onTransact verifies the
 * token, reads the arguments in the same order and calls the implementation in the receiving
 * process. A module travels as its binder, so the receiver gets an ICASModule it can call back,
 * local or a Proxy. Only getAllRegisterModulePackage returns data.
 */
package org.ixnelix.net.cas.module.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the DCAS service's CA module registry, called by CA module processes. Stub
 * receives the calls and Proxy sends them.
 */
public interface ICASModuleManager extends IInterface {
	public static abstract class Stub extends Binder implements
			ICASModuleManager {
		private static final String DESCRIPTOR = "org.ixnelix.net.cas.module.interfaces.ICASModuleManager";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ICASModuleManager interface,
		 * generating a proxy if needed.
		 */
		public static ICASModuleManager asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Inside the service's own process this finds the Stub attached in the constructor and
			// returns it; otherwise calls go through a new Proxy.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ICASModuleManager))) {
				return ((ICASModuleManager) iin);
			}
			return new ICASModuleManager.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				// Replies with the descriptor without checking a token.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCASModule: {
				// Throws SecurityException when Proxy's leading token does not match; every case
				// repeats this check before reading.
				data.enforceInterface(DESCRIPTOR);
				ICASModule _arg0;
				// The module comes back as its binder turned into an ICASModule; a null module
				// sent by Proxy arrives as null.
				_arg0 = ICASModule.Stub.asInterface(data.readStrongBinder());
				int _arg1;
				// Read in Proxy's write order: caSystemId, networkCaPriority, then packageName,
				// which may arrive null.
				_arg1 = data.readInt();
				int _arg2;
				_arg2 = data.readInt();
				String _arg3;
				_arg3 = data.readString();
				// An IllegalArgumentException thrown here goes back to the caller in the reply.
				this.registerCASModule(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCASModule: {
				data.enforceInterface(DESCRIPTOR);
				ICASModule _arg0;
				// Binder gives one proxy object per remote binder in a process, so the module here
				// can be matched to the registered one through asBinder().
				_arg0 = ICASModule.Stub.asInterface(data.readStrongBinder());
				this.unregisterCASModule(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_updateCASystemId: {
				data.enforceInterface(DESCRIPTOR);
				ICASModule _arg0;
				// The module binder comes first, then the new CA system id.
				_arg0 = ICASModule.Stub.asInterface(data.readStrongBinder());
				int _arg1;
				_arg1 = data.readInt();
				this.updateCASystemId(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendDescramblingEvent: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				// The boolean travels as an int: Proxy sends 1 or 0, and any nonzero value reads
				// as true.
				_arg0 = (0 != data.readInt());
				int _arg1;
				_arg1 = data.readInt();
				this.sendDescramblingEvent(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setServiceListFilter: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.setServiceListFilter(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_receiveOsdMsg: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _arg0;
				// createByteArray and createIntArray return null for a null array and otherwise a
				// new array of the sent length.
				_arg0 = data.createByteArray();
				int[] _arg1;
				_arg1 = data.createIntArray();
				this.receiveOsdMsg(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_receiveTvMail: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				// Five values are read in Proxy's order: casId, priority, packageName, className,
				// mailCount.
				_arg0 = data.readInt();
				int _arg1;
				_arg1 = data.readInt();
				String _arg2;
				_arg2 = data.readString();
				String _arg3;
				_arg3 = data.readString();
				int _arg4;
				_arg4 = data.readInt();
				this.receiveTvMail(_arg0, _arg1, _arg2, _arg3, _arg4);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startDescrambling: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				// The system id precedes the TXDesInfo array here, unlike
				// ICASModule.startDescrambling, which sends the array first.
				_arg0 = data.readInt();
				TXDesInfo[] _arg1;
				_arg1 = data.createTypedArray(TXDesInfo.CREATOR);
				int _arg2;
				_arg2 = data.readInt();
				this.startDescrambling(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopDescrambling: {
				data.enforceInterface(DESCRIPTOR);
				// Nothing follows the token for this call.
				this.stopDescrambling();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getAllRegisterModulePackage: {
				data.enforceInterface(DESCRIPTOR);
				String[] _result = this.getAllRegisterModulePackage();
				reply.writeNoException();
				// Written after writeNoException because Proxy reads the exception marker first; a
				// null array round-trips as null.
				reply.writeStringArray(_result);
				return true;
			}
			}
			// Codes not handled above go to Binder, which returns false for unknown ones.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICASModuleManager {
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

			public void registerCASModule(ICASModule aModule, int caSystemId,
					int networkCaPriority, String packageName)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null module is sent as a null binder.
					_data.writeStrongBinder((((aModule != null)) ? (aModule.asBinder()) : (null)));
					_data.writeInt(caSystemId);
					_data.writeInt(networkCaPriority);
					_data.writeString(packageName);
					// Flag 0 makes the caller block until the service returns.
					mRemote.transact(Stub.TRANSACTION_registerCASModule, _data,
							_reply, 0);
					// Rethrows the service's IllegalArgumentException for a rejected module.
					_reply.readException();
				} finally {
					// Both parcels go back to the pool even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void unregisterCASModule(ICASModule aModule)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The module's binder identifies which registration to drop.
					_data.writeStrongBinder((((aModule != null)) ? (aModule.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterCASModule, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void updateCASystemId(ICASModule aModule, int caSystemId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((aModule != null)) ? (aModule.asBinder()) : (null)));
					// The id follows the module binder, matching the Stub's read order.
					_data.writeInt(caSystemId);
					mRemote.transact(Stub.TRANSACTION_updateCASystemId, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void sendDescramblingEvent(boolean isSuccess, int caToken)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The boolean is encoded as the int 1 or 0 for the Stub's nonzero test.
					_data.writeInt(((isSuccess) ? (1) : (0)));
					_data.writeInt(caToken);
					mRemote.transact(Stub.TRANSACTION_sendDescramblingEvent, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setServiceListFilter(int filterData)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(filterData);
					mRemote.transact(Stub.TRANSACTION_setServiceListFilter, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void receiveOsdMsg(byte[] msg, int[] flags)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The byte array is written before the int array; either may be null.
					_data.writeByteArray(msg);
					_data.writeIntArray(flags);
					mRemote.transact(Stub.TRANSACTION_receiveOsdMsg, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void receiveTvMail(int casId, int priority,
					String packageName, String className, int mailCount)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The ints and strings must stay in this order to match the Stub's reads.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(casId);
					_data.writeInt(priority);
					_data.writeString(packageName);
					_data.writeString(className);
					_data.writeInt(mailCount);
					mRemote.transact(Stub.TRANSACTION_receiveTvMail, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void startDescrambling(int systemid, TXDesInfo[] desObj,
					int serviceId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The system id is written before the array and serviceId.
					_data.writeInt(systemid);
					_data.writeTypedArray(desObj, 0);
					_data.writeInt(serviceId);
					mRemote.transact(Stub.TRANSACTION_startDescrambling, _data,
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
					// The Stub sends back only the exception marker for this call.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String[] getAllRegisterModulePackage()
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getAllRegisterModulePackage, _data,
							_reply, 0);
					_reply.readException();
					// Read only after readException returns normally; createStringArray yields
					// null when the service returned a null array.
					_result = _reply.createStringArray();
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
		static final int TRANSACTION_registerCASModule = (IBinder.FIRST_CALL_TRANSACTION + 0);
		/**
		 * Codes run by position from FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 9; both
		 * ends must keep this order.
		 */
		static final int TRANSACTION_unregisterCASModule = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_updateCASystemId = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_sendDescramblingEvent = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setServiceListFilter = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_receiveOsdMsg = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_receiveTvMail = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_startDescrambling = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_stopDescrambling = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_getAllRegisterModulePackage = (IBinder.FIRST_CALL_TRANSACTION + 9);
	}

	public void registerCASModule(ICASModule aModule, int caSystemId,
			int networkCaPriority, String packageName) throws RemoteException;

	public void unregisterCASModule(ICASModule aModule) throws RemoteException;

	public void updateCASystemId(ICASModule aModule, int caSystemId)
			throws RemoteException;

	public void sendDescramblingEvent(boolean isSuccess, int caToken)
			throws RemoteException;

	public void setServiceListFilter(int filterData) throws RemoteException;

	public void receiveOsdMsg(byte[] msg, int[] flags) throws RemoteException;

	public void receiveTvMail(int casId, int priority, String packageName,
			String className, int mailCount) throws RemoteException;

	public void startDescrambling(int systemid, TXDesInfo[] desObj,
			int serviceId) throws RemoteException;

	public void stopDescrambling() throws RemoteException;

	public String[] getAllRegisterModulePackage() throws RemoteException;
}
