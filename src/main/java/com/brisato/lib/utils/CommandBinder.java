package com.brisato.lib.utils;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * The binder a CmdService returns: sendCommand is answered by handleRequest, sendCommandForResults
 * by handleArrayRequest, sendMessage goes to the service's handleCommand, and a registered callback
 * becomes one of the service's clients. Subclasses answer the requests; the base answers null.
 */
class CommandBinder extends ICmdService.Stub {
    private CmdService cmdService;

    public CommandBinder(CmdService service) {
        cmdService = service;
    }

    public Bundle[] getTvPushList(int limit) throws RemoteException {
        return null;
    }

    public Bundle getPushBundle(int type, long id) throws RemoteException {
        return null;
    }

    public void onBundleReceived(Bundle bundle) throws RemoteException {
        if (bundle != null) {
            cmdService.handleCommand(new CmdMessage(bundle));
        }
    }

    public void onClientBound(ClientCallback client) throws RemoteException {
        cmdService.addClient(client);
    }

    public Bundle handleRequest(int type, Bundle params) throws RemoteException {
        return null;
    }

    public Bundle[] handleArrayRequest(int type, Bundle param) throws RemoteException {
        return null;
    }

    @Override
    public final Bundle sendCommand(int cmd, Bundle data) throws RemoteException {
        return handleRequest(cmd, data);
    }

    @Override
    public final Bundle[] sendCommandForResults(int cmd, Bundle data) throws RemoteException {
        return handleArrayRequest(cmd, data);
    }

    @Override
    public final void sendMessage(Bundle data) throws RemoteException {
        onBundleReceived(data);
    }

    @Override
    public final void registerCallback(ClientCallback callback) throws RemoteException {
        onClientBound(callback);
    }

    @Override
    public final void unregisterCallback(ClientCallback callback) throws RemoteException {
        cmdService.removeClient(callback);
    }
}
