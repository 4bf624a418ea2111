/*
 * Runs BrisatoControllerService with a PushManager client bound to it from an activity, against a
 * local server whose push responses are files under the temporary folder. It checks how pushed
 * messages become notifications, image and APK downloads, install intents and update dialogs.
 * serve() starts the server with a server time and an image before each test; start() writes the
 * message list, creates the service, routes the client's bind to it and initializes the client;
 * await() idles the main looper until background work shows its result. Results are read from the
 * notification manager's shadow, the activity's started intents and the ops each push records in
 * the "brisato_stats" preferences.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.InfoActivity;
import com.zenrilix.election.knockout.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
  /**
   * Base64 text the tests decode and serve as the small and big push image responses.
   */
  private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  /**
   * DEBUG value before the test, restored in stop() because AppConfig is a shared instance.
   */
  private boolean debug;
  /**
   * Set only by tests that create the service, so stop() destroys it only then.
   */
  private ServiceController<BrisatoControllerService> controller;
  private BrisatoControllerService service;
  private Activity activity;
  private PushManager client;

  /**
   * The server time 1000 served here is what makes a message with expiretime 1000 count as expired
   * in messageRules.
   */
  @Before public void serve() throws Exception {
    debug = AppConfig.getInstance().DEBUG;
    AppConfig.getInstance().DEBUG = true; // checks at any hour
    LocalServer.start(tmp.getRoot());
    file("PushService/checkpushmessage", "1000".getBytes()); // server time
    file("PushService/getpushimg", Base64.getDecoder().decode(PNG));
  }

  /**
   * The client exits before the service is destroyed, and the server stops only after both.
   */
  @After public void stop() {
    if (client != null) client.exit();
    if (controller != null) controller.destroy();
    LocalServer.stop();
    AppConfig.getInstance().DEBUG = debug;
  }

  private File file(String path, byte[] body) throws Exception {
    File f = new File(tmp.getRoot(), path);
    f.getParentFile().mkdirs();
    return Files.write(f.toPath(), body).toFile();
  }

  /**
   * Unlike KeyMapTest's helper, this fails with "timed out" from inside the loop once 20 seconds
   * pass.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The server offers these messages; the service runs (the host's part of binding done here) and the app's client binds. */
  private void start(String... messages) throws Exception {
    // msgCount is the number of messages given, and the messages are joined into msgList in
    // argument order.
    file("PushService/getpushmessage", ("{\"msgCount\":" + messages.length + ",\"msgList\":["
        + String.join(",", messages) + "]}").getBytes());
    // Only onCreate runs; the binding below is wired by hand instead of through the service
    // lifecycle.
    controller = Robolectric.buildService(BrisatoControllerService.class).create();
    service = controller.get();
    // Any bind to the service's component name now receives the binder this instance returns from
    // onBind, so the client talks to this same service object.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrisatoControllerService.class),
        service.onBind(new Intent("com.brisato.controller.service")));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    client = (PushManager) BrisatoRecomd.getBrisatoRecomdService(activity);
    // Initializing is what binds the client; the tests expect service work to start after it.
    client.initialize();
  }

  /** Clicks the dialog's button; the dialog hands the click on through the main looper. */
  private static void click(Object dialog, int button) {
    ((AlertDialog) dialog).getButton(button).performClick();
    // Idling delivers the click the dialog posted, so its effect is visible on return.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The ops recorded for the push, in order. */
  private static int[] ops(long id) {
    // Reads the "items" JSON array, keeps entries whose id matches and returns their op values in
    // stored order; an empty array means nothing is recorded yet, and bad JSON fails the test.
    try {
      JSONArray items = new JSONArray(new PrefStore(RuntimeEnvironment.getApplication(), "brisato_stats").getStringOrDefault("items", "[]"));
      List<Integer> ops = new ArrayList<>();
      for (int i = 0; i < items.length(); i++) {
        if (items.getJSONObject(i).getLong("id") == id) ops.add(items.getJSONObject(i).getInt("op"));
      }
      return ops.stream().mapToInt(Integer::intValue).toArray();
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * The tests find push id 1 under notification id 1025, id 2 under 1026 and id 5 under 1029.
   */
  @Test public void messageOnServerBecomesNotification() throws Exception {
    start("{\"id\":1,\"type\":1,\"imgid\":5,\"title\":\"Hello\",\"content\":\"News\","
        + "\"url\":\"http://push.server-one.example:8080/news\"}");
    await(() -> shadowOf(notifications).getNotification(1025) != null);
    Notification n = shadowOf(notifications).getNotification(1025);
    assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    // A type 1 message opens its url with ACTION_VIEW.
    assertEquals("http://push.server-one.example:8080/news", open.getDataString());
    // Images go to brisato_push, then the package name, then img, named by imgid.
    assertTrue(new File(app.getFilesDir(), "brisato_push/" + app.getPackageName() + "/img/5.png").exists());
    assertNull(service.pushStore.getPushData(1, null)); // handled once shown
    assertArrayEquals(new int[] {3, 0, 7}, ops(1)); // link opened, notified, image downloaded
    // Stopping the download of a push that is no longer stored does nothing.
    Bundle handled = new Bundle();
    handled.putLong("id", 1);
    // Push 1 has already been removed from the store, so this call only has to return without
    // error.
    client.stopDownload(new PushData(handled));
  }

  @Test public void messageRules() throws Exception {
    start("{\"id\":3,\"type\":3,\"title\":\"Game\",\"packagename\":\"com.example.game\","
            + "\"url\":\"http://push.server-one.example:8080/game.apk\"}",
        "{\"id\":6,\"type\":6}",
        "{\"id\":1,\"type\":1,\"imgid\":11,\"title\":\"Old\",\"expiretime\":\"1000\"}",
        "{\"id\":2,\"type\":2,\"imgid\":12,\"title\":\"Game 2\",\"packagename\":\"com.example.other\"}");
    await(() -> shadowOf(notifications).getNotification(1026) != null);
    // A recommendation opens through the SDK's broadcast; an APK offer waits for its APK (none on a
    // slow network), type 6 clears the package's pushes, an expired message is dropped unfetched.
    Intent open = shadowOf(shadowOf(notifications).getNotification(1026).contentIntent).getSavedIntent();
    // The saved intent carries the push's data as a "data" bundle extra, whose id is 2.
    assertEquals("com.brisato.push.notification", open.getAction());
    assertEquals(2, open.getBundleExtra("data").getLong("id"));
    assertEquals(1, shadowOf(notifications).size());
    // Nothing is left pending: id 3 never got its APK, type 6 cleared the package's pushes, and id
    // 1 was dropped.
    assertTrue(service.pushStore.getPendingPushList(null).isEmpty());
    // An expiretime of 1000 against a server time of 1000 drops the message before its image 11 is
    // fetched.
    assertFalse(new File(app.getFilesDir(), "brisato_push/" + app.getPackageName() + "/img/11.png").exists());
    // Push 2 recorded op 0 (notified) then op 7 (image downloaded).
    assertArrayEquals(new int[] {0, 7}, ops(2));
  }

  /** A message for an app that has no launcher activity opens nothing, so it is dropped unposted. */
  @Test public void messageForAppWithoutLauncherIsDropped() throws Exception {
    // An installed package with no launcher activity, registered with the service as a client app.
    PackageInfo host = new PackageInfo();
    host.packageName = "com.example.host";
    host.applicationInfo = new ApplicationInfo();
    host.applicationInfo.packageName = host.packageName;
    shadowOf(app.getPackageManager()).installPackage(host);
    file("PushService/getpushmessage", "{\"msgCount\":1,\"msgList\":[{\"id\":8,\"type\":1,\"title\":\"News\"}]}".getBytes());
    controller = Robolectric.buildService(BrisatoControllerService.class).create();
    service = controller.get();
    CmdMessage register = new CmdMessage(12); // the app's client registers it with the service
    register.putString("pkg", host.packageName);
    service.handleCommand(register);
    // Any op for id 8 shows the service has processed the message; only then is the absence of a
    // notification meaningful.
    await(() -> ops(8).length > 0);
    assertEquals(0, shadowOf(notifications).size());
    assertNull(service.pushStore.findPushData(8));
  }

  @Test public void iconSetBeforeInitializeIsHandedToTheService() {
    client = (PushManager) BrisatoRecomd.getBrisatoRecomdService(Robolectric.buildActivity(Activity.class).setup().get());
    client.setIconResource(R.drawable.ic_notification);
    client.initialize();
    // The icon set before initialize reaches the service as the "iconResId" extra of the service
    // start intent.
    assertEquals(R.drawable.ic_notification, shadowOf(app).getNextStartedService().getIntExtra("iconResId", -1));
    // a stored value that is missing reads as the caller's default
    assertEquals(5, new PrefStore(app, "brisato_push").getIntOrDefault("missing", 5));
  }

  /**
   * Calling start() with no messages still schedules a check.
   */
  @Test public void destroyedServiceSchedulesNoMoreChecks() throws Exception {
    start();
    // The service's private handler is read by reflection so its queued message with what 1024 can
    // be seen.
    Handler checks = ReflectionHelpers.getField(service, "handler");
    assertTrue(checks.hasMessages(1024));
    controller.destroy();
    controller = null;
    // Destroying the service removed the scheduled check.
    assertFalse(checks.hasMessages(1024));
  }

  /** Recommendations of other apps are kept in the unit of the app they were fetched for. */
  @Test public void recommendationOpensFromItsOwnersUnit() throws Exception {
    // The APK body that both recommendations 2 and 5 link to, 1000 bytes.
    file("puzzler.apk", new byte[1000]);
    file("PushService/getpushbigimg", Base64.getDecoder().decode(PNG));
    start("{\"id\":2,\"type\":2,\"imgid\":12,\"title\":\"Puzzler\",\"packagename\":\"com.example.puzzler\","
            + "\"url\":\"http://push.server-one.example:8080/puzzler.apk\"}",
        "{\"id\":4,\"type\":2,\"bigimgid\":13,\"title\":\"Racer\",\"packagename\":\"com.example.racer\"}",
        "{\"id\":5,\"type\":2,\"imgid\":12,\"title\":\"Sorter\",\"packagename\":\"com.example.sorter\","
            + "\"url\":\"http://push.server-one.example:8080/puzzler.apk\"}");
    // Waits for the notification of push 5 and for the big image of push 4, which has no
    // notification awaited here.
    await(() -> shadowOf(notifications).getNotification(1029) != null && client.isExistRecomdImg());
    String unit = app.getFilesDir() + "/brisato_push/" + app.getPackageName() + "/";
    // Tapping the notification downloads the APK into the owner's folder and starts its install.
    shadowOf(notifications).getNotification(1026).contentIntent.send();
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    // Although 2 and 5 share a url, each download is saved under its own push id in the app's
    // folder: 2.apk here and 5.apk below.
    assertEquals(unit + "2.apk", shadowOf(activity).getNextStartedActivity().getData().getPath());
    // A later tap on another recommendation downloads and installs that one.
    shadowOf(notifications).getNotification(1029).contentIntent.send();
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals(unit + "5.apk", shadowOf(activity).getNextStartedActivity().getData().getPath());
    // The big image opens in the guide screen's image view.
    client.showRecomdImg();
    Intent guide = shadowOf(activity).getNextStartedActivity();
    assertEquals(InfoActivity.class.getName(), guide.getComponent().getClassName());
    assertEquals(2, guide.getIntExtra("view", -1));
    // bigimgid 13 is saved as 13.png directly in the unit folder, not under img.
    assertEquals(unit + "13.png", guide.getStringExtra("push_path"));
  }

  /**
   * A type 4 update message; %s takes the hash of the served APK as md5filename.
   */
  private static final String UPDATE = "{\"id\":7,\"type\":4,\"title\":\"Update\",\"content\":\"Version 2 is here\","
      + "\"version\":2,\"url\":\"http://push.server-one.example:8080/app.apk\",\"md5filename\":\"%s\"}";

  /** The service has fetched the update; the app starts again and its client shows the update dialog. */
  private UpdateManager updateDialog() throws Exception {
    // The hash is taken from the very file the server serves, so the downloaded APK matches
    // md5filename.
    byte[] apk = new byte[1000];
    file("app.apk", apk);
    start(String.format(UPDATE, FileHasher.computeHash(new File(tmp.getRoot(), "app.apk"))));
    await(() -> client.isExistUpdate());
    // A new client from the same activity stands for the app starting again; it finds the stored
    // update and shows the dialog once the looper is idled.
    client.exit();
    client = (PushManager) BrisatoRecomd.getBrisatoRecomdService(activity);
    client.initialize();
    shadowOf(Looper.getMainLooper()).idle();
    return client.recomdUiManager;
  }

  @Test public void updateShowsDialogDownloadsAndStartsInstall() throws Exception {
    UpdateManager ui = updateDialog();
    // Each change as the client got it: state, percent, and the progress its dialog took from it.
    List<String> changes = new ArrayList<>();
    // For state 102 the entry also records the progress dialog's value at that moment, so each
    // step can be compared with the percent.
    client.setDownalodProcessListener((type, state, pkg, task) -> changes.add(state + ":" + task.percent
        + (state == 102 ? ":" + ui.progressDialog.getProgress() : "")));
    AlertDialog update = (AlertDialog) ui.messageDialog;
    assertEquals("Update", shadowOf(update).getTitle().toString());
    assertEquals("Version 2 is here", shadowOf(update).getMessage().toString());
    click(update, DialogInterface.BUTTON_POSITIVE);
    assertTrue(ui.progressDialog.isShowing());
    // BACK asks to confirm; declining keeps the download going.
    ui.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // The confirm dialog's message is string 0 of ControllerDevice for this activity.
    assertEquals(ControllerDevice.getString(activity, 0), shadowOf((AlertDialog) ui.confirmDialog).getMessage().toString());
    // Declining the cancel leaves the download running until the install intent is started.
    click(ui.confirmDialog, DialogInterface.BUTTON_NEGATIVE);
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent install = shadowOf(activity).getNextStartedActivity();
    File apk = new File(app.getFilesDir(), "brisato_push/" + app.getPackageName() + "/7.apk");
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(apk.getPath(), install.getData().getPath());
    assertEquals(1000, apk.length());
    // The first two changes are states 100 and 101 at percent 0.
    assertEquals("100:0", changes.get(0));
    assertEquals("101:0", changes.get(1));
    // Every middle change must be state 102 with a percent above the previous one and equal to the
    // dialog's progress; for example 102:40:40 after 102:25:25 passes, 102:40:38 fails.
    for (int i = 2, last = 0; i < changes.size() - 1; i++) {
      String[] change = changes.get(i).split(":");
      assertEquals(changes.toString(), "102", change[0]);
      assertTrue(changes.toString(), Integer.parseInt(change[1]) > last);
      assertEquals(change[1], change[2]);
      last = Integer.parseInt(change[1]);
    }
    // The sequence ends with 102 at 100 percent and then 103 at 100, after which the progress
    // dialog is closed at 100.
    assertEquals("102:100:100", changes.get(changes.size() - 2));
    assertEquals("103:100", changes.get(changes.size() - 1));
    assertEquals(100, ui.progressDialog.getProgress());
    assertFalse(ui.progressDialog.isShowing());
    // Push 7 recorded 7 (downloaded) then 9 (install started).
    assertArrayEquals(new int[] {7, 9}, ops(7)); // downloaded, install started
    // Ignoring the push drops it from the service's store.
    client.handlePushData(7, false);
    assertFalse(client.isExistUpdate());
  }

  @Test public void cancelConfirmedStopsTheDownload() throws Exception {
    UpdateManager ui = updateDialog();
    click(ui.messageDialog, DialogInterface.BUTTON_POSITIVE);
    ui.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // Confirming the cancel drops the progress dialog, removes the "update" task and finishes the
    // activity.
    click(ui.confirmDialog, DialogInterface.BUTTON_POSITIVE);
    assertNull(ui.progressDialog);
    assertNull(service.downloader.findTask("update"));
    assertTrue(activity.isFinishing());
    // Op 8, download cancelled, is the first op recorded for push 7.
    assertEquals(8, ops(7)[0]); // download cancelled
    // Idles for 2.5 seconds, longer than the download takes, so a download that went on would have
    // started an install by now.
    long end = System.currentTimeMillis() + 2500; // longer than the download takes
    while (System.currentTimeMillis() < end) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertNull(shadowOf(activity).peekNextStartedActivity());
    // No install intent was started and no partial 7.apk is left behind.
    assertFalse(new File(app.getFilesDir(), "brisato_push/" + app.getPackageName() + "/7.apk").exists());
  }
}
