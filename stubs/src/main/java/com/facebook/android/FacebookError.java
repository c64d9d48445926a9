package com.facebook.android;

/**
 * STAND-IN for the Facebook SDK's error of a request or a dialog (sign-in service, not rebuilt).
 */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
