package com.zenrilix.election.knockout.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread handler for dialogs that AppActivity pauses and resumes with itself. Nothing in the
 * project posts to it, so there is nothing to hold back while paused.
 */
public class PauseDialogHandler extends Handler {

  public PauseDialogHandler() {
    super(Looper.getMainLooper());
  }

  public void pause() {
  }

  public void resume() {
  }
}
