/*
 * Defines a one-method binder interface, getStatus, with its Stub and Proxy. asInterface turns an
 * IBinder into a b_2: the local object when the service runs in this process, otherwise a Proxy
 * that packs the call into a Parcel. The Proxy writes the descriptor token and onTransact enforces
 * it, so both sides must use the same DESCRIPTOR string.
 */
package g2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The pro package's status service, as AIDL generates it. A status of 0 means pro is active.
 */
public interface b_2 extends IInterface {
    int getStatus() throws RemoteException;

    abstract class Stub extends Binder implements b_2 {
        private static final String DESCRIPTOR = "g2.b_2";
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder.
         */
        public static b_2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof b_2) {
                return (b_2) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getStatus) {
                data.enforceInterface(DESCRIPTOR);
                int result = getStatus();
                // The no-exception marker goes first, because the Proxy's readException reads it
                // before the int.
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            // Unknown codes go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements b_2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a blocking call that waits for the reply.
                    remote.transact(TRANSACTION_getStatus, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels are recycled in finally, also when transact or readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
