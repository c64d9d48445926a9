package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for an OpenFeint achievement (a defunct service): unlocks of a logged-in user are kept
 * and answered through the callback.
 */
public class Achievement {
	public static abstract class UnlockCB {
		public abstract void onSuccess(boolean newUnlock);
		public abstract void onFailure(String exceptionMessage);
	}

	static final Set<String> unlocked = new HashSet<String>();

	private final String resourceID;

	public Achievement(String resourceID) {
		this.resourceID = resourceID;
	}

	public void unlock(UnlockCB cb) {
		if (!OpenFeint.isUserLoggedIn()) {
			cb.onFailure("not logged in");
			return;
		}
		cb.onSuccess(unlocked.add(resourceID));
	}
}
