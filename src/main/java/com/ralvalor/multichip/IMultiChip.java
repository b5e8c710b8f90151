/*
 * Defines a Binder IPC contract with one call, getChipInfo, that returns a list of Bundles. On the
 * service side, Stub decodes incoming transactions and runs getChipInfo. Callers use asInterface,
 * which returns the object itself when it lives in the same process, or else a Proxy that sends
 * the call across Binder. Proxy and Stub must agree on DESCRIPTOR and on the transaction code,
 * because the stub checks the token the proxy writes before it answers.
 */
package com.ralvalor.multichip;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IMultiChip extends IInterface
{
    List<Bundle> getChipInfo() throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IMultiChip
    {

        private static final java.lang.String DESCRIPTOR = "com.ralvalor.multichip.IMultiChip";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this
            // object directly for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.ralvalor.multichip.IMultiChip interface,
         * generating a proxy if needed.
         */
        public static IMultiChip asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // The result is non-null only when the binder is a local object attached under the
            // same descriptor, so no parceling is needed.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IMultiChip))) {
                return ((IMultiChip)iin);
            }
            // A remote binder gets wrapped so each call is marshalled through transact.
            return new IMultiChip.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // The framework sends INTERFACE_TRANSACTION to ask for the descriptor, so it
                    // is answered without checking any token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getChipInfo:
                {
                    // This reads the token written by Proxy.writeInterfaceToken and rejects the
                    // call if it does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    List<Bundle> _result = this.getChipInfo();
                    // The no-exception marker must come before the list, because Proxy calls
                    // readException before it reads the payload.
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }

            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMultiChip {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public List<Bundle> getChipInfo() throws RemoteException
            {
                List<Bundle> _result = null;

                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call that waits until the stub has
                    // filled _reply.
                    this.asBinder().transact(TRANSACTION_getChipInfo, _data, _reply, 0);
                    _reply.readException();

                    // A null list written by the stub comes back as null, and an empty one as an
                    // empty list.
                    _result = _reply.createTypedArrayList(Bundle.CREATOR);
                }
                finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }

        /**
         * Both sides dispatch on this code, so it must stay identical in Stub.onTransact and
         * Proxy.getChipInfo.
         */
        static final int TRANSACTION_getChipInfo = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
