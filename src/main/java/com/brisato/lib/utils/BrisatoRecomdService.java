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

    void setControllerInfoListener(ControllerKeyMapManager.KeyMapLoadListener listener);

    void setDownalodProcessListener(DownloadProcessListener listener);

    void setAutoCheckUpdate(boolean should);

    void setAutoRecomdImg(boolean yesNo);

    void setChannelCode(String channel);

    void setIconResource(int res);

    void setVersionId(int version);

    PushData getAvailablePushData(String imagePath);

    ControllerDevice getControllerInfo(String gid);

    PushData getGameInstallMsg();

    String getGid();

    PushData getPushData(long jid, String gid);

    PushData getUpdateInfo(String gid);

    void handlePushData(int jid, boolean decode);

    void handlePushData(int jid, boolean decode, String gid);

    void installUpdate();

    boolean isExistRecomdImg();

    boolean isExistUpdate();

    boolean isExistUpdateForce();

    void showRecomdImg();

    void showRecomdUI();

    void startCheckPushData(String gid, String channel);

    void checkPushData(String gid);
}
