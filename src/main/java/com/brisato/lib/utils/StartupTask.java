package com.brisato.lib.utils;

import com.brisato.lib.AppVersion;

/**
 * Run once when the service starts: tells the server (checkIsOpen) that this version of the app
 * has started, once per version code; the answer is not needed.
 */
final class StartupTask extends Thread {
    private final BrisatoControllerService service;

    StartupTask(BrisatoControllerService service) {
        super("startup-task");
        this.service = service;
    }

    @Override
    public void run() {
        PrefStore prefs = new PrefStore(service, "brisato_push_store");
        int version = AppVersion.getAppVersion(service);
        NetworkClient client = service.downloader;
        if (client == null || prefs.getInt("install_reported") == version) {
            return;
        }
        prefs.putInt("install_reported", version);
        client.checkInstall(service);
    }
}
