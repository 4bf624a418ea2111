package com.brisato.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisato.lib.controller.Controller;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.InfoActivity;
import com.brisato.lib.controller.OnKeyListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The controller SDK as an app uses it, with Robolectric as the Android host: an activity takes its
 * controller service, a gamepad key reaches its listener, then it opens a guide screen. Prints what
 * came up. Run it with `mvn -q test -Dtest=SdkExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
  @Test public void controllerAndGuide() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ControllerService controller = Controller.getControllerService(activity);
    controller.setControllerServiceListener(ok -> System.out.println("controller service ready: " + ok));
    controller.setKeyListener(new OnKeyListener() {
      @Override public void onControllerKeyDown(int player, int keyCode, ControllerKeyEvent event) {
        System.out.println("key down: player " + player + ", key code " + keyCode);
      }

      @Override public void onControllerKeyUp(int player, int keyCode, ControllerKeyEvent event) {
        System.out.println("key up: player " + player + ", key code " + keyCode);
      }
    });
    controller.register();

    // What the activity's dispatchKeyEvent hands the service when a gamepad button is pressed.
    long now = SystemClock.uptimeMillis();
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      controller.handleExternalInput(new KeyEvent(now, now, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0,
          InputDevice.SOURCE_GAMEPAD));
    }

    // The guide screen; Robolectric starts no activity by itself, so the host's part is done here.
    activity.startActivity(new Intent(activity, InfoActivity.class).putExtra("view", 0));
    Intent started = shadowOf(activity).getNextStartedActivity();
    InfoActivity guide = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    View content = ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
    ImageView image = (ImageView) ((ViewGroup) content).getChildAt(0);
    System.out.println("guide screen: InfoActivity view " + started.getIntExtra("view", -1) + " shows "
        + content.getClass().getSimpleName() + " > " + image.getClass().getSimpleName() + " "
        + ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() + "x"
        + ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    guide.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 1, 0, 0,
        InputDevice.SOURCE_GAMEPAD));
    System.out.println("a gamepad key closes it: finishing=" + guide.isFinishing());
    controller.unregister();
  }
}
