package com.brisato.lib.guide;

import android.view.KeyEvent;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

/**
 * A screen that InfoActivity shows: it gets the activity's services, then show(); it sees the
 * activity's controller keys, keys and touches (handleBack), and release() when the activity ends.
 */
public interface GuideView {
	void onControllerService(ControllerService service);

	void onRecomdService(BrisatoRecomdService service);

	void show();

	void release();

	boolean onControllerKeyEvent(ControllerKeyEvent evt);

	boolean onKeyEvent(KeyEvent keyEvent);

	boolean handleBack();
}
