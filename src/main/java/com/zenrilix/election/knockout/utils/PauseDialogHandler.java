package com.zenrilix.election.knockout.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Main-thread handler for dialogs: while the activity is paused, messages and posted tasks are held
 * back and delivered on resume, so no dialog is shown on a stopped window.
 */
public class PauseDialogHandler extends Handler {
  private final List<Message> held = new ArrayList<>();
  private boolean paused;

  public PauseDialogHandler() {
    super(Looper.getMainLooper());
  }

  public void pause() {
    paused = true;
  }

  public void resume() {
    paused = false;
    while (!held.isEmpty()) {
      sendMessage(held.remove(0));
    }
  }

  @Override public void dispatchMessage(Message msg) {
    if (paused) {
      held.add(Message.obtain(msg));
    } else {
      super.dispatchMessage(msg);
    }
  }
}
