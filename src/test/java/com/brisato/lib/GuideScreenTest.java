/*
 * Opens InfoActivity with a "view" extra and checks what each view number shows and which input
 * finishes it. Views are found by walking the decor view tree depth first, so image(), find() and
 * the index they take rely on the order views appear in that tree. The second test binds a
 * recording ICmdService for the BrisatoControllerService component and compares the calls a push
 * image makes over its life. It also checks that screens with a missing image file, no extras or
 * an unknown view number finish at once.
 */
package com.brisato.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisato.lib.controller.InfoActivity;
import com.brisato.lib.utils.BrisatoControllerService;
import com.brisato.lib.utils.ClientCallback;
import com.brisato.lib.utils.ICmdService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** InfoActivity's guide screens. */
@RunWith(RobolectricTestRunner.class)
public class GuideScreenTest {
  /**
   * Holds the push image files written by pushImage().
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * setup() takes the activity through create, start and resume; idling the main looper then runs
   * work it posted, so views are in place before the assertions.
   */
  static ActivityController<InfoActivity> open(Intent extras) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtras(extras);
    ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return screen;
  }

  static Intent view(int view) {
    return new Intent().putExtra("view", view);
  }

  /**
   * Returns the nth match in depth-first order, parent before children; it throws
   * IndexOutOfBoundsException when fewer than nth + 1 views of that type exist.
   */
  static <T extends View> T find(View v, Class<T> type, int nth) {
    List<View> found = new ArrayList<>();
    collect(v, type, found);
    return type.cast(found.get(nth));
  }

  static void collect(View v, Class<?> type, List<View> found) {
    if (type.isInstance(v)) found.add(v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
  }

  /**
   * Throws ClassCastException if the image view holds anything other than a BitmapDrawable.
   */
  static Bitmap image(InfoActivity screen, int nth) {
    return ((BitmapDrawable) find(screen.getWindow().getDecorView(), ImageView.class, nth).getDrawable()).getBitmap();
  }

  /**
   * Event and down times are zero and device id is 1; only the key code and source vary between
   * calls.
   */
  static KeyEvent key(int code, int source) {
    return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0, 0, source);
  }

  /**
   * A 6 by 4 PNG, so a width of 6 tells the push image apart from the guide asset, whose width is
   * 64.
   */
  String pushImage() throws Exception {
    File png = tmp.newFile("7.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return png.getAbsolutePath();
  }

  @Test public void eachViewShowsThroughInfoActivityAndCloses() throws Exception {
    // 0: the guide image (the placeholder asset); closes on a controller key.
    InfoActivity guide = open(view(0)).get();
    // Width 64 comes from the bundled guide image.
    assertEquals(64, image(guide, 0).getWidth());
    assertTrue(guide.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD)));
    assertTrue(guide.isFinishing());

    // 1: more games, a web page with a loading prompt; closes on the controller's SELECT only.
    InfoActivity games = open(view(1)).get();
    // The games screen is the first WebView in the tree and the loading prompt the first TextView.
    WebView page = find(games.getWindow().getDecorView(), WebView.class, 0);
    assertEquals("http://games.example:8080/moregames/index.html", shadowOf(page).getLastLoadedUrl());
    assertEquals("Loading...", find(games.getWindow().getDecorView(), TextView.class, 0).getText().toString());
    games.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
    assertFalse(games.isFinishing());
    games.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_SELECT, InputDevice.SOURCE_GAMEPAD));
    assertTrue(games.isFinishing());

    // 2: the push image of "push_path"; closes on a touch.
    InfoActivity push = open(view(2).putExtra("push_path", pushImage())).get();
    // Width 6 shows the file from "push_path" was decoded, not the guide asset.
    assertEquals(6, image(push, 0).getWidth());
    long now = SystemClock.uptimeMillis();
    // Below the title bar, beside the image.
    float bottom = push.getWindow().getDecorView().getHeight() - 1;
    push.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, bottom, 0));
    assertTrue(push.isFinishing());

    // 3: the guide image twice side by side (3D); closes on back.
    InfoActivity guide3d = open(view(3)).get();
    // Index 1 is the second image view, the right-hand copy of the guide image.
    assertEquals(64, image(guide3d, 1).getWidth());
    guide3d.dispatchKeyEvent(key(KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD));
    assertTrue(guide3d.isFinishing());
  }

  @Test public void pushImageReportsAPushServiceShownPushAndMissingScreensCloseAtOnce() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    List<String> calls = new ArrayList<>();
    // Binding to the BrisatoControllerService component now yields this stub, which logs each call
    // with its command number and the "id" or "cmd" extra.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrisatoControllerService.class),
        new ICmdService.Stub() {
          public Bundle sendCommand(int cmd, Bundle data) { calls.add("request " + cmd + " " + data.getInt("id")); return null; }
          public Bundle[] sendCommandForResults(int cmd, Bundle data) { return null; }
          public void sendMessage(Bundle data) { calls.add("message " + data.getInt("cmd")); }
          public void registerCallback(ClientCallback callback) { calls.add("register"); }
          public void unregisterCallback(ClientCallback callback) { calls.add("unregister"); }
        });
    String path = pushImage();
    ActivityController<InfoActivity> fromService = open(view(2).putExtra("push_path", path).putExtra("push_id", 5).putExtra("source", 1));
    fromService.get().dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
    // Driving the lifecycle to destroy is what produces the final unregister call.
    fromService.pause().stop().destroy();
    assertEquals("[register, message 12, request 6 5, unregister]", calls.toString());

    calls.clear();
    ActivityController<InfoActivity> fromApp = open(view(2).putExtra("push_path", path).putExtra("push_id", 5));
    fromApp.get().dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
    assertTrue(fromApp.get().isFinishing());
    assertEquals("[register, message 12]", calls.toString());

    // A push path with no file behind it, an intent with no extras and view number 4 each make the
    // screen finish during setup.
    assertTrue(open(view(2).putExtra("push_path", tmp.getRoot() + "/none.png")).get().isFinishing());
    assertTrue(open(new Intent()).get().isFinishing());
    assertTrue(open(view(4)).get().isFinishing());
  }
}
