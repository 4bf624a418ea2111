/*
 * Binder interface between the SDK client and the command service. It carries commands that return
 * one Bundle or an array, one-way messages, and callback registration.
 */
package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The command service's binder interface. Client and service share one process, so the Stub
 * hands itself out through queryLocalInterface and nothing is marshalled.
 */
public interface ICmdService extends IInterface {

    Bundle sendCommand(int cmd, Bundle data) throws RemoteException;

    Bundle[] sendCommandForResults(int cmd, Bundle data) throws RemoteException;

    void sendMessage(Bundle data) throws RemoteException;

    void registerCallback(ClientCallback callback) throws RemoteException;

    void unregisterCallback(ClientCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ICmdService {
        private static final String DESCRIPTOR = "com.brisato.lib.utils.ICmdService";

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface on it returns
            // the Stub itself.
            attachInterface(this, DESCRIPTOR);
        }

        public static ICmdService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICmdService) {
                return (ICmdService) local;
            }
            // A binder from another process has no local interface here, so asInterface returns
            // null instead of a proxy.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
