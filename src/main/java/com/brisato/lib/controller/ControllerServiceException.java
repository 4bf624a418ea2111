package com.brisato.lib.controller;

/**
 * Thrown by ControllerService.register() when the service cannot be registered.
 */
public class ControllerServiceException extends Exception {
	public ControllerServiceException(String message) {
		super(message);
	}
}
