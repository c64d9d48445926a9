package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for an OpenFeint score (a defunct service): submissions of a logged-in user are kept per
 * leaderboard and answered through the callback.
 */
public class Score {
	public static abstract class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);
		public abstract void onFailure(String exceptionMessage);
	}

	/** Best score kept per leaderboard id. */
	static final Map<String, Long> best = new HashMap<String, Long>();

	private final long score;

	public Score(long score, String displayText) {
		this.score = score;
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
		if (!OpenFeint.isUserLoggedIn()) {
			cb.onFailure("not logged in");
			return;
		}
		Long previous = best.get(leaderboard.resourceID);
		boolean bNewHighScore = previous == null || score > previous;
		if (bNewHighScore)
			best.put(leaderboard.resourceID, score);
		cb.onSuccess(bNewHighScore);
	}
}
