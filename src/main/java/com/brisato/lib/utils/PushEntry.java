package com.brisato.lib.utils;

import android.os.Bundle;

/**
 * A component a package asks the service to check (PushService.syncCheckComponent): the package and
 * one receiver action.
 */
final class PushEntry {
    final String pkg;
    final String action;

    PushEntry(Bundle b) {
        pkg = b.getString("pkg");
        action = b.getString("action");
    }
}
