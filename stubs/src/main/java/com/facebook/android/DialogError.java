package com.facebook.android;

/**
 * STAND-IN for the Facebook SDK's error of a dialog that could not be shown (sign-in service, not
 * rebuilt).
 */
public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
