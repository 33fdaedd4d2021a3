/*
 * Binder interface that carries one CA result, a success flag and a call id, across processes.
 * Stub is the receiving end: onTransact checks the interface token, reads an int for the flag and
 * then the callId, and calls receiveCASEvent. Proxy is the sending end and writes the token, 1 or
 * 0 for the flag, then the callId. That write order must match Stub's read order. asInterface
 * returns the local object when the binder lives in the same process, and otherwise wraps it in a
 * Proxy.
 */
package org.ixnelix.net.cas.event.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICASEventListener extends IInterface {
    public static abstract class Stub extends Binder implements
            ICASEventListener {
        private static final String DESCRIPTOR = "org.ixnelix.net.cas.event.interfaces.ICASEventListener";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it, which
            // lets asInterface skip the proxy for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICASEventListener interface,
         * generating a proxy if needed.
         */
        public static ICASEventListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICASEventListener))) {
                return ((ICASEventListener) iin);
            }
            // A remote binder, or a local binder registered under another descriptor, is wrapped
            // so calls go through transact.
            return new ICASEventListener.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_receiveCASEvent: {
                // Throws SecurityException when the caller's token differs from DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                boolean _arg0;
                // Any nonzero int counts as true. For example, Proxy writes 1 for true and 0 for
                // false.
                _arg0 = (0 != data.readInt());
                int _arg1;
                _arg1 = data.readInt();
                this.receiveCASEvent(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            }
            // Codes other than these two fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICASEventListener {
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

            public void receiveCASEvent(boolean isSuccess, int callId)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isSuccess) ? (1) : (0)));
                    _data.writeInt(callId);
                    // Flags 0 makes the call synchronous: the caller blocks until the remote
                    // receiveCASEvent returns. readException then rethrows any exception the
                    // remote side reported.
                    mRemote.transact(Stub.TRANSACTION_receiveCASEvent, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally, so both parcels go back to the pool even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_receiveCASEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void receiveCASEvent(boolean isSuccess, int callId)
            throws RemoteException;
}
