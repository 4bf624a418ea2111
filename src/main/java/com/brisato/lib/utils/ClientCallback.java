package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A bound client's callback: the service sends its commands through onCommandReceived. In-process
 * only, like ICmdService.
 */
public interface ClientCallback extends IInterface {

    void onCommandReceived(Bundle bundle) throws RemoteException;

    String getPackage() throws RemoteException;

    abstract class Stub extends Binder implements ClientCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
