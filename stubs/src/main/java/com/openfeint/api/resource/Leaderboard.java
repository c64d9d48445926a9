package com.openfeint.api.resource;

/**
 * STAND-IN for an OpenFeint leaderboard (a defunct service): Score keeps what is submitted to it.
 */
public class Leaderboard {
	final String resourceID;

	public Leaderboard(String resourceID) {
		this.resourceID = resourceID;
	}
}
