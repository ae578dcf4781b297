/*
 * Defines the Binder service of the radio helper app, through which a client opens a radio
 * session, sends frames to the radio module, keys the transmitter and writes transmit audio. The
 * session's listener (IRfBridgeListener) carries state, frames and receive audio back. A service
 * extends Stub and implements the methods, and onTransact unpacks each incoming Parcel into the
 * matching call and writes its result into the reply. A client wraps the remote IBinder with
 * asInterface and gets a Proxy that writes the arguments in a fixed order, waits for the reply and
 * reads the result. The transaction numbers and the field order in each Parcel must stay identical
 * on both sides, because values are matched only by position.
 */
package com.syvezo.rfhelperbridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRfBridge extends IInterface {
    int apiVersion() throws RemoteException;

    int startSession(IRfBridgeListener listener) throws RemoteException;

    int startSessionFlags(IRfBridgeListener listener, int flags) throws RemoteException;

    void stopSession() throws RemoteException;

    boolean sendFrame(byte[] frame) throws RemoteException;

    String readNode(String name) throws RemoteException;

    boolean setTxSafety(byte[] unkey, int maxSilentMs) throws RemoteException;

    boolean restartRxAudio() throws RemoteException;

    boolean setPtt(boolean on) throws RemoteException;

    int frameSize() throws RemoteException;

    boolean writeAudio(byte[] pcm) throws RemoteException;

    String status() throws RemoteException;

    public static abstract class Stub extends Binder implements IRfBridge {
        static final int TRANSACTION_apiVersion = 1;
        static final int TRANSACTION_startSession = 2;
        static final int TRANSACTION_startSessionFlags = 3;
        static final int TRANSACTION_stopSession = 4;
        static final int TRANSACTION_sendFrame = 5;
        static final int TRANSACTION_readNode = 6;
        static final int TRANSACTION_setTxSafety = 7;
        static final int TRANSACTION_restartRxAudio = 8;
        static final int TRANSACTION_setPtt = 9;
        static final int TRANSACTION_frameSize = 10;
        static final int TRANSACTION_writeAudio = 11;
        static final int TRANSACTION_status = 12;

        /**
         * Returns the local Stub itself when the binder lives in this process, so calls skip
         * parceling; otherwise it wraps the binder in a Proxy. A null binder yields null.
         */
        public static IRfBridge asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface(IRfBridge.DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof IRfBridge)) {
                return (IRfBridge) queryLocalInterface;
            }
            return new Proxy(obj);
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it.
            attachInterface(this, IRfBridge.DESCRIPTOR);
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
                data.enforceInterface(IRfBridge.DESCRIPTOR);
            }
            // A descriptor query, answered with DESCRIPTOR.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(IRfBridge.DESCRIPTOR);
                return true;
            }
            // Every call is two-way: the reply starts with the exception slot, then the result.
            switch (code) {
                case TRANSACTION_apiVersion: {
                    int r = apiVersion();
                    reply.writeNoException();
                    reply.writeInt(r);
                    break;
                }
                case TRANSACTION_startSession: {
                    int r = startSession(IRfBridgeListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(r);
                    break;
                }
                case TRANSACTION_startSessionFlags: {
                    IRfBridgeListener l = IRfBridgeListener.Stub.asInterface(data.readStrongBinder());
                    int r = startSessionFlags(l, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(r);
                    break;
                }
                case TRANSACTION_stopSession:
                    stopSession();
                    reply.writeNoException();
                    break;
                case TRANSACTION_sendFrame: {
                    boolean r = sendFrame(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    break;
                }
                case TRANSACTION_readNode: {
                    String r = readNode(data.readString());
                    reply.writeNoException();
                    reply.writeString(r);
                    break;
                }
                case TRANSACTION_setTxSafety: {
                    // The frame comes before the time, as Proxy.setTxSafety writes them.
                    byte[] unkey = data.createByteArray();
                    boolean r = setTxSafety(unkey, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    break;
                }
                case TRANSACTION_restartRxAudio: {
                    boolean r = restartRxAudio();
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    break;
                }
                case TRANSACTION_setPtt: {
                    boolean r = setPtt(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    break;
                }
                case TRANSACTION_frameSize: {
                    int r = frameSize();
                    reply.writeNoException();
                    reply.writeInt(r);
                    break;
                }
                case TRANSACTION_writeAudio: {
                    boolean r = writeAudio(data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    break;
                }
                case TRANSACTION_status: {
                    String r = status();
                    reply.writeNoException();
                    reply.writeString(r);
                    break;
                }
                default:
                    // Unknown codes go to Binder, which handles the system transaction codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class Proxy implements IRfBridge {
            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return IRfBridge.DESCRIPTOR;
            }

            /**
             * Sends one call and waits for its reply; a remote exception is rethrown here by
             * readException. The caller reads the result from the returned reply, then recycles it.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(IRfBridge.DESCRIPTOR);
                return data;
            }

            private int readInt(Parcel reply) {
                try { return reply.readInt(); } finally { reply.recycle(); }
            }

            private String readString(Parcel reply) {
                try { return reply.readString(); } finally { reply.recycle(); }
            }

            @Override
            public int apiVersion() throws RemoteException {
                return readInt(call(TRANSACTION_apiVersion, start()));
            }

            @Override
            public int startSession(IRfBridgeListener listener) throws RemoteException {
                Parcel d = start();
                d.writeStrongBinder(listener != null ? listener.asBinder() : null);
                return readInt(call(TRANSACTION_startSession, d));
            }

            @Override
            public int startSessionFlags(IRfBridgeListener listener, int flags) throws RemoteException {
                Parcel d = start();
                d.writeStrongBinder(listener != null ? listener.asBinder() : null);
                d.writeInt(flags);
                return readInt(call(TRANSACTION_startSessionFlags, d));
            }

            @Override
            public void stopSession() throws RemoteException {
                call(TRANSACTION_stopSession, start()).recycle();
            }

            @Override
            public boolean sendFrame(byte[] frame) throws RemoteException {
                Parcel d = start();
                d.writeByteArray(frame);
                return readInt(call(TRANSACTION_sendFrame, d)) != 0;
            }

            @Override
            public String readNode(String name) throws RemoteException {
                Parcel d = start();
                d.writeString(name);
                return readString(call(TRANSACTION_readNode, d));
            }

            @Override
            public boolean setTxSafety(byte[] unkey, int maxSilentMs) throws RemoteException {
                Parcel d = start();
                d.writeByteArray(unkey);
                d.writeInt(maxSilentMs);
                return readInt(call(TRANSACTION_setTxSafety, d)) != 0;
            }

            @Override
            public boolean restartRxAudio() throws RemoteException {
                return readInt(call(TRANSACTION_restartRxAudio, start())) != 0;
            }

            @Override
            public boolean setPtt(boolean on) throws RemoteException {
                Parcel d = start();
                d.writeInt(on ? 1 : 0);
                return readInt(call(TRANSACTION_setPtt, d)) != 0;
            }

            @Override
            public int frameSize() throws RemoteException {
                return readInt(call(TRANSACTION_frameSize, start()));
            }

            @Override
            public boolean writeAudio(byte[] pcm) throws RemoteException {
                Parcel d = start();
                d.writeByteArray(pcm);
                return readInt(call(TRANSACTION_writeAudio, d)) != 0;
            }

            @Override
            public String status() throws RemoteException {
                return readString(call(TRANSACTION_status, start()));
            }
        }
    }

    /**
     * A service that refuses everything: no session (-1), no frames, no audio, and an asBinder
     * of null, so it has no binder to hand to another process.
     */
    public static class Default implements IRfBridge {
        @Override public int apiVersion() throws RemoteException { return 0; }
        @Override public int startSession(IRfBridgeListener listener) throws RemoteException { return -1; }
        @Override public int startSessionFlags(IRfBridgeListener listener, int flags) throws RemoteException { return -1; }
        @Override public void stopSession() throws RemoteException { }
        @Override public boolean sendFrame(byte[] frame) throws RemoteException { return false; }
        @Override public String readNode(String name) throws RemoteException { return null; }
        @Override public boolean setTxSafety(byte[] unkey, int maxSilentMs) throws RemoteException { return false; }
        @Override public boolean restartRxAudio() throws RemoteException { return false; }
        @Override public boolean setPtt(boolean on) throws RemoteException { return false; }
        @Override public int frameSize() throws RemoteException { return 0; }
        @Override public boolean writeAudio(byte[] pcm) throws RemoteException { return false; }
        @Override public String status() throws RemoteException { return null; }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * The token that every Proxy call writes and that Stub checks; both processes must use the
     * same string.
     */
    public static String DESCRIPTOR = "com.syvezo.rfhelperbridge.IRfBridge";
}
