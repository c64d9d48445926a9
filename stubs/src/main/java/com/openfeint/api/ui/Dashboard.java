package com.openfeint.api.ui;

/**
 * STAND-IN for OpenFeint's dashboard screen (a defunct service): there is nothing to show.
 */
public class Dashboard {
	public static void open() {
	}
}
