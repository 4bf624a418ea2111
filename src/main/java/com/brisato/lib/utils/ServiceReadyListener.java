package com.brisato.lib.utils;

/**
 * Told when the client has bound to the service (success true) or failed to.
 */
public interface ServiceReadyListener {
    void onServiceReady(Object source, boolean success);
}
