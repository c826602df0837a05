/*
 * Defines the Binder callback contract through which a service pushes status updates, controller
 * events, controller lists and command acknowledgements to a client. A client subclasses Stub and
 * implements the four methods; the service reaches the client through Proxy, which marshals each
 * call into a Parcel and sends it as a one-way transaction. Stub.onTransact unmarshals each Parcel
 * in the same order Proxy wrote it and calls the matching method. Both sides share DESCRIPTOR and
 * the TRANSACTION_ codes, so they must be built from matching definitions.
 */
package com.alnofen.gcs.api;

import android.os.IBinder;

/**
 * Callback interface through which the controller service calls back INTO a client.
 */

public interface IGTControllerCallback extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends android.os.Binder implements com.alnofen.gcs.api.IGTControllerCallback {
        /**
         * Proxy writes this string as the interface token and Stub enforces it, so both processes
         * must agree on it exactly; it is also the key for queryLocalInterface.
         */
        private static final java.lang.String DESCRIPTOR = "com.alnofen.gcs.api.IGTControllerCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when caller and callee share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.alnofen.gcs.api.IGTControllerCallback interface,
         * generating a proxy if needed.
         */
        public static com.alnofen.gcs.api.IGTControllerCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls go
            // straight to the object without any parceling; otherwise the binder is wrapped in a
            // Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.alnofen.gcs.api.IGTControllerCallback))) {
                return ((com.alnofen.gcs.api.IGTControllerCallback) iin);
            }
            return new com.alnofen.gcs.api.IGTControllerCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the interface name; it needs no
                // interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_serviceStatusUpdateEvent: {
                    // Rejects a Parcel whose leading token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    com.alnofen.gcs.api.ServiceStatusEvent _arg0;
                    // The int is the presence flag Proxy writes: 0 means null, any other value
                    // means the event's own fields follow.
                    if ((0 != data.readInt())) {
                        _arg0 = com.alnofen.gcs.api.ServiceStatusEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.serviceStatusUpdateEvent(_arg0);
                    return true;
                }
                case TRANSACTION_controllerEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    com.alnofen.gcs.api.ControllerEvent _arg0;
                    if ((0 != data.readInt())) {
                        // The ControllerEvent parcel constructor reads id, action, code, entry
                        // count and entries in the order writeToParcel wrote them, so the two must
                        // change together.
                        _arg0 = com.alnofen.gcs.api.ControllerEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.controllerEvent(_arg0);
                    return true;
                }
                case TRANSACTION_controllerInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    com.alnofen.gcs.api.ControllerInfo[] _arg0;
                    // createTypedArray reads the length that writeTypedArray put first, so a null
                    // array sent by the service arrives here as null.
                    _arg0 = data.createTypedArray(com.alnofen.gcs.api.ControllerInfo.CREATOR);
                    this.controllerInfo(_arg0);
                    return true;
                }
                case TRANSACTION_commandAck: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.commandAck(_arg0, _arg1);
                    return true;
                }
                // Codes this interface does not define go to Binder's default handling, which
                // returns false for unknown ones.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.alnofen.gcs.api.IGTControllerCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void serviceStatusUpdateEvent(com.alnofen.gcs.api.ServiceStatusEvent evt) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((evt != null)) {
                        _data.writeInt(1);
                        evt.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With FLAG_ONEWAY, transact returns without waiting for the callee and no
                    // reply Parcel is used, so nothing the callee does can reach this caller.
                    mRemote.transact(Stub.TRANSACTION_serviceStatusUpdateEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws RemoteException.
                    _data.recycle();
                }
            }

            @Override
            public void controllerEvent(com.alnofen.gcs.api.ControllerEvent evt) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((evt != null)) {
                        _data.writeInt(1);
                        evt.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_controllerEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void controllerInfo(com.alnofen.gcs.api.ControllerInfo[] array_controllers) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes a length and then each element, or -1 for a null array, matching
                    // createTypedArray on the receiving side.
                    _data.writeTypedArray(array_controllers, 0);
                    mRemote.transact(Stub.TRANSACTION_controllerInfo, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void commandAck(java.lang.String commandName, java.lang.String jsonResponse) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(commandName);
                    _data.writeString(jsonResponse);
                    mRemote.transact(Stub.TRANSACTION_commandAck, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Stub and Proxy both use these codes; renumbering or reordering them breaks calls to a
         * peer built from the old numbering.
         */
        static final int TRANSACTION_serviceStatusUpdateEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_controllerEvent = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_controllerInfo = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_commandAck = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    /**
     * Implemented by the Stub subclass; for calls from another process it runs on a Binder thread,
     * not the caller's thread.
     */
    void serviceStatusUpdateEvent(com.alnofen.gcs.api.ServiceStatusEvent evt) throws android.os.RemoteException;

    void controllerEvent(com.alnofen.gcs.api.ControllerEvent evt) throws android.os.RemoteException;

    void controllerInfo(com.alnofen.gcs.api.ControllerInfo[] array_controllers) throws android.os.RemoteException;

    void commandAck(java.lang.String commandName, java.lang.String jsonResponse) throws android.os.RemoteException;
}
