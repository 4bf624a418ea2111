package com.brisato.lib.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.AppVersion;
import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.IntentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service acts as its own listener for key-map loading, network state, download progress and
 * download control; onCreate registers it with the NetworkClient, the UpdateManager and the
 * ControllerKeyMapManager.
 */
public class BrisatoControllerService extends CmdService  implements ControllerKeyMapManager.KeyMapLoadListener,
    ControllerInfoListener, PushDataListener, DownloadListener, ServiceTag, DownloadControl {

  /**
   * Posted five minutes (300000 ms) after a check request fails (checkType 0, code -1) and re-runs
   * scheduleCheck for that package, so the retry is still subject to scheduleCheck's time window
   * and its 10-second throttle.
   */
  final class CheckInfoRetry implements Runnable {
      private BrisatoControllerService service;
      private String pkgName;

      public CheckInfoRetry(String pkgName) {
          this.service = BrisatoControllerService.this;
          this.pkgName = pkgName;
      }

      @Override
      public void run() {
          // onDestroy sets retryTasks to null, so a retry that fires after the service has been
          // destroyed does nothing.
          if (service.retryTasks != null && service.pushStore != null) {
              if (service.retryTasks != null){
                  // The task removes itself before the package checks, so a retry that gives up
                  // early is still dropped from the list that onDestroy walks.
                  service.retryTasks.remove(this);
              }
              if (pkgName == null) {
                  return ;
              }
              // The package may have been unregistered in the meantime (command 15 or
              // removeCheckUnit); if so, the retry ends quietly.
              PkgUnit unit = service.pushStore.getPkgUnit(pkgName);
              if (unit == null) {
                  return ;
              }
              Log.v(service.logTag, "retry check controller info[" + pkgName + "]");
              service.scheduleCheck(pkgName);
          }
      }
  }

  /**
   * Posted five minutes after a message-list request fails (checkType 1, code -1); unlike
   * CheckInfoRetry, it calls sendControllerInfo directly, with no time-window or throttle gate.
   */
  final class GetInfoRetry implements Runnable {
      private BrisatoControllerService service;
      private String pkgName;

      public GetInfoRetry(String pkgName) {
          this.service = BrisatoControllerService.this;
          this.pkgName = pkgName;
      }

      @Override
      public void run() {
          if (service.retryTasks != null && service.pushStore != null) {
              if (service.retryTasks != null){
                  service.retryTasks.remove(this);
              }
              if (pkgName == null) {
                  return ;
              }
              PkgUnit unit = service.pushStore.getPkgUnit(pkgName);
              if (unit == null) {
                  return ;
              }
              Log.v(service.logTag, "retry get controller info[" + pkgName + "]");
              // The retry is not counted: if this request fails again, onStateChanged posts a new
              // GetInfoRetry, so retries repeat every five minutes while the package stays
              // registered.
              service.sendControllerInfo(pkgName);
          }
      }
  }

  /**
   * Turns a text payload such as "brisato=2#gameid=15#customid=7" into an intent for
   * "com.brisato.ui.main" carrying op 2, gameId 15 and customId 7; returns null when the text
   * doesn't start with "brisato=" or the helper can't build the intent.
   */
  private Intent parseBrisatoIntent(String data) {
      if (data.startsWith("brisato=")) {
          // Only the first line counts: everything from the first carriage return on is dropped.
          // Because the text starts with "brisato=", that return can never be at index 0.
          int idx = data.indexOf("\r");
          if (idx > 0) {
              data = data.substring(0, idx);
          }
          data = data.replace("\r", "");
          // Bare line feeds are removed rather than used as separators, so "gameid=1\n5" becomes
          // "gameid=15".
          data = data.replace("\n", "");
          // Segments without "=" and unknown keys are ignored. For "gameid=1=2", only "1" is read.
          // Keys are trimmed but values are not, so "gameid= 15" fails to parse and gameId keeps
          // its default of -1.
          String[] ss = data.split("#");
          int optype = -1;
          long gameId = -1;
          long customId = -1;
          for (String s: ss) {
              String[] s1 = s.split("=");
              if (s1.length > 1) {
                  String s2 = s1[1];
                  if (s1[0].trim().equals("brisato")) {
                      try {
                          optype = Integer.parseInt(s2);
                      } catch (Exception ce) {
                      }
                  } else if (s1[0].trim().equals("gameid")) {
                      try {
                          gameId = Long.parseLong(s2);
                      } catch (Exception ce) {
                      }
                  } else if (s1[0].trim().equals("customid")) {
                      try {
                          customId = Long.parseLong(s2);
                      } catch (Exception ce) {
                      }
                  }
              }
          }

          Intent target = IntentHelper.createIntent(this, "com.brisato.ui.main");
          if (target == null) {
              return null;
          }

          target.putExtra("op", optype);
          target.putExtra("gameId", gameId);
          target.putExtra("customId", customId);
          // From Honeycomb on, the activity's task is also cleared so the main screen starts
          // fresh; older API levels don't have FLAG_ACTIVITY_CLEAR_TASK.
          target.setFlags(AppVersion.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB
                  ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                  : Intent.FLAG_ACTIVITY_NEW_TASK);
          return target;
      }
      return null;
  }

  /**
   * Called when the key-map manager finishes loading (requested in onCreate and by command 12);
   * bound clients are told through command 21.
   */
  @Override
  public void onKeyMapLoaded() {
      CmdMessage cmd = new CmdMessage(21);
      sendCommand(cmd);
  }

  /**
   * Built when a download fails verification (code -3) and posted 5000 ms later. It keeps its own
   * copy of the task and attaches a copy of the stored push data with verifyRetried set.
   */
  class DownloadVerifyRetry implements Runnable {

      private BrisatoControllerService service;
      private DownloadTask task;
      private boolean isApkTask = false;

      public DownloadVerifyRetry(DownloadTask task, PushData data) {
          service = BrisatoControllerService.this;
          // The subclass must be tested first: every MultiDownloadTask is also a DownloadTask, so
          // testing DownloadTask first would turn a multi-part APK task into a plain copy.
          if (task instanceof MultiDownloadTask) {
              this.task = new MultiDownloadTask((MultiDownloadTask)task);
              isApkTask = true;
          } else if (task instanceof DownloadTask) {
              this.task = new DownloadTask((DownloadTask)task);
              isApkTask = false;
          }
          PushData backup = new PushData(data);
          backup.verifyRetried = true;
          this.task.attachment = backup; // save current data
      }

      @Override
      public void run() {
      }

  }

  /**
   * Checks one package right away and re-arms the periodic message. Removing message 1024 first
   * keeps at most one periodic message pending.
   */
  public void scheduleCheck(String pkgName) {
      if (handler == null){
          return;
      }
      handler.removeMessages(1024);
      // Outside the hour window that AppVersion.isTimeBetween(7, 23) checks, and with DEBUG off,
      // message 1024 is not posted again, so periodic checks pause until onCreate or onBind posts
      // it.
      if (AppVersion.isTimeBetween(7, 23) || AppConfig.getInstance().DEBUG) {
          // Throttle: a second call within 10000 ms of the last completed check only re-arms the
          // periodic message.
          if (System.currentTimeMillis() - lastDailyCheck > 10000l) {
              PkgUnit unit = pushStore.getPkgUnit(pkgName);
              // Returning here also skips re-arming message 1024, so a missing unit or manager
              // stops the periodic chain for this call.
              if (unit == null || statManager == null || downloader == null) {
                  return;
              }
              // The request is sent with cacheOnly true, unlike the background sweep in
              // runPeriodicCheck, which passes false.
              reportControllerInfo(unit, true);
              // The timestamp is set only after the report is sent, so a call for an unregistered
              // package doesn't use up the 10-second window.
              lastDailyCheck = System.currentTimeMillis();
              GlobalLog.v("check all push data");
              checkAllPushData(pkgName);
          }
          handler.sendEmptyMessageDelayed(1024, AppConfig.getInstance().checkInterval);
      } else {
          GlobalLog.w("Current time is not in 7AM to 10PM, don't check push message");
          Log.v(logTag, "CONTROLLER INFO FAILED DUE TO TIME LIMIT");
      }
  }

  /**
   * IPC endpoint returned by onBind for the action "com.brisato.controller.service". Each override
   * answers some type codes from the service's own state and passes every other code to
   * CommandBinder.
   */
  class ControllerBinder extends CommandBinder {

      private BrisatoControllerService service;

      public ControllerBinder(CmdService service) {
          super(service);
          this.service = BrisatoControllerService.this;
      }

      @Override
      public Bundle[] getTvPushList(int limit) throws RemoteException {
          // Only the value 8 is handled here; it returns the TV push list for the service's own
          // package. Every other value goes to the base class.
          if (limit == 8) {
              if (service.pushStore == null) {
                  return null;
              }
              List<PushData> dat = service.pushStore.getTvPushList(service.getPackageName());
              Log.v(service.logTag, "TV PUSH LIST: " + dat.size());
              List<Bundle> bds = new ArrayList<Bundle>();
              for (PushData d: dat) {
                  bds.add(d.getBundle());
              }
              // The bundles keep the order in which the store returned the push data.
              return bds.toArray(new Bundle[bds.size()]);
          } else {
              return super.getTvPushList(limit);
          }
      }

      @Override
      public Bundle getPushBundle(int type, long id) throws RemoteException {
          // Type 0 returns the update data stored without a package reference, and only when its
          // flag is positive; a flag of zero or below means the update is withheld.
          if (type == 0) {
              if (service.pushStore == null) {
                  return null;
              }
              PushData data = service.pushStore.getUpdateData(null);
              if (data == null) {
                  return null;
              }
              if (service.pushStore.getPushDataFlag(data, null) > 0) {
                  return data.getBundle();
              }
              return null;
          } else if (type == 6) {
              if (service.pushStore == null) {
                  return null;
              }
              // Type 6 looks up the id across the whole store, with no package scope.
              PushData data = service.pushStore.findPushData(id);
              if (data != null) {
                  return data.getBundle();
              }
              return null;
          } else if (type == 1) {
              // Type 1 exposes the progress bundle of the download task keyed "update", but only
              // when that task is a multi-part task; anything else falls back to the base class.
              NetworkRequest req = service.downloader.findTask("update");
              if (req instanceof MultiDownloadTask) {
                  return ((MultiDownloadTask)req).getBundle();
              }
              return super.getPushBundle(type, id);
          }
          return super.getPushBundle(type, id);
      }

      @Override
      public void onBundleReceived(Bundle bundle) throws RemoteException {
          super.onBundleReceived(bundle);
      }

      @Override
      public void onClientBound(ClientCallback client)
              throws RemoteException {
          // The base class handles the client bookkeeping first; a cache-only check of the
          // service's own package then follows.
          super.onClientBound(client);
          PkgUnit unit = service.pushStore.getPkgUnit(service.getPackageName());
          if (unit != null) {
              service.reportControllerInfo(unit, true);
          }
      }

      @Override
      public Bundle handleRequest(int type, Bundle params) throws RemoteException {
          // Same codes as getPushBundle, but scoped by the "pkg" parameter; params is read before
          // any type test, so every request must supply a Bundle.
          String pkg = params.getString("pkg");
          if (type == 0) {
              if (service.pushStore == null) {
                  return null;
              }
              PushData data = service.pushStore.getUpdateData(pkg);
              if (data == null) {
                  return null;
              }
              if (service.pushStore.getPushDataFlag(data, pkg) > 0) {
                  return data.getBundle();
              }
              return null;
          } else if (type == 6) {
              if (service.pushStore == null) {
                  return null;
              }
              PushData data = null;
              // The int id is widened to long for the store lookups.
              int id = params.getInt("id");
              String ref = params.getString("pkg");
              // With a package, the id is looked up among that package's records; without one, the
              // id is searched across the whole store.
              if (ref != null) {
                  data = service.pushStore.getPushData(id, ref);
              } else {
                  data = service.pushStore.findPushData(id);
              }
              if (data != null) {
                  return data.getBundle();
              }
              return null;
          } else if (type == 1) {
              NetworkRequest req = service.downloader.findTask("update");
              if (req instanceof MultiDownloadTask) {
                  return ((MultiDownloadTask)req).getBundle();
              }
              return super.handleRequest(type, params);
          } else if (type == 16) {
              if (service.pushStore == null) {
                  return null;
              }
              int id = params.getInt("id");
              String ref = params.getString("pkg");
              PushData data = service.pushStore.getPushData(id, ref);
              // Types 16 and 17 always answer with a bundle whose "res" is 0 when the record is
              // missing, so callers can tell "no data" from a null reply caused by a missing
              // store.
              int res = service.pushStore == null || data == null ? 0 : service.pushStore.isPushReady(data, ref);
              Bundle b = new Bundle();
              b.putInt("res", res);
              return b;
          } else if (type == 17) {
              if (service.pushStore == null) {
                  return null;
              }
              int id = params.getInt("id");
              String ref = params.getString("pkg");
              PushData data = service.pushStore.getPushData(id, ref);
              int res = service.pushStore == null || data == null ? 0 : service.pushStore.getPushDataFlag(data, ref);
              Bundle b = new Bundle();
              b.putInt("res", res);
              return b;
          } else if (type == 18) {
              // Type 18 returns the group id, or an empty bundle when there is no stats manager.
              Bundle b = new Bundle();
              if (service.statManager != null) {
                  b.putString("gid", service.statManager.getGid());
              }
              return b;
          } else if (type == 19) {
              // Type 19 finds a controller device by the "deviceName" parameter and returns the
              // bundle built for sending it.
              if (service.controllerHub != null) {
                  String name = params.getString("deviceName");
                  ControllerDevice dev = service.controllerHub.findDevice(name);
                  if (dev != null) {
                      return dev.getSendBundle();
                  }
              }
              return null;
          } else if (type == 20) {
              if (service.pushStore == null) {
                  return null;
              }
              // Type 20 returns the SDK push record, which is not scoped to a package.
              PushData data = service.pushStore.getSdkPushData();
              if (data != null) {
                  return data.getBundle();
              }
              return null;
          }
          return super.handleRequest(type, params);
      }

      @Override
      public Bundle[] handleArrayRequest(int type, Bundle param)
              throws RemoteException {
          // Like getTvPushList, but the package comes from "pkg" and falls back to the service's
          // own package when absent.
          if (type == 8) {
              if (service.pushStore == null) {
                  return null;
              }
              String pkg = param.getString("pkg");
              if (pkg == null) {
                  pkg = service.getPackageName();
              }
              List<PushData> dat = service.pushStore.getTvPushList(pkg);
              Log.v(service.logTag, "TV PUSH LIST: " + dat.size());
              List<Bundle> bds = new ArrayList<Bundle>();
              for (PushData d: dat) {
                  bds.add(d.getBundle());
              }
              return bds.toArray(new Bundle[bds.size()]);
          } else if (type == 14 && service.pushStore != null) {
              String pkg = param.getString("pkg");
              PkgUnit pu = service.pushStore.getPkgUnit(pkg);
              if (pu != null) {
                  Bundle data = new Bundle();
                  data.putString("pkg", pu.packageName);
                  return new Bundle[] {data};
              }
          }
          return super.handleArrayRequest(type, param);
      }

  }

  /**
   * Obtained in onCreate and used by buildNotification to cancel and post notifications.
   */
  private NotificationManager notificationManager;
  /**
   * -1 means the notification icon hasn't been resolved yet; buildNotification resolves it lazily
   * whenever the value is negative.
   */
  private int iconResId = -1;
  /**
   * Package-private so the retry runnables and the binder can reach it through their service
   * reference.
   */
  PushStore pushStore;
  private ControllerBinder binder;
  /**
   * Handles APK installation and download status updates (installApk, onStatusUpdate).
   */
  private UpdateManager pushDispatcher;
  /**
   * Raw list of the retry runnables still posted on the handler; set to null in onDestroy, and the
   * retries test that to see whether the service is gone.
   */
  List retryTasks;
  /**
   * Start time of the last background check thread; it throttles runPeriodicCheck.
   */
  private long lastCheckTime = 0;
  /**
   * Time of the last check run by scheduleCheck; it enforces that method's 10-second throttle.
   */
  private long lastDailyCheck = 0;
  /**
   * Time of the last statistics report; read and written on the background check thread.
   */
  long lastFullCheck = 0;

  private AppConfig config;
  ControllerKeyMapManager controllerHub;

  StatManager statManager;
  /**
   * A Handler created without a Looper is tied to the thread that builds the service, which for an
   * Android service is the main thread. What 1024 is the single periodic-check message.
   */
  private Handler handler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
          super.handleMessage(msg);
          switch(msg.what) {
          case 1024:
              runPeriodicCheck();
          }
      }

  };
  /**
   * Network client for check, list and download requests; onDestroy sets it to null, and delayed
   * runnables test for that.
   */
  NetworkClient downloader;
  private String logTag = "BrisatoControllerService";

  private ServerUrls serverUrls;

  private StartupTask startupTask;

  /**
   * One binder instance is created up front and handed to every client whose bind action matches.
   */
  public BrisatoControllerService() {
      iconResId = -1;
      binder = new ControllerBinder(this);
  }

  /**
   * True only when the host app is one of the two Brisato packages. That choice decides whether
   * settings come from AppConfig or from each package unit, and whether the periodic sweep covers
   * every unit.
   */
  private boolean isBrisatoPackage() {
      return TextUtils.equals(getPackageName(), "com.brisato")
              || TextUtils.equals(getPackageName(), "com.brisato.play");
  }

  /**
   * Resolution order: for Brisato hosts, the drawable "msg_icon"; otherwise the app icon, then the
   * app logo, then the first drawable found among the listed names, then a platform star.
   * Resources.getDrawable throws for an id that doesn't exist, so the method declares Exception,
   * both callers catch it, and iconResId then keeps its earlier value.
   */
  private void resolveNotificationIcon() throws Exception {
      if (isBrisatoPackage()) {
          int icon = getResources().getIdentifier("msg_icon", "drawable", getPackageName());
          if (icon > 0) {
              iconResId = icon;
              return ;
          }
      }
      int resId;
      if (getResources().getDrawable(getApplicationInfo().icon) == null) {
          if (getResources().getDrawable(getApplicationInfo().logo) == null) {
              String[] ids = new String[] {"msg_icon", "icon", "logo", "ic_launcher"};
              for (String resIdName: ids) {
                  int id = getResources().getIdentifier(resIdName, "drawable", getPackageName());
                  if (id > 0) {
                      iconResId = id;
                      break;
                  }
              }
              // keeps an icon set earlier when no named drawable is found
              if (iconResId <= 0) {
                  // A built-in platform drawable is used as the last resort, so a positive
                  // small-icon id is always set on this path.
                  iconResId = android.R.drawable.btn_star_big_on;
              }
              return;
          }
          resId = getApplicationInfo().logo;
      } else {
          resId = getApplicationInfo().icon;
      }
      iconResId = resId;
  }

  /**
   * Handles one message. It deletes the message once expired, makes sure the owner package's
   * folders exist, queues missing image and APK downloads, and then dispatches by type. Returns
   * true only when a notification was actually posted.
   */
  private boolean checkPushData(PushData data, String ref) {
      if (data == null) {
          return false;
      }
      GlobalLog.v("CHECK PUSH DATA: " + data+ " FOR PKG: " + ref);
      // An expireTime of zero or below means the message never expires. A positive time in the
      // past deletes the record together with its files.
      if (data.expireTime > 0 && System.currentTimeMillis() > data.expireTime) {
          GlobalLog.v("DELETE EXPIRE PUSH DATA: " + data);
          pushStore.removePushData(data.id, true);
          return false;
      }
      boolean init = false;
      if (ref != null) {
          PkgUnit unit = pushStore.getPkgUnit(ref);
          if (unit != null) {
              unit.prepare(this);
              File dir = new File(unit.imgDir);
              // Both the image folder and the APK folder must exist or be creatable. If either
              // fails, no download is queued, but the message is still dispatched and will simply
              // be found not ready.
              if (dir.exists() || dir.mkdirs()) {
                  dir = new File(unit.apkDir);
                  if (dir.exists() || dir.mkdirs()) {
                      init = true;
                  } else {
                      Log.e(logTag, "CANNOT CRAEATE FOLDER: " + unit.apkDir);
                  }
              } else {
                  Log.e(logTag, "CANNOT CRAEATE FOLDER: " + unit.imgDir);
              }
          }
      }
      if (init) {
          PkgUnit unit = pushStore.getPkgUnit(ref);
          if (unit == null) {
              return false;
          }
          unit.prepare(getApplicationContext());

          // Images are fetched only when the file is missing or resUpdate forces a refresh. For
          // example, imgId 42 becomes request type 2 with URL "<base>?imgid=42", saved as imgDir +
          // "42.png" and verified against md5Img.
          if (data.imgId > 0) {
              File imgFile = new File(unit.imgDir + data.imgId + ".png");
              if (!imgFile.exists() || data.resUpdate) {
                  GlobalLog.v("img download: " + imgFile.exists()+ " " + data.resUpdate);
                  NetworkRequest request = new DownloadTask(2,
                      new StringBuilder()
                          .append(serverUrls.buildUrl(2))
                          .append("?imgid=")
                          .append(data.imgId)
                          .toString(),
                      unit.imgDir,
                      data.imgId + ".png",
                      0,
                      data.md5Img);
                  request.attachment = data;
                  request.token = data.getImgToken(false);
                  // The "belongpkg" extra lets onDownloadChanged find the owning package when the
                  // download finishes.
                  request.putExtra("belongpkg", ref);
                  downloader.addTask(request, false);
              }
          }

          // The big image uses request type 4 and its own folder. buildNotification refuses to
          // post any message that has a big image, so these messages only reach clients through
          // the binder.
          if (data.bigImgId > 0) {
              File imgFile = new File(unit.bigImgDir + data.bigImgId + ".png");
              if (!imgFile.exists() || data.resUpdate) {
                  GlobalLog.v("big img download: " + imgFile.exists()+ " " + data.resUpdate);
                  NetworkRequest request = new DownloadTask(4,
                      new StringBuilder()
                          .append(serverUrls.buildUrl(4))
                          .append("?imgid=")
                          .append(data.bigImgId)
                          .toString(),
                      unit.bigImgDir,
                      data.bigImgId + ".png",
                      0,
                      data.md5BigImg);
                  request.attachment = data;
                  request.token = data.getImgToken(true);
                  request.putExtra("belongpkg", ref);
                  downloader.addTask(request, false);
              }
          }


          // APKs are queued only for types 3 to 6 and only on a fast connection; on a slower
          // connection nothing is queued, and a type-3 message can't post until its APK exists.
          if ((data.type == 3
                  || data.type == 6
                  || data.type == 5
                  || data.type == 4)
                  && TaskManager.isFastNetworkConnected(this)) {
              if (data.type == 5
                      || data.type == 4) {
                  // For types 4 and 5, a negative flag means the update isn't wanted, so the
                  // record and its files are deleted and no dispatch follows.
                  if (pushStore != null && pushStore.getPushDataFlag(data, ref) < 0) {
                      pushStore.removePushData(data.id, true);
                      return false;
                  }
              }
              PkgUnit startUnit = pushStore.getPkgUnit(ref);
              if (startUnit == null) {
                  Log.e(logTag, "start unit is null");
              } else {
                  startUnit.prepare(getApplicationContext());
                  File file = new File(startUnit.apkDir + data.id + ".apk");
                  // An existing "<id>.apk" file is reused. The task carries a copy of the push
                  // data, so later changes to the stored record don't alter what the task reports.
                  if (!file.exists()) {
                      MultiDownloadTask task = new MultiDownloadTask(3,
                              data.url, startUnit.apkDir, data.id + ".apk", 0, data.md5File);
                      task.attachment = new PushData(data);
                      task.token = data.getApkToken();
                      task.putExtra("belongpkg", ref);
                      downloader.addDownloadTask(task);
                  }
              }
          }
      }
      // Dispatch runs even when downloads were just queued; when a download succeeds (code 103),
      // onDownloadChanged dispatches the message again.
      return dispatchPushType(data, ref);
  }

  /**
   * Readiness depends on the type: types 1, 2, 4 and 5 need the image; type 3 needs both the image
   * and the APK; type 6 clears all of the unit's push data; other types do nothing. Returns true
   * only when buildNotification posted.
   */
  private boolean dispatchPushType(PushData data, String ref) {
      PkgUnit unit = pushStore.getPkgUnit(ref);
      if (unit == null) {
          return false;
      }
      switch(data.type) {
      case 1:
          {
              if (unit.isImageReady(data)) {
                  return buildNotification(data, ref);
              }
          }
          break;

      case 2:
          {
              if (unit.isImageReady(data)) {
                  return buildNotification(data, ref);
              }
              // Only type 2 logs why it isn't ready, including whether a download keyed
              // "download:<id>" is still running.
              GlobalLog.e("check img: " + unit.isImageReady(data) +" is download: " + downloader.isRunning("download:" + data.id));
          }
          break;

      case 3:
          {
              if (unit.isImageReady(data)) {
                  if (unit.isApkReady(data)) {
                      return buildNotification(data, ref);
                  }
              }
          }
          break;

      case 4:
      case 5:
          {
              if (unit.isImageReady(data)) {
                  return buildNotification(data, ref);
              }
          }
          break;

      case 6:
          // Type 6 doesn't notify; it clears the unit and returns false.
          unit.clearPushData();
          break;
      }
      return false;
  }

  /**
   * Before posting, every gate must pass: the unit exists, the flag and ready state are not
   * negative, there is no big image, and the API level is at least 11. Messages of types 4 and 5
   * keep their record; other messages are removed once processed.
   */
  private boolean buildNotification(PushData data, String ref) {
      GlobalLog.v("Prepare generate notification: " + data);
      if (ref == null) {
          // A null reference stands for the service's own package.
          ref = getPackageName();
      }
      PkgUnit unit = pushStore.getPkgUnit(ref);
      if (unit == null) {
          return false;
      }
      if (pushStore.getPushDataFlag(data, ref) < 0) {
          return false;
      }
      if (pushStore.isPushReady(data, ref) < 0) {
          return false;
      }
      if (data.bigImgId > 0) {
          GlobalLog.v("NOT GEN NOTIFICATION DUE TO BIG IMG FROM PKG: " + ref);
          return false;
      }
      // Notification.Builder only exists from API 11 on, so older devices get no notification at
      // all.
      if (AppVersion.getSdkInt() < Build.VERSION_CODES.HONEYCOMB) {
          return false;
      }
      if (iconResId < 0) {
          try {
              resolveNotificationIcon();
          } catch (Exception nfe) {
              nfe.printStackTrace();
          }
      }
      Notification.Builder builder = new Notification.Builder(this)
          .setContentTitle(data.title)
          .setContentText(data.content)
          .setAutoCancel(true);
      if (iconResId > 0) {
          builder.setSmallIcon(iconResId);
      }
      // A saved image becomes the large icon. The first decode, with inJustDecodeBounds set, reads
      // only the image size.
      if (data.imgId > 0) {
          File f = new File(unit.imgDir + data.imgId + ".png");
          if (f.exists()) {
              BitmapFactory.Options dop = new BitmapFactory.Options();
              dop.inJustDecodeBounds = true;
              BitmapFactory.decodeFile(f.getAbsolutePath(), dop);

              dop.inSampleSize = 0;
              dop.inJustDecodeBounds = false;
              Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
              if (bmp == null) {
                  // A file that can't be decoded is deleted, so the next checkPushData finds it
                  // missing and queues the image again.
                  f.delete();
              } else {
                  builder.setLargeIcon(bmp);
              }
          }
      }

      PendingIntent pendingIntent = null;
      // The request code is the current time modulo Integer.MAX_VALUE so it fits in an int;
      // distinct codes stop one notification's PendingIntent from replacing another's extras.
      int requestCode = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
      // For type 1 the target is chosen in this order: a URL longer than 5 characters opens in a
      // viewer (stat 3); then a "brisato=" payload in fullContent; then the main screen when ref
      // is this package; then the launcher activity of the package ref (stat 5).
      if (data.type == 1) {
          String url = data.url;
          if (url != null && url.length() > 5) {
              Uri uri = Uri.parse(data.url);
              Intent intent = new Intent(Intent.ACTION_VIEW, uri);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              intent.putExtra("package", ref);
              pendingIntent = PendingIntent.getActivity(this, requestCode, intent, 0);
              addStatItem(data.id, 3);
          } else {
              Intent intent = null;
              if (data.fullContent != null && data.fullContent.length() > 3) {
                  // The payload is lowercased, so keys such as "GameId" still match
                  // parseBrisatoIntent's lowercase names.
                  intent = parseBrisatoIntent(data.fullContent.toLowerCase());
                  if (intent != null) {
                      pendingIntent = PendingIntent.getActivity(this, requestCode, intent, 0);
                  }
              }
              if (intent == null) {
                  if (ref != null && TextUtils.equals(ref, getPackageName())) {
                      intent = IntentHelper.createIntent(this, "com.brisato.ui.main");
                  }
                  if (intent != null) {
                      pendingIntent = PendingIntent.getActivity(this, requestCode, intent, 0);
                  }
              }

              if (intent == null) {
                  try {
                      // NameNotFoundException means ref isn't installed; pendingIntent then stays
                      // null and the message is deleted below.
                      PackageInfo info = this.getPackageManager().getPackageInfo(ref, 0);
                      String mainPkgName = info.applicationInfo.packageName;
                      Intent launchIntent = getPackageManager().getLaunchIntentForPackage(mainPkgName);
                      if (launchIntent != null) {
                          String className= launchIntent.getComponent().getClassName();
                          launchIntent.putExtra("package", ref);
                          launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          pendingIntent = PendingIntent.getActivity(this, requestCode, launchIntent, 0);
                          addStatItem(data.id, 5);
                      }
                  } catch (PackageManager.NameNotFoundException nne) {
                  }
              }
          }
      } else {
          // Other types post a broadcast that carries the message bundle, the game package and the
          // host package; receivers listen for action "com.brisato.push.notification".
          Intent intent = new Intent("com.brisato.push.notification");
          intent.putExtra("data", data.getBundle());
          intent.putExtra("game_package", ref);
          intent.putExtra("package", getPackageName());
          GlobalLog.i("SEND MSG ACTION: " + ref);
          pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, 0);
      }

      // Types other than 4 and 5 are removed without their files and counted with stat op 0, even
      // if no target is found below.
      if (data.type != 5
              && data.type != 4) {
          pushStore.removePushData(data.id, false);
          if (statManager != null) {
              statManager.addItem(data.id, 0);
          }
      }
      // A message with no target is deleted together with its files and produces no notification.
      if (pendingIntent == null) {
          pushStore.removePushData(data.id, true);
          return false;
      } else {
          builder.setContentIntent(pendingIntent);
      }

      // The notification id is 1024 plus the message id; for example, id 7 gives 1031. Cancelling
      // first means a repost replaces the old notification.
      notificationManager.cancel((int)(1024 + data.id));
      // getNotification is used on API levels below 16, where build() isn't available.
      if (AppVersion.getSdkInt() < Build.VERSION_CODES.JELLY_BEAN) {
          notificationManager.notify((int)(1024 + data.id), builder.getNotification());
      } else {
          notificationManager.notify((int)(1024 + data.id), builder.build());
      }
      return true;
  }

  /**
   * Starts or resumes an APK download for a message on its owner's package. It does nothing while
   * a task with the same APK token is active, and installs right away when the file already
   * exists.
   */
  private void queueDownload(PushData data) {
      if (downloader == null || pushDispatcher == null) {
          Log.e(logTag, "manager is null");
          return;
      }
      if (data == null) {
          Log.e(logTag, "Push data is null");
          return ;
      }
      PkgUnit startUnit = pushStore.getPkgUnit(data.ownerPkg);
      if (startUnit == null) {
          Log.e(logTag, "start unit is null");
          return ;
      }
      startUnit.prepare(getApplicationContext());
      if (!downloader.hasActiveTask(data.getApkToken())) {
          GlobalLog.e("NO DOWNLOADING TASK, STOP IT PENDING AND ADD TO DOWNLOAD LIST");
          File file = new File(startUnit.apkDir + data.id + ".apk");
          if (!file.exists()) {
              // Any earlier request for this message is cancelled before the new task is added, so
              // only one download writes the file.
              downloader.cancelRequest(data);
              MultiDownloadTask task = new MultiDownloadTask(3,
                  data.url, startUnit.apkDir, data.id + ".apk", 0, data.md5File);
              task.attachment = new PushData(data);
              task.token = data.getApkToken();
              task.putExtra("belongpkg", data.ownerPkg);
              downloader.addDownloadTask(task);
          } else {
              pushDispatcher.installApk(data);
          }
      } else {
          GlobalLog.e("EXIST DOWNLOADING TASK, SKIP");
      }
  }

  /**
   * Parses a list reply of the form {"msgCount":n,"msgList":[...]}. Each entry with a valid id and
   * type is saved or updated under ref and then passed through checkPushData.
   */
  private void handleMessageList(String msg, String ref) {
      if (msg == null || msg.length() == 0) {
          return;
      }
      PkgUnit unit = pushStore.getPkgUnit(ref);
      if (unit == null) {
          return ;
      }
      try {
          JSONObject ret = new JSONObject(msg);
          int mc = ret.optInt("msgCount");
          // The server time stored by onStateChanged under "check_server_time" is saved before the
          // count test, so a reply with msgCount 0 still records it.
          long serverTime = unit.prefs.getLong("check_server_time");
          unit.saveServerTime(serverTime);
          GlobalLog.d("SAVE SERVER TIME: " + serverTime);
          // optInt returns 0 when "msgCount" is missing, so such a reply also ends here.
          if (mc == 0) {
              return ;
          }
          // getJSONArray throws when "msgList" is missing. The catch below then ends the method
          // and skips the second saveServerTime.
          JSONArray array = ret.getJSONArray("msgList");
          if (array == null || array.length() == 0) {
              return ;
          }
          boolean hasPreviousVersion = IntentHelper.hasPreviousVersion(this);
          for (int i = 0; i < array.length(); i++) {
              JSONObject obj = array.getJSONObject(i);
              String content = obj.optString("content");
              long id = obj.optLong("id", -1);
              long imgId = obj.optLong("imgid", -1);
              String title = obj.optString("title");
              int type = obj.optInt("type", -1);
              String url = obj.optString("url");
              String packageName = obj.optString("packagename");
              int version = obj.optInt("version");
              int resUpdate = obj.optInt("resupdate", 0);
              long bigImgId = obj.optLong("bigimgid", -1);
              String fullContent = obj.optString("fullcontent");
              String md5ImgId = obj.optString("md5imgid");
              String md5BigImgId = obj.optString("md5bigimgid");
              String md5FileName = obj.optString("md5filename");
              long expireTime = 0;
              String timeStr = obj.optString("expiretime");
              // An expiretime that doesn't parse leaves 0, meaning no expiry. An entry whose
              // expiry has already passed is skipped before it is stored.
              if (timeStr != null) {
                  try {
                      expireTime = Long.parseLong(timeStr);
                      if (expireTime > 0 && System.currentTimeMillis() > expireTime) {
                          continue;
                      }
                  } catch (Exception ne) {
                  }
              }
              // optLong and optInt default to -1, so entries without an id or a type are ignored.
              if (id >= 0 && type >= 0) {
                  // A package name shorter than 3 characters is treated as missing and replaced by
                  // ref.
                  if (packageName == null || packageName.length() < 3) {
                      packageName = ref;
                  }
                  // When a previous version exists and the host isn't a Brisato app, messages that
                  // target a Brisato package with an install-related type (2 to 6) are dropped.
                  if (hasPreviousVersion && !isBrisatoPackage()
                      && (TextUtils.equals(packageName, "com.brisato")
                          || TextUtils.equals(packageName, "com.brisato.play"))
                      && (type == 3
                              || type == 2
                              || type == 5
                              || type == 6
                              || type == 4)) {
                      GlobalLog.e("DO NOT ACCEPT INSTALL BRISATO MSG WHEN HAS A PREVIOUS VERSION FOR NON-BRISATO");
                      continue;
                  }
                  // An existing record is updated in place; otherwise a new one is saved.
                  // "resupdate" equal to 1 forces the resources to be downloaded again.
                  PushData data = pushStore.getPushData(id, ref);
                  if (data == null) {
                      data = new PushData(id, type, imgId, bigImgId, title, content, url,
                          packageName, version, fullContent, md5ImgId, md5BigImgId,
                          md5FileName, expireTime, ref);
                      data.resUpdate = resUpdate == 1;
                      pushStore.savePushData(data, ref);
                      GlobalLog.e("MSG SAVE PUSH DATA: " + data);
                  } else {
                      data.update(type, imgId, bigImgId, title, content, url,
                          packageName, version, fullContent, md5ImgId, md5BigImgId,
                          md5FileName, expireTime, ref);
                      data.resUpdate = resUpdate == 1;
                      GlobalLog.e("MSG UPDATE PUSH DATA: " + data);
                      pushStore.updatePushData(data, ref);
                  }
                  GlobalLog.e("MSG HANDLE PUSH DATA: " + data);
                  // The result is ignored, and every entry is checked; there is no cap of two
                  // here, unlike in checkAllPushData.
                  checkPushData(data, ref);
              }
          }
          unit.saveServerTime(serverTime);
      } catch (JSONException je) {
          je.printStackTrace();
      }
  }

  /**
   * Sends a check request for one package; the reply arrives in onStateChanged with checkType 0. A
   * missing gid, "-1" or "null" is replaced by an assigned one, and the service's own package
   * always uses the stats manager's gid and refreshes it.
   */
  void reportControllerInfo(PkgUnit unit, boolean cacheOnly) {
      if (unit == null || statManager == null) {
          return;
      }
      String gid = unit.getGid();
      if (gid == null || gid.length() == 0 || gid.equals("-1") || gid.equals("null")) {
          statManager.assignGid(unit);
          gid = statManager.getGid();
      }

      if (TextUtils.equals(unit.packageName, getPackageName())) {
          gid = statManager.getGid();
          statManager.refreshGid();
      }
      int version = AppVersion.getPackageVersion(this, unit.packageName);
      // Channel is 1 when "com.brisato" is installed, 2 when only "com.brisato.play" is installed,
      // and 0 otherwise.
      int channel = 0;
      if (AppVersion.isInstalled(getApplicationContext(), "com.brisato")) {
          channel = 1;
      } else if (AppVersion.isInstalled(getApplicationContext(), "com.brisato.play")) {
          channel = 2;
      }
      // Brisato hosts send the class id and channel from AppConfig; other hosts send the values
      // stored on the package unit.
      if (isBrisatoPackage()) {
          downloader.checkMessage(gid + "", unit.getLastFirstDayTime(),
                  unit.packageName, null, AppConfig.getInstance().classId, AppConfig.getInstance().channel, version, cacheOnly,
                          channel);
          Log.v(logTag, "check controller information[N]: " + gid + "|" + unit.getLastFirstDayTime()
                  + "|" + unit.packageName
                  + "|" + AppConfig.getInstance().classId
                  + "|" + AppConfig.getInstance().channel
                  + "|" + version
                  + "|" + cacheOnly
                  + "|" + channel);
      } else {
          downloader.checkMessage(gid + "", unit.getLastFirstDayTime(),
              unit.packageName, null, unit.getClassId(), unit.getChannel(), version, cacheOnly,
              channel);
          Log.v(logTag, "check controller information2[C]: " + gid + "|" + unit.getLastFirstDayTime()
              + "|" + unit.packageName
              + "|" + unit.getClassId()
              + "|" + unit.getChannel()
              + "|" + version
              + "|" + cacheOnly
              + "|" + channel);
      }
  }

  /**
   * Requests the message list since the unit's last check time; the reply arrives in
   * onStateChanged with checkType 1. Nothing is sent without a stats manager.
   */
  final void sendControllerInfo(String pkgName) {
      PkgUnit unit = pushStore.getPkgUnit(pkgName);
      if (unit == null) {
          return;
      }
      int channel = 0;
      if (AppVersion.isInstalled(getApplicationContext(), "com.brisato")) {
          channel = 1;
      } else if (AppVersion.isInstalled(getApplicationContext(), "com.brisato.play")) {
          channel = 2;
      }
      if (statManager != null) {
          // The gid source differs by host: Brisato hosts send the unit's gid, other hosts send
          // the stats manager's gid.
          if (isBrisatoPackage()) {
              downloader.getMessage(unit.getGid() + "",
                  unit.getLastCheckTime(), null, AppConfig.getInstance().classId, AppConfig.getInstance().channel, unit.packageName,
                  unit.getMsgVersion(),
                  channel);
          } else {
              downloader.getMessage(statManager.getGid() + "", unit.getLastCheckTime(),
                  null, unit.getClassId(), unit.getChannel(), unit.packageName, unit.getMsgVersion(), channel);
          }
      }
  }

  /**
   * Handler target for message 1024. It starts one background sweep per throttle period and
   * re-arms itself at checkInterval while inside the time window.
   */
  public void runPeriodicCheck() {
      if (handler == null){
          return;
      }
      handler.removeMessages(1024);
      if (AppVersion.isTimeBetween(7, 23) || AppConfig.getInstance().DEBUG) {
          long now = System.currentTimeMillis();
          // With a single registered unit the throttle is 10000 ms; with more units it is
          // fullCheckInterval.
          long limit = pushStore.getPkgUnits().size() == 1
              ? 10000 : AppConfig.getInstance().fullCheckInterval;
          if (now - lastCheckTime > limit) {
              final BrisatoControllerService svc = this;
              new Thread("check-thread") {
                  @Override public void run() {
                      // Brisato hosts check every unit; other hosts check only their own package.
                      // Each check is followed by a 15-second pause, so three units keep the
                      // thread busy for at least 45 seconds.
                      for (PkgUnit unit: pushStore.getPkgUnits()) {
                          if (unit != null
                                  && statManager != null
                                  && downloader != null
                                  && (isBrisatoPackage() || TextUtils.equals(unit.packageName, getPackageName()))) {
                              svc.reportControllerInfo(unit, false);
                              svc.checkAllPushData(unit.packageName);
                              try {
                                Thread.sleep(15000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                          }
                      }
                      long now = System.currentTimeMillis();
                      // Stats are reported at most once every two hours (7200000 ms), or every
                      // three checkIntervals in DEBUG.
                      long limit = AppConfig.getInstance().DEBUG ? AppConfig.getInstance().checkInterval * 3 : 2*60*60*1000;
                      if (statManager != null && now - lastFullCheck > limit) {
                          lastFullCheck = System.currentTimeMillis();
                          statManager.reportStats();
                      }
                      GlobalLog.v("check all push data");
                  };
              }.start();
              // The timestamp is set when the thread starts, not when it finishes, so a long sweep
              // doesn't delay the next throttle window.
              lastCheckTime = System.currentTimeMillis();
          }
          handler.sendEmptyMessageDelayed(1024, AppConfig.getInstance().checkInterval);
      } else {
          GlobalLog.w("Current time is not in 7AM to 10PM, don't check push message");
          Log.v(logTag, "CONTROLLER INFO FAILED DUE TO TIME LIMIT");
      }
  }

  /**
   * Refreshes and cleans the package's stored messages, then checks its pending list. It stops
   * after two messages have posted notifications; the rest wait for the next check.
   */
  final void checkAllPushData(String pkgName) {
      pushStore.prepareCheck(pkgName);
      pushStore.cleanup(pkgName);
      List<PushData> list = pushStore.getPendingPushList(pkgName);
      GlobalLog.d("=========== start check pkg unit: " + pkgName + " ============");
      GlobalLog.d("All PKG UNITS: " + pushStore.pkgUnits.size());
      GlobalLog.d("PKG UNIT SIZE: " + list.size());
      int startCount = 0;
      for(PushData d: list) {
          GlobalLog.d("CHECK DATA: " + d);
          if (checkPushData(d, pkgName)) {
              startCount++;
              if (startCount >= 2) {
                  break;
              }
          }
      }
      GlobalLog.d("======================================================");
  }

  @Override
  public IBinder onBind(Intent intent) {
      // Any bind attempt, even with another action, triggers an immediate periodic check; only the
      // matching action receives the binder.
      if (handler != null) {
          handler.removeMessages(1024);
          handler.sendEmptyMessage(1024);
      }
      if ("com.brisato.controller.service".equals(intent.getAction())) {
          return binder;
      }
      return null;
  }

  @Override
  public void onCreate() {
      super.onCreate();

      // Order matters: config comes first, the downloader needs the handler, the store is loaded
      // before UpdateManager and before the class, channel and version are written into it, and
      // the stats manager needs the store.
      config = AppConfig.getInstance();
      config.init(this);
      retryTasks = new ArrayList();
      serverUrls = new ServerUrls();

      downloader = NetworkClient.create(handler, this);
      notificationManager =
          (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      downloader.addStateListener(this);
      downloader.addTaskCallback(this);
      downloader.addUpdateCallback(this);

      pushStore = new PushStore(this);
      pushStore.load();

      pushDispatcher =
          new UpdateManager(this, this, this, true);

      pushStore.setClassId(AppConfig.getInstance().classId, getPackageName());
      pushStore.setChannel(AppConfig.getInstance().channel, getPackageName());
      pushStore.setVersionCode(AppVersion.getAppVersion(this), getPackageName());
      statManager = StatManager.create(this, handler, pushStore);

      // Restores an icon saved earlier by setNotificationIcon; ids that don't resolve are ignored.
      setNotificationIcon(pushStore.getIcon(null));

      // The first periodic check is only queued here; because the handler runs on this same
      // thread, it runs after onCreate returns and the remaining setup is done.
      if (handler != null) {
          handler.removeMessages(1024);
          handler.sendEmptyMessage(1024);
      }

      controllerHub = ControllerKeyMapManager.getInstance(this, handler);
      controllerHub.setListener(this);
      controllerHub.loadKeyMap(false);

      GlobalLog.v("BRISATO SDK SERVICE IS STARTED");

      try {
          // Resolved eagerly so the first notification doesn't have to.
          resolveNotificationIcon();
      } catch (Exception nfe) {
          nfe.printStackTrace();
      }

      startupTask = new StartupTask(this);
      startupTask.start();
  }

  @Override
  public void onDestroy() {
      super.onDestroy();
      // Removing message 1024 stops the periodic chain before the managers are released.
      if (handler != null) {
          handler.removeMessages(1024);
      }
      if (downloader != null) {
          downloader.release();
          // The downloader, controller hub and stats manager are set to null so delayed runnables
          // and binder paths can see that they are gone.
          downloader = null;
      }

      if (pushDispatcher != null) {
          pushDispatcher.release();
      }

      if (pushStore != null) {
          pushStore.close();
      }

      if (controllerHub != null) {
          controllerHub.exit();
          controllerHub = null;
      }

      if (statManager != null) {
          statManager.exit();
          statManager = null;
      }

      // Every retry still pending is removed from the handler before the list is cleared and set
      // to null.
      if (retryTasks != null && handler != null) {
          for (Runnable run: (List<Runnable>) retryTasks) {
              if (run != null) {
                handler.removeCallbacks(run);
              }
          }
          retryTasks.clear();
          retryTasks = null;
      }

      // When the host is a Brisato app, the service asks to be started again as it is destroyed.
      if (TextUtils.equals(getPackageName(), "com.brisato")
              || TextUtils.equals(getPackageName(), "com.brisato.play")) {
          startService(new Intent(this, BrisatoControllerService.class));
      }
  }

  @Override
  public void addStatItem(long id, int op) {
      if (statManager != null) {
          statManager.addItem(id, op);
      }
  }

  @Override
  public PkgUnit getPkgUnit(String ref) {
      if (pushStore == null) {
          return null;
      }
      return pushStore.getPkgUnit(ref);
  }

  @Override
  public int checkInstallState(PushData data, String ref) {
      if (pushStore == null) {
          return 0;
      }
      return pushStore.isPushReady(data, ref);
  }

  /**
   * Only APK (type 3) and image (type 2) tasks that carry push data are handled. Each change is
   * forwarded to clients as command 2 with the owner package; for APK tasks, UpdateManager may
   * take over the status completely.
   */
  @Override
  public void onDownloadChanged(int type, int code, DownloadTask task) {
      if ((type == 3
              || type == 2)
              && task.attachment != null && task.attachment instanceof PushData) {
          PushData data = (PushData)task.attachment;
          CmdMessage cmd = new CmdMessage(2);
          cmd.setData(task.getBundle());
          cmd.putString("pkg", data.ownerPkg);
          sendCommand(cmd);
          if (type == 3
                  && pushDispatcher.onStatusUpdate(task)) {
              return ;
          }
          // Code 103 is success: the owner's message is dispatched again and stat op 7 is
          // recorded.
          if (code == 103) {
              if (task.attachment == null) {
                  return ;
              }
              GlobalLog.v("DOWNLOAD FILE SUCCESS: " + task + "\n" + task.attachment);
              dispatchPushType((PushData)task.attachment, task.getExtra("belongpkg"));
              if (statManager != null) {
                  statManager.addItem(((PushData)task.attachment).id, 7);
              }
          } else if (code == -3) {
              GlobalLog.e("DOWNLOAD FILE NO PASS VERIFY: " + task + "\n" + task.attachment);
              if (task.attachment == null) {
                  return ;
              }
              // The retry flag lives on the stored record, not on the task's copy, so a second
              // verification failure of the same message is ignored.
              PushData srcData = pushStore.findPushData(((PushData)task.attachment).id);
              if (srcData == null || srcData.verifyRetried) {
                  return ;
              }
              if (downloader == null) {
                  return ;
              }
              if (handler != null) {
                  handler.postDelayed(new DownloadVerifyRetry(task, srcData), 5000);
              }
              srcData.verifyRetried = true;
          }
      }
  }

  /**
   * checkType 0 is a check reply whose result is a server time: when it is newer than the unit's
   * last check time, the list is fetched. checkType 1 is a list reply. In both cases code -1
   * schedules a retry five minutes later.
   */
  @Override
  public void onStateChanged(int checkType, String token, int code, NetworkRequest request) {
      if (request == null) {
          return;
      }
      if (checkType == 0) {
          if (code == 0) {
              Log.v(logTag, "check controller info[" + token + "]: " + request.getResult());
              long serverTime = 0;
              try {
                  // A non-numeric result ends the handling without scheduling a retry.
                  serverTime = Long.parseLong(request.getResult());
              } catch (Exception ne) {
                  ne.printStackTrace();
                  return ;
              }
              if (serverTime <= 0) {
                  return ;
              }
              String pkgName = (String)request.attachment;
              if (pkgName == null) {
                  return ;
              }
              PkgUnit unit = pushStore.getPkgUnit(pkgName);
              if (unit == null) {
                  return ;
              }
              // When the request was the day's first ("dayfirstreq" equals "1"), the current time
              // is recorded as the last first-of-day time.
              if (request.getExtra("dayfirstreq") != null
                  && request.getExtra("dayfirstreq").equals("1")) {
                  unit.prefs.putLong("last_first_day", System.currentTimeMillis());
              }
              Log.v(logTag, "get controller info[" + token + "]: "
                  + " current time: " + unit.getLastCheckTime() + " server time: " + serverTime);
              // Example: last check time 1000 and server time 1500 leads to a list fetch; server
              // time 1000 leads to nothing.
              if (serverTime > unit.getLastCheckTime()) {
                  if (downloader != null) {
                      sendControllerInfo(pkgName);
                  }
                  // Stored here so that handleMessageList can read it when the list reply arrives.
                  unit.prefs.putLong("check_server_time", serverTime);
              }
          } else if (code == -1) {
              Log.v(logTag, "check controller info[" + token + "]: failed");
              String pkgName = (String)request.attachment;
              if (pkgName == null) {
                  return ;
              }
              if (handler != null && retryTasks != null) {
                  CheckInfoRetry retry = new CheckInfoRetry(pkgName);
                  retryTasks.add(retry);
                  handler.postDelayed(retry, 300000);
              }
          }

      } else if (checkType == 1) {
          if (code == 0) {
              String pkgName = (String)request.attachment;
              if (pkgName == null) {
                  return ;
              }
              Log.v(logTag, "get controller info[" + pkgName + "] succ");
              handleMessageList(request.getResult(), pkgName);
          } else if (code == -1) {
              String pkgName = (String)request.attachment;
              if (pkgName == null) {
                  return ;
              }
              Log.v(logTag, "get controller info[" + pkgName + "] failed");
              if (handler != null && retryTasks != null) {
                  GetInfoRetry retry = new GetInfoRetry(pkgName);
                  retryTasks.add(retry);
                  handler.postDelayed(retry, 300000);
              }
          }
      }
  }

  @Override
  public void startDownload(PushData data) {
      queueDownload(data);
  }

  @Override
  public void stopDownload(PushData data) {
      // The downloader is used without a null test, unlike queueDownload.
      downloader.cancelRequest(data);
  }

  @Override
  public void onPushProcessed(long id, boolean includeFile) {
      if (pushStore == null) {
          return ;
      }
      pushStore.removePushData(id, false);
  }

  @Override
  public void removeCheckUnit(String ref) {
      if (pushStore != null) {
          pushStore.clearPkgData(ref);
      }
  }

  @Override
  public int checkUpdateVersion(PushData data, String ref) {
      if (pushStore == null) {
          return -1;
      }
      return pushStore.getPushDataFlag(data, ref);
  }

  /**
   * Commands from clients: the base class runs first, then the "pkg" string is read as the package
   * reference for every command.
   */
  @Override
  protected void handleCommand(CmdMessage cmd) {
      super.handleCommand(cmd);
      String ref = cmd.getString("pkg");
      switch(cmd.getCmd()) {
      case 3:
          {
              long id = cmd.getLong("dataid");
              // The id -255 asks for the driver package instead of a message. After 20 seconds it
              // is downloaded with the given md5, unless a "download:brisato" task is already
              // running.
              if (id == -255L) {
                  if (downloader != null) {
                      final String md5 = cmd.getString("md5");
                      if (md5 != null && handler != null) {
                          final BrisatoControllerService svc = this;
                          handler.postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                if (svc.downloader == null) {
                                      return; // the service was destroyed
                                }
                                if (svc.downloader.findTask("download:brisato") != null) {
                                      // in download, skip
                                      return;
                                  }
                                  GlobalLog.v("req download brisato driver");
                                  svc.downloader.downloadBrisato(svc,
                                          svc.pushStore.getDriverInfo(null), md5);
                              }
                          }, 20000);
                      }
                      return;
                  }
                  return;
              }
              // Any other id queues that message's APK; an unknown id only logs an error inside
              // queueDownload.
              PushData data = pushStore.findPushData(id);
              queueDownload(data);
          }
          break;

      case 4:
          {
              long id = cmd.getLong("dataid");
              PushData data = pushStore.findPushData(id);
              if (data == null) {
                  return;
              }
              // Cancelling also records stat op 8 for the message.
              stopDownload(data);
              StatManager statManager = this.statManager;
              if (statManager != null) {
                  statManager.addItem(data.getId(), 8);
              }
          }
          break;

      case 5:
          {
              String key = cmd.getString("key");
              String value = cmd.getString("value");
              if (key == null || value == null) {
                  return ;
              }
              if (pushStore == null) {
                  return ;
              }
              try {
                  // Settings arrive as key/value strings: "channel" is stored as text, while
                  // "icon" and "class" must parse as integers, and parse failures are only
                  // printed.
                  if (key.equals("channel")) {
                      pushStore.setChannel(value, ref);
                  } else if (key.equals("icon")) {
                      int icon = Integer.parseInt(value);
                      setNotificationIcon(icon);
                  } else if (key.equals("class")) {
                      int classId = Integer.parseInt(value);
                      pushStore.setClassId(classId, ref);
                  }
              } catch (Exception nfe) {
                  nfe.printStackTrace();
              }
          }
          break;

      case 7:
          {
              int id = cmd.getInt("dataid");
              boolean removeFile = false;
              if (cmd.data != null) {
                  // "isIncludeFile" decides whether the message's files are deleted along with its
                  // record.
                  removeFile = cmd.data.getBoolean("isIncludeFile");
              }
              if (pushStore != null) {
                  pushStore.removePushData(id, removeFile);
              }
          }
          break;

      case 12:
          {
              if (statManager == null) {
                  return ;
              }
              Log.v(logTag, "PREPARE CHECK UNIT: " + ref);
              String gid = cmd.getString("gid");
              // A missing gid is stored as "-1", which makes reportControllerInfo assign one on
              // the next check.
              if (gid == null || gid.length() == 0) {
                  gid = "-1";
              }
              if (ref != null) {
                  // Registration is followed by an immediate check and a key-map reload.
                  pushStore.registerPkg(ref, gid);
                  scheduleCheck(ref);
              }
              if (controllerHub != null) {
                  controllerHub.loadKeyMap(false);
              }
          }
          break;

      case 11:
          {
              if (pushStore != null) {
                  pushStore.checkMessages(ref);
              }
          }
          break;

      case 9:
          {
              // The record is rebuilt from the command's bundle and replaces the stored one.
              PushData data = new PushData(cmd.getDataBundle());
              pushStore.updatePushData(data, ref);
          }
          break;

      case 15:
          {
              if (ref == null || pushStore == null) {
                  return ;
              }
              pushStore.clearPkgData(ref);
          }
          break;

      case 13:
          {
              if (statManager == null) {
                  return ;
              }
              long pid = cmd.getLong("pid");
              int tag = cmd.getInt("op");
              if (statManager != null) {
                  statManager.addItem(pid, tag);
              }
          }
          break;

      case 10:
          {
              if (cmd.data == null) {
                  return ;
              }
              // The "list" entry must be present whenever the data bundle is; each bundle becomes
              // one PushEntry.
              List<Bundle> list = cmd.data.getParcelableArrayList("list");
              List<PushEntry> entries = new ArrayList<PushEntry>();
              for (Bundle b: list) {
                  entries.add(new PushEntry(b));
              }
              if (pushStore != null) {
                  pushStore.addPushEntries(entries);
              }
          }
          break;
      }
  }

  /**
   * Ignores ids of zero or below and ids whose drawable doesn't resolve. Accepted ids are saved
   * through the store so onCreate can restore them, and a lookup that throws is only printed.
   */
  private void setNotificationIcon(int iconId) {
      try {
          if (iconId <= 0
                  || getResources().getDrawable(iconId)  == null) {
              return ;
          }
          this.iconResId = iconId;
          if (pushStore == null) {
              return ;
          }
          pushStore.setIcon(iconId, null);
      } catch (Exception ne) {
          ne.printStackTrace();
      }
  }

}
