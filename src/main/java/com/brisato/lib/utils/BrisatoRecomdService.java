/*
 * Declares the app's side of the push service: lifecycle calls, update checks and installs,
 * recommendation images, push data by package or id, and controller devices by input device name.
 */
package com.brisato.lib.utils;

import com.brisato.lib.controller.ControllerDevice;

/**
 * The app's side of the push service: update checks and dialogs, recommendation images and push
 * data. PushManager implements it.
 */
public interface BrisatoRecomdService {
    void initialize();

    void initialize(boolean recomd);

    void exit();

    void pause();

    void resume();

    void startService();

    boolean isServiceEnable();

    void setServiceReadyListener(ServiceReadyListener listener);

    /**
     * Takes the same key map listener type that ControllerServiceImpl implements for its own key
     * map loads.
     */
    void setControllerInfoListener(ControllerKeyMapManager.KeyMapLoadListener listener);

    void setDownalodProcessListener(DownloadProcessListener listener);

    void setAutoCheckUpdate(boolean should);

    void setAutoRecomdImg(boolean yesNo);

    void setChannelCode(String channel);

    void setIconResource(int res);

    void setVersionId(int version);

    PushData getAvailablePushData(String pkg);

    ControllerDevice getControllerInfo(String deviceName);

    PushData getGameInstallMsg();

    String getGid();

    PushData getPushData(long id, String pkg);

    PushData getUpdateInfo(String pkg);

    /**
     * GuideImageView calls this with false after closing a push image that came from the push
     * service with a push_id of 0 or more.
     */
    void handlePushData(int id, boolean open);

    void handlePushData(int id, boolean open, String pkg);

    void installUpdate();

    boolean isExistRecomdImg();

    boolean isExistUpdate();

    boolean isExistUpdateForce();

    void showRecomdImg();

    void showRecomdUI();

    void startCheckPushData(String gid, String channel);

    void checkPushData(String pkg);
}
