/*
 * Checks that key and stick events handed to a registered controller service reach its listeners
 * with player numbers and key-map translation. It also checks that non-gamepad input, a disabled
 * or unregistered service and D-pad mode hand input back unhandled, and that the exit manager
 * finishes the activity on BACK. Each test builds a plain activity, gets and registers its service
 * through registered(), feeds events made by key() and stick(), and compares the listener's log
 * `seen` as one string. The key-map singleton is reset before every test, and the first test
 * writes a map file and waits for the load message before sending input.
 */
package com.brisato.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.lib.controller.Controller;
import com.brisato.lib.controller.ControllerFiles;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.ExitManager;
import com.brisato.lib.controller.OnKeyListener;
import com.brisato.lib.controller.OnSimpleStickListener;
import com.brisato.lib.utils.ControllerKeyMapManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller input. NativeControllerActivity cannot be created under Robolectric:
 * NativeActivity.onCreate casts the class loader to dalvik.system.BaseDexClassLoader (to find its
 * native library) before the subclass's own onCreate runs; so the tests follow its path on a plain
 * Activity: its service's handleExternalInput first, then the exit manager, for keys and results.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerInputTest {
  /**
   * Listener log, one entry per callback as "down|up player code" or "left|right player x y";
   * tests compare its toString and clear it between phases.
   */
  private final List<String> seen = new ArrayList<>();
  /**
   * One instance serves as both key listener and simple-stick listener for every service
   * registered here.
   */
  private final Listener listener = new Listener();

  /**
   * Exits the key-map manager singleton so that each test starts with no map loaded, whatever test
   * ran before it.
   */
  @Before public void noKeyMapLoaded() {
    ControllerKeyMapManager.getInstance(RuntimeEnvironment.getApplication(), null).exit();
  }

  /** A key map the way the server serves it: device "Pad" maps BUTTON_1 to BUTTON_A. */
  static void writeKeyMap(Context context) throws Exception {
    // The file goes to the key-map directory and file name from ControllerFiles, the same path
    // KeyMapTest checks after a download.
    File file = new File(ControllerFiles.getKeyMapDir(context) + ControllerFiles.keyMapFileName);
    file.getParentFile().mkdirs();
    try (FileWriter out = new FileWriter(file)) {
      // The comment of 20000 x characters pushes the file past 20000 bytes; KeyMapTest shows that
      // a file of exactly 20000 bytes is deleted unread, so without this padding the map would not
      // load.
      out.write("<keymap time=\"1\" version=\"1\"><device name=\"Pad\" driver=\"4\">"
          + "<key from=\"" + KeyEvent.KEYCODE_BUTTON_1 + "\" to=\"" + KeyEvent.KEYCODE_BUTTON_A + "\"/>"
          + "</device><!--" + "x".repeat(20000) + "--></keymap>");
    }
  }

  /**
   * Both listeners are set before register(), and the service returned is the one
   * getControllerService gives for this activity, as the first test asserts with assertSame.
   */
  ControllerService registered(Activity activity) throws Exception {
    ControllerService service = Controller.getControllerService(activity);
    service.setKeyListener(listener);
    service.setSimpleStickListener(listener);
    service.register();
    return service;
  }

  /**
   * Polls at most 100 times, 20 ms apart (about two seconds), idling the main looper each round so
   * that callbacks posted by the loader run; it stops early once the loaded message is logged and
   * never fails by itself, leaving that to the assertion after it.
   */
  static void awaitKeyMap() throws Exception {
    for (int i = 0; i < 100 && ShadowLog.getLogsForTag("BRISATO SDK").stream()
        .noneMatch(log -> log.msg.equals("CONTROLLER SERVICE: KEY MAP LOADED")); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * Repeat count, meta state, scan code and flags are zero; the shadow device gets the given name,
   * the name the key map's device entries are looked up by.
   */
  static KeyEvent key(int action, int code, int source, int deviceId, String deviceName) {
    long now = SystemClock.uptimeMillis();
    KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, deviceId, 0, 0, source);
    shadowOf(event).setDevice(ShadowInputDevice.makeInputDeviceNamed(deviceName));
    return event;
  }

  /**
   * One pointer carries X and Y for the left stick and Z and RZ for the right, as the first test's
   * expected log shows; device id 7 matches the id of that test's keys, so the stick counts as the
   * same player.
   */
  static MotionEvent stick(int source, float x, float y, float z, float rz) {
    MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
    props.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    coords.setAxisValue(MotionEvent.AXIS_X, x);
    coords.setAxisValue(MotionEvent.AXIS_Y, y);
    coords.setAxisValue(MotionEvent.AXIS_Z, z);
    coords.setAxisValue(MotionEvent.AXIS_RZ, rz);
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {props},
        new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 7, 0, source, 0);
  }

  /**
   * The ready callback fires once with true after register and the map load; the log is cleared so
   * only input callbacks are compared afterwards.
   */
  @Test public void gamepadKeysAndSticksReachTheRegisteredServicesListenersWhileEnabled() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    writeKeyMap(activity);
    ControllerService service = Controller.getControllerService(activity);
    service.setControllerServiceListener(ok -> seen.add("ready " + ok));
    assertSame(service, registered(activity));
    awaitKeyMap();
    assertEquals("[ready true]", seen.toString());
    seen.clear();

    int pad = InputDevice.SOURCE_GAMEPAD;
    // BUTTON_1 from "Pad" is translated by the map to BUTTON_A, so both down and up report key
    // code 96 for player 0.
    assertTrue(service.handleExternalInput(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, pad, 7, "Pad")));
    assertTrue(service.handleExternalInput(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_1, pad, 7, "Pad")));
    // One move reports both sticks: left gets 0.5 and -0.25 from X and Y, right gets 1.0 and 0.0
    // from Z and RZ.
    assertTrue(service.handleExternalInput(stick(InputDevice.SOURCE_JOYSTICK, 0.5f, -0.25f, 1f, 0f)));
    assertEquals("[down 0 96, up 0 96, left 0 0.5 -0.25, right 0 1.0 0.0]", seen.toString());

    seen.clear();
    // While disabled, the service returns false for keys and sticks and calls no listener.
    service.setEnable(false);
    assertFalse(service.handleExternalInput(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, pad, 7, "Pad")));
    assertFalse(service.handleExternalInput(stick(InputDevice.SOURCE_JOYSTICK, 1f, 1f, 1f, 1f)));
    service.setEnable(true);
    // Enabling again is not enough once unregistered: the key is refused, nothing is logged, and
    // getControllerService then hands out a new instance.
    service.unregister();
    assertFalse(service.handleExternalInput(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, pad, 7, "Pad")));
    assertEquals("[]", seen.toString());
    assertNotSame(service, Controller.getControllerService(activity));
  }

  @Test public void onlyGamepadInputIsTakenPlayersInOrderAndDpadModeLeavesTheDpad() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ControllerService service = registered(activity);
    // Keyboard and touchscreen sources come back false and log nothing.
    assertFalse(service.handleExternalInput(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD, 1, "Keys")));
    assertFalse(service.handleExternalInput(stick(InputDevice.SOURCE_TOUCHSCREEN, 1f, 1f, 1f, 1f)));
    // A device the key map does not know keeps its codes; the second device is player 1.
    service.handleExternalInput(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, InputDevice.SOURCE_JOYSTICK, 3, "Other"));
    // Device 3 sent first and is player 0; device 4 has the same name but is player 1, and
    // BUTTON_B keeps its code 97 because "Other" has no map entry.
    service.handleExternalInput(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD, 4, "Other"));
    // After startDpadMode(0), a DPAD_UP from device 3 returns false and records nothing, while its
    // BUTTON_A still arrives as 96 for player 0.
    service.getDpadService().startDpadMode(0);
    assertFalse(service.handleExternalInput(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, InputDevice.SOURCE_DPAD, 3, "Other")));
    assertTrue(service.handleExternalInput(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD, 3, "Other")));
    assertEquals("[down 0 188, down 1 97, down 0 96]", seen.toString());
  }

  /**
   * No service is registered here; the exit manager is used directly: BUTTON_A and a result with
   * request code 1 are not handled, and a BACK press is consumed and finishes the activity.
   */
  @Test public void exitManagerLeavesOnBackAndPassesActivityResults() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ExitManager exit = Controller.getControllerService(activity).getExitManager();
    assertFalse(exit.handleKeyEvent(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN));
    assertFalse(exit.handleActivityResult(1, Activity.RESULT_OK));
    assertFalse(activity.isFinishing());
    assertTrue(exit.handleKeyEvent(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
    assertTrue(activity.isFinishing());
  }

  /**
   * Appends each callback with its player order; the ControllerKeyEvent argument is not recorded.
   */
  class Listener implements OnKeyListener, OnSimpleStickListener {
    @Override public void onControllerKeyDown(int order, int keyCode, ControllerKeyEvent event) {
      seen.add("down " + order + " " + keyCode);
    }

    @Override public void onControllerKeyUp(int order, int keyCode, ControllerKeyEvent event) {
      seen.add("up " + order + " " + keyCode);
    }

    @Override public void onLeftStickChanged(int order, float x, float y) {
      seen.add("left " + order + " " + x + " " + y);
    }

    @Override public void onRightStickChanged(int order, float x, float y) {
      seen.add("right " + order + " " + x + " " + y);
    }
  }
}
