/*
 * Exercises the social features: the first-launch prompt, game-over posting, the score and award
 * screens, the social menu, and SocialManager's top-ten and achievement bookkeeping. Results are
 * read back from the app's shared preference files through prefs, from the application's Facebook
 * object and from OpenFeint's login state. signIn logs Facebook in through the social menu for the
 * tests that need a session, and app is cached in setUp after Host.setUp runs.
 */
package com.obririx.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evsavex.core.Emulator;
import com.evsavex.core.SocialManager;
import com.openfeint.api.OpenFeint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * First-launch prompt, game over, scores, awards, the social menu, and SocialManager's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	private XMenApplication app;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		app = (XMenApplication) RuntimeEnvironment.getApplication();
	}

	private SharedPreferences prefs(String name) {
		// Mode 0 is Context.MODE_PRIVATE.
		return app.getSharedPreferences(name, 0);
	}

	/** Facebook login through the social menu, as a player signs in. */
	private void signIn() {
		Activity menu = Host.start(SocialMenuActivity.class);
		menu.findViewById(R.id.button_facebook).performClick();
		Host.close(menu);
	}

	@Test
	public void firstLaunchLaterRecordsNothingAndOkRecordsTheChoices() {
		Activity prompt = Host.start(SocialFirstLaunchActivity.class);
		prompt.findViewById(R.id.button_later).performClick();
		// Choosing later must leave the firstLaunch key unwritten.
		assertFalse(prefs("social").contains("firstLaunch"));
		assertEquals(MainMenuActivity.class.getName(), shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());

		prompt = Host.start(SocialFirstLaunchActivity.class);
		// Only the OpenFeint box is ticked, so the app should record OpenFeint as approved and
		// Facebook as not.
		prompt.findViewById(R.id.chk_of).performClick();
		prompt.findViewById(R.id.button_ok).performClick();
		// Each default is the opposite of the expected value, so the assertion passes only if the
		// key was actually written.
		assertEquals(0, prefs("social").getInt("firstLaunch", 1));
		assertEquals(1, prefs("social").getInt("openFeintApproved", 0));
		assertEquals(0, prefs("social").getInt("facebookApproved", 1));
		assertTrue(OpenFeint.isUserLoggedIn());
	}

	@Test
	public void gameOverPostsTheScoreAndTheFacebookStory() throws Exception {
		signIn();
		// Achievement 7 at 100 percent is what puts "Score Inflation" into the story's awards.
		SocialManager.getInstance(Host.start(MainMenuActivity.class)).setAchievementPercentComplete(7, 100);
		// The last score is set by reflection instead of being played for.
		ReflectionHelpers.setField(Emulator.getInstance(app), "lastScore", 270);
		Emulator.setLevel(0);
		Emulator.lastLevelEntered = 2;
		Activity over = Host.start(GameOverActivity.class);
		// The score is padded to four digits: 270 shows as 0270.
		assertEquals("YOUR SCORE: 0270", Host.text(over, R.id.txt_score));
		over.findViewById(R.id.btn_facebook).performClick();
		Bundle story = app.getFacebook().getStories().get(0);
		// The story text is built from level 2, the score 270 and the newly unlocked award.
		assertEquals("I reached LEVEL 2 in EASY mode with a score of 270. New awards: Score Inflation Can you beat it?", story.getString("name"));
		assertEquals(MainMenuActivity.class.getName(), shadowOf(over).getNextStartedActivity().getComponent().getClassName());

		// the score reached the score API: it is this player's best among friends
		Activity scores = Host.start(ScoresActivity.class);
		scores.findViewById(R.id.button_friends).performClick();
		Host.waitFor("the friends' scores", 5000, () -> "0270".equals(Host.text(scores, R.id.score01)));
		assertTrue(Host.text(scores, R.id.username01).startsWith("Player "));
		// With only this player among the friends, the second row is hidden.
		assertEquals(View.GONE, scores.findViewById(R.id.score02).getVisibility());
	}

	@Test
	public void scoresShowTheLocalTopTenAndAskForFacebookBeforeTheScoreApi() throws Exception {
		SocialManager social = SocialManager.getInstance(Host.start(MainMenuActivity.class));
		social.setNewHighscore(120);
		social.setNewHighscore(45);
		Activity scores = Host.start(ScoresActivity.class);
		assertEquals("0120", Host.text(scores, R.id.score01));
		assertEquals("0045", Host.text(scores, R.id.score02));
		// With two scores stored, the third row shows four spaces.
		assertEquals("    ", Host.text(scores, R.id.score03));
		scores.findViewById(R.id.button_global).performClick();
		final String error = app.getString(R.string.facebook_error);
		// Without a Facebook session, the global list shows the facebook_error toast.
		Host.waitFor(error, 5000, () -> error.equals(ShadowToast.getTextOfLatestToast()));
		// a row hidden while fewer players had scores shows again when more have
		social.pushingBackFriend(1, 50, "A", "");
		scores.findViewById(R.id.button_friends).performClick();
		Host.waitFor("one friend's score", 5000, () -> "0050".equals(Host.text(scores, R.id.score01)));
		// With one friend, only the first row shows.
		assertEquals(View.GONE, scores.findViewById(R.id.score02).getVisibility());
		social.pushingBackFriend(2, 40, "B", "");
		scores.findViewById(R.id.button_global).performClick();
		// Adding a second friend brings back the row that was hidden before.
		Host.waitFor("the second row", 5000, () -> scores.findViewById(R.id.score02).getVisibility() == View.VISIBLE);

		// signed in, the global list holds every player's best
		signIn();
		ReflectionHelpers.setField(Emulator.getInstance(app), "lastScore", 80);
		// Starting the game over screen after sign-in posts the score of 80 to the global list.
		Host.start(GameOverActivity.class);
		scores.findViewById(R.id.button_global).performClick();
		Host.waitFor("the global best", 5000, () -> "0080".equals(Host.text(scores, R.id.score01)));
		scores.findViewById(R.id.button_local).performClick();
		// The local list still starts with 120, because 80 ranks below it.
		assertEquals("0120", Host.text(scores, R.id.score01));
	}

	@Test
	public void aNewHighscoreStaysPendingUntilOpenFeintTakesIt() {
		SocialManager social = SocialManager.getInstance(Host.start(MainMenuActivity.class));
		social.declineOpenFeint();
		social.setNewHighscore(150);
		social.sendScores();
		// With OpenFeint declined, sending leaves the new score flagged as pending.
		assertTrue(prefs("scores").getBoolean("score1_isNew", false));
		OpenFeint.login();
		social.sendScores();
		// After login, the same send clears the flag.
		assertFalse(prefs("scores").getBoolean("score1_isNew", true));
	}

	@Test
	public void awardsShowTheUnlockedOnes() {
		SocialManager.getInstance(Host.start(MainMenuActivity.class)).setAchievementPercentComplete(3, 100);
		Activity awards = Host.start(AwardsActivity.class);
		// Achievement index 3 shows on the ach04 image, so the index is zero-based while the image
		// names start at 1; ach01 stays on the locked image.
		assertEquals(R.drawable.ach04_unlocked, shadowOf(((ImageView) awards.findViewById(R.id.ach04_img)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ach_locked, shadowOf(((ImageView) awards.findViewById(R.id.ach01_img)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void socialMenuConnectsOpenFeintAndLogsFacebookInAndOut() {
		Activity menu = Host.start(SocialMenuActivity.class);
		menu.findViewById(R.id.button_openfeint).performClick();
		assertTrue(OpenFeint.isUserLoggedIn());
		// Connecting OpenFeint also records the approval in the social preferences.
		assertEquals(1, prefs("social").getInt("openFeintApproved", 0));

		menu.findViewById(R.id.button_facebook).performClick();
		assertTrue(app.getFacebook().isSessionValid());
		String token = prefs("facebook").getString("facebookToken", null);
		// The stored token must match the live session's token.
		assertEquals(app.getFacebook().getAccessToken(), token);

		menu.findViewById(R.id.button_facebook).performClick();
		assertFalse(app.getFacebook().isSessionValid());
		// A second click logs out and removes the stored token.
		assertNull(prefs("facebook").getString("facebookToken", null));
	}

	@Test
	public void topTenInsertsBelowEqualScoresAndDropsTheTenth() {
		SocialManager social = SocialManager.getInstance(Host.start(MainMenuActivity.class));
		// Fills the ten slots with 100, 90 and so on down to 10.
		for (int s = 100; s >= 10; s -= 10)
			social.setNewHighscore(s);
		// Tracing the inserts: 55 goes between 60 and 50 and pushes out 10, the second 100 goes
		// next to the first and pushes out 20, and 5 ranks below all ten, so it is not kept.
		social.setNewHighscore(55);
		social.setNewHighscore(100);
		social.setNewHighscore(5);
		int[] expected = { 100, 100, 90, 80, 70, 60, 55, 50, 40, 30 };
		for (int i = 0; i < 10; i++)
			assertEquals(expected[i], social.GetScoreAtIdx(i));
		// Indexes past the tenth slot return -1.
		assertEquals(-1, social.GetScoreAtIdx(10));
	}

	@Test
	public void achievementsUnlockAtAHundredPercentAndQueueForFacebookOnce() {
		SocialManager social = SocialManager.getInstance(Host.start(MainMenuActivity.class));
		// A rise to 60 percent returns true, and a later 40 percent returns false.
		assertTrue(social.setAchievementPercentComplete(0, 60));
		assertFalse(social.setAchievementPercentComplete(0, 40));
		// At 60 percent the achievement is not unlocked; isAchievementUnlocked(1) and the ach1 key
		// refer to index 0 of setAchievementPercentComplete.
		assertFalse(social.isAchievementUnlocked(1));
		assertFalse(social.hasAchievementsToSendOnFB());
		social.setAchievementPercentComplete(0, 100);
		social.setAchievementPercentComplete(4, 100);
		assertTrue(social.isAchievementUnlocked(1));
		assertEquals(100, prefs("achievements").getInt("ach1_percentComplete", 0));
		// Unlocked names are joined with ", " in the order they were unlocked, and the first read
		// empties the queue, so the second read returns null.
		assertEquals("Xavier Would Be Proud!, Grounded", social.getAchievementsNotSentOnFB());
		assertNull(social.getAchievementsNotSentOnFB());
	}
}
