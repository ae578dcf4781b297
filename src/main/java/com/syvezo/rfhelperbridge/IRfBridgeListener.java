/*
 * Defines a Binder callback through which another process pushes state changes, raw frames and
 * audio buffers to a listener. A receiver extends Stub and implements the three methods, and
 * onTransact unpacks each incoming Parcel into the matching call. A sender wraps the remote
 * IBinder with asInterface and gets a Proxy that writes the arguments in a fixed order and sends
 * them one-way. The transaction numbers and the field order in each Parcel must stay identical on
 * both sides, because values are matched only by position.
 */
package com.syvezo.rfhelperbridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRfBridgeListener extends IInterface {
    void onAudio(byte[] pcm, int len) throws RemoteException;

    void onFrame(byte[] frame) throws RemoteException;

    void onState(int state, String detail) throws RemoteException;

    public static abstract class Stub extends Binder implements IRfBridgeListener {
        static final int TRANSACTION_onAudio = 3;
        static final int TRANSACTION_onFrame = 2;
        static final int TRANSACTION_onState = 1;

        /**
         * Returns the local Stub itself when the binder lives in this process, so calls skip
         * parceling; otherwise it wraps the binder in a Proxy. A null binder yields null.
         */
        public static IRfBridgeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(IRfBridgeListener.DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof IRfBridgeListener)) {
                return (IRfBridgeListener) queryLocalInterface;
            }
            return new Proxy(obj);
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it.
            attachInterface(this, IRfBridgeListener.DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes from 1 up to IBinder.LAST_CALL_TRANSACTION are user calls and must start with
            // the matching interface token; on a mismatch, enforceInterface throws
            // SecurityException.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(IRfBridgeListener.DESCRIPTOR);
            }
            // A descriptor query, answered with DESCRIPTOR.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(IRfBridgeListener.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onState:
                    onState(data.readInt(), data.readString());
                    break;
                case TRANSACTION_onFrame:
                    onFrame(data.createByteArray());
                    break;
                case TRANSACTION_onAudio:
                    // Reads the array before len, the same order in which Proxy.onAudio writes
                    // them; len arrives separately and is not compared with the array length here.
                    onAudio(data.createByteArray(), data.readInt());
                    break;
                default:
                    // Unknown codes go to Binder, which handles the system transaction codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class Proxy implements IRfBridgeListener {
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return IRfBridgeListener.DESCRIPTOR;
            }

            @Override
            public void onState(int state, String detail) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IRfBridgeListener.DESCRIPTOR);
                    _data.writeInt(state);
                    _data.writeString(detail);
                    // FLAG_ONEWAY: the call returns without waiting for the
                    // receiver and no reply Parcel is needed.
                    this.mRemote.transact(TRANSACTION_onState, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The request Parcel is recycled even when transact throws.
                    _data.recycle();
                }
            }

            @Override
            public void onFrame(byte[] frame) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IRfBridgeListener.DESCRIPTOR);
                    _data.writeByteArray(frame);
                    this.mRemote.transact(TRANSACTION_onFrame, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onAudio(byte[] pcm, int len) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IRfBridgeListener.DESCRIPTOR);
                    _data.writeByteArray(pcm);
                    _data.writeInt(len);
                    this.mRemote.transact(TRANSACTION_onAudio, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * A listener that ignores every callback and whose asBinder returns null, so it has no binder
     * to hand to another process.
     */
    public static class Default implements IRfBridgeListener {
        @Override
        public void onState(int state, String detail) throws RemoteException {
        }

        @Override
        public void onFrame(byte[] frame) throws RemoteException {
        }

        @Override
        public void onAudio(byte[] pcm, int len) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * The token that every Proxy call writes and that Stub checks; both processes must use the
     * same string.
     */
    public static String DESCRIPTOR = "com.syvezo.rfhelperbridge.IRfBridgeListener";
}
