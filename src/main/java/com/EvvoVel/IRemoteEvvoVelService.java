/*
 * Declares a binder interface with one call, getVersion, that returns an int across processes. A
 * service subclasses Stub, whose onTransact unmarshals transaction 1 and writes the result to the
 * reply. Clients pass the IBinder they receive to Stub.asInterface and get either the in-process
 * Stub or a Proxy that marshals each call. A fallback set once through setDefaultImpl answers
 * calls that the remote side does not handle.
 */
package com.EvvoVel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteEvvoVelService extends IInterface {

    /**
     * Fallback whose getVersion gives 0 and whose asBinder gives null.
     */
    static class Default implements IRemoteEvvoVelService {
        public IBinder asBinder() {
            return null;
        }

        public int getVersion() throws RemoteException {
            return 0;
        }
    }

    public static abstract class Stub extends Binder implements IRemoteEvvoVelService {
        /**
         * Proxy writes this interface token and onTransact checks it, so both sides must use the
         * same string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.EvvoVel.IRemoteEvvoVelService";
        static final int TRANSACTION_getVersion = 1;

        private static class Proxy implements IRemoteEvvoVelService {
            public static IRemoteEvvoVelService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // transact returns false when the remote object does not handle the code. Only
                    // then, and only when a fallback is set, the call is answered locally instead
                    // of from the reply.
                    if (!this.mRemote.transact(Stub.TRANSACTION_getVersion, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getVersion();
                    }
                    // Rethrows an exception that the service side recorded in the reply, before
                    // the int is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteEvvoVelService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A binder that a Stub created in this process returns that Stub here through
            // attachInterface, so its calls skip marshalling.
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IRemoteEvvoVelService)) {
                return new Proxy(iBinder);
            }
            return (IRemoteEvvoVelService) queryLocalInterface;
        }

        public static IRemoteEvvoVelService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(IRemoteEvvoVelService iRemoteEvvoVelService) {
            // The first non-null value stays fixed. A second call throws, and null is refused with
            // false without setting anything.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iRemoteEvvoVelService == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = iRemoteEvvoVelService;
                return true;
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_getVersion) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            int version = getVersion();
            reply.writeNoException();
            reply.writeInt(version);
            return true;
        }
    }

    int getVersion() throws RemoteException;
}
