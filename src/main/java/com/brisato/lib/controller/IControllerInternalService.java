package com.brisato.lib.controller;

/**
 * The SDK's own screens' view of a controller service: feature switches on top of ControllerService.
 */
public interface IControllerInternalService extends ControllerService {
	void enableManageFullScreenMode(boolean enable);

	void setAutoGameGuide(boolean enable);

	void setEnableL2R2(boolean enable);

	void setAutoDriverCheck(boolean enable);

	void setEnablePush(boolean enable);

	void setEnableTouchGame(boolean enable);
}
