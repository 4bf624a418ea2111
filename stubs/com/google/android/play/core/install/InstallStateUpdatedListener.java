// Stand-in for Play Core's InstallStateUpdatedListener: told of each update download state.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
