package com.brisato.lib.utils;

import android.os.Bundle;

/**
 * A component a package asks the service to check (PushService.syncCheckComponent). Nothing here
 * checks components, so it keeps nothing of the bundle.
 */
final class PushEntry {
    PushEntry(Bundle b) {
    }
}
