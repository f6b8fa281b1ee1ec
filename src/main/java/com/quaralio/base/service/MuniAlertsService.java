/*
 * Binder contract between clients and the alert service, with five calls: start tracking, read the
 * current location, set, clear or query an alert. Stub is the service-side base: onTransact checks
 * the interface token, reads arguments from the incoming Parcel in a fixed order, calls the
 * matching method and writes the reply. Proxy is the client side: it writes the token and
 * arguments in that same order, sends them with a blocking transact, and reads back the exception
 * header and result. asInterface skips all parceling when the binder lives in the caller's
 * process.
 */
package com.quaralio.base.service;

/*
 * Binder interface to MuniAlertsServiceImpl.
 */

public interface MuniAlertsService extends android.os.IInterface {
    public void startTracking() throws android.os.RemoteException;
    public android.location.Location getLocation() throws android.os.RemoteException;
    public void setAlert(
            String agency,
            String route,
            String stop,
            String title,
            int whenMsAway) throws android.os.RemoteException;
    public void clearAlert() throws android.os.RemoteException;
    public boolean hasAlert() throws android.os.RemoteException;

    abstract class Stub
            extends android.os.Binder
            implements MuniAlertsService {
        private static final java.lang.String DESCRIPTOR = "com.quaralio.base.service.MuniAlertsService";
        /**
         * Transaction codes are fixed offsets from FIRST_CALL_TRANSACTION and need not follow
         * declaration order (hasAlert is +3, clearAlert +4). Stub and Proxy read the same
         * constants, so both sides change together.
         */
        static final int TRANSACTION_startTracking = android.os.IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getLocation = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setAlert = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_hasAlert = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_clearAlert = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface can
            // find it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static MuniAlertsService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local object found under DESCRIPTOR is returned as-is, so calls are direct Java
            // calls. Otherwise a Proxy wraps the remote binder and every call crosses processes.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof MuniAlertsService))) {
                return ((MuniAlertsService) iin);
            }
            return new MuniAlertsService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static MuniAlertsService getDefaultImpl() {
            return MuniAlertsService.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the descriptor query that IBinder.getInterfaceDescriptor sends, without
                // checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startTracking: {
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, so every call case checks it before reading arguments.
                    data.enforceInterface(DESCRIPTOR);
                    startTracking();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getLocation: {
                    data.enforceInterface(DESCRIPTOR);
                    android.location.Location _result = getLocation();
                    reply.writeNoException();
                    // The Location is sent as a presence flag, 1 followed by the parcelled object
                    // or 0 alone for null; Proxy.getLocation reads it back in the same order.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setAlert: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read back in the order Proxy.setAlert writes them: four
                    // strings, then the int lead time. Reordering either side would mix up the
                    // fields.
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    String _arg3;
                    _arg3 = data.readString();
                    int _arg4;
                    _arg4 = data.readInt();
                    setAlert(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearAlert: {
                    data.enforceInterface(DESCRIPTOR);
                    clearAlert();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasAlert: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = hasAlert();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's own handling, which returns false for codes it
                    // does not recognize.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements MuniAlertsService {
            /**
             * Fallback used when transact returns false, but only if an implementation has been
             * assigned; getDefaultImpl reads it.
             */
            public static MuniAlertsService sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void startTracking() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags of 0 make this a two-way call: the caller blocks until the service has
                    // replied.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startTracking, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().startTracking();
                        return;
                    }
                    // Rethrows on this side any exception the service recorded in the reply
                    // header; the service writes no exception when its call returns.
                    _reply.readException();
                }
                finally {
                    // Both parcels come from a shared pool and go back in finally, also when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.location.Location getLocation() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.location.Location _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getLocation, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getLocation();
                    }
                    _reply.readException();
                    // A 0 flag means the service had no valid location; the caller receives null.
                    if ((0 != _reply.readInt())) {
                        _result = android.location.Location.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setAlert(
                    String agency,
                    String route,
                    String stop,
                    String title,
                    int whenMsAway) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(agency);
                    _data.writeString(route);
                    _data.writeString(stop);
                    _data.writeString(title);
                    // Writes in the same order Stub reads: token, agency, route, stop, title,
                    // whenMsAway.
                    _data.writeInt(whenMsAway);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setAlert, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setAlert(agency, route, stop, title, whenMsAway);
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearAlert() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_clearAlert, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().clearAlert();
                        return;
                    }
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasAlert() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_hasAlert, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().hasAlert();
                    }
                    _reply.readException();
                    // Any non-zero int is read as true.
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
