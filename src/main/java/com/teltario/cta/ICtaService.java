/*
 * Defines a hand-written binder interface with one call that sends an int and a string and returns
 * a boolean. Stub is the receiving side: onTransact decodes a transaction by its code and calls
 * the implementation's checkPermission. Proxy is the calling side: it writes the same fields in
 * the same order, sends the transaction and reads the reply. Both sides must agree on the
 * descriptor, the transaction code and the field order (interface token, int, string; then the
 * exception header and an int result).
 */
package com.teltario.cta;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICtaService extends IInterface {
    boolean checkPermission(int dataType, String value) throws RemoteException;

    public static abstract class Stub extends Binder implements ICtaService {

        /**
         * Used as the interface token and for local lookup; changing it on one side only makes
         * enforceInterface reject every call.
         */
        private static final String DESCRIPTOR = "com.teltario.cta.ICtaService";

        public Stub( ) {
            attachInterface( this, DESCRIPTOR );
        }

        /**
         * A null binder gives null; a binder in the same process returns the implementation
         * directly with no parceling; anything else is wrapped in a Proxy.
         */
        public static ICtaService asInterface( IBinder obj ) {
            if( obj == null ) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface( DESCRIPTOR );
            if( iface != null && iface instanceof ICtaService ) {
                return (ICtaService) iface;
            }

            return new Proxy( obj );
        }

        @Override
        public IBinder asBinder( ) {
            return this;
        }

        /**
         * The first code available to user-defined transactions.
         */
        static final int TRANSACTION_checkPermission = (IBinder.FIRST_CALL_TRANSACTION);

        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags )
                throws RemoteException {
            switch( code ) {
                // Answers descriptor queries from the binder framework.
                case INTERFACE_TRANSACTION:
                    reply.writeString( DESCRIPTOR );
                    return true;
                case TRANSACTION_checkPermission:
                    // enforceInterface throws if the token doesn't match; the fields are read in
                    // the order Proxy writes them.
                    data.enforceInterface( DESCRIPTOR );
                    boolean result = checkPermission( data.readInt( ), data.readString( ) );
                    reply.writeNoException( );
                    // The boolean crosses the binder as an int, 1 or 0.
                    reply.writeInt( ( result ) ? 1 : 0 );
                    return true;
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact( code, data, reply, flags );
        }

        private static class Proxy implements ICtaService {

            private IBinder mRemote;

            Proxy( IBinder iBinder ) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder( ) {
                return mRemote;
            }

            public String getInterfaceDescriptor( ) {
                return DESCRIPTOR;
            }

            @Override
            public boolean checkPermission( int dataType, String value )
                    throws RemoteException {
                // Parcels come from a pool and are recycled in the finally block even when
                // transact or readException throws.
                Parcel data = Parcel.obtain( );
                Parcel reply = Parcel.obtain( );
                boolean result = false;
                try {
                    data.writeInterfaceToken( DESCRIPTOR );
                    data.writeInt( dataType );
                    data.writeString( value );

                    mRemote.transact( TRANSACTION_checkPermission, data, reply, 0 );

                    // Rethrows an exception the other side wrote with its reply before the result
                    // is read.
                    reply.readException( );
                    result = (reply.readInt( ) != 0);
                } finally {
                    reply.recycle( );
                    data.recycle( );
                }
                return result;
            }

        }
    }
}
