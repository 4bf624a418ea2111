package com.brisato.lib.utils;

/**
 * What UpdateManager asks about the pushes it shows: their package units, the version and
 * install checks, and where it reports stats, handled pushes and package changes.
 */
interface PushDataListener {
    PkgUnit getPkgUnit(String ref);

    void addStatItem(long id, int op);

    /** Positive when the pushed package is newer than the installed one, negative when not. */
    int checkUpdateVersion(PushData data, String ref);

    /** Negative when the push must not be shown for ref, positive when its files are ready. */
    int checkInstallState(PushData data, String ref);

    /** The push was handled: it is dropped from the store. */
    void onPushProcessed(long id, boolean includeFile);

    /** A package was added or removed: its unit and pushes are dropped. */
    void removeCheckUnit(String ref);
}
