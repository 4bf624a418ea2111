package com.zenrilix.election.knockout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts AppActivity the way the launcher does and records the "game:" lines that the
 * native stand-in prints for each call that reaches the game. Close it to restore System.out.
 */
public final class GameRun implements AutoCloseable {
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private final PrintStream original = System.out;
  public final ActivityController<AppActivity> controller;
  public final AppActivity activity;

  public GameRun() {
    System.setOut(new PrintStream(printed, true));
    controller = Robolectric.buildActivity(AppActivity.class).setup();
    activity = controller.get();
  }

  /** What reached the game so far, once the GL thread has run everything queued before this call. */
  public String game() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    activity.runOnGLThread(done::countDown);
    done.await(5, TimeUnit.SECONDS);
    return printed.toString();
  }

  /** Forgets what was printed so far. */
  public void clear() throws InterruptedException {
    game();
    printed.reset();
  }

  @Override public void close() {
    System.setOut(original);
  }
}
