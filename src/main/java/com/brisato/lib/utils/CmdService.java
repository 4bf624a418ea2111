package com.brisato.lib.utils;

import android.app.Service;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * A Service that takes CmdMessages from its clients (handleCommand) and sends CmdMessages to every
 * bound client through its ClientCallback.
 */
public abstract class CmdService extends Service {
    private final List<ClientCallback> clients = new ArrayList<ClientCallback>();

    final void addClient(ClientCallback client) {
        synchronized (clients) {
            if (client != null && !clients.contains(client)) {
                clients.add(client);
            }
        }
    }

    final void removeClient(ClientCallback client) {
        synchronized (clients) {
            clients.remove(client);
        }
    }

    /**
     * Called for each message a client sends. The base handles nothing.
     */
    protected void handleCommand(CmdMessage cmd) {
    }

    public void sendCommand(CmdMessage cmd) {
        List<ClientCallback> copy;
        synchronized (clients) {
            copy = new ArrayList<ClientCallback>(clients);
        }
        for (ClientCallback client : copy) {
            try {
                client.onCommandReceived(cmd.data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
