/*
 * Drives the launch chain from XMenActivity through the video, two logos and the legal screen to
 * the game intro, with Host.next playing the activity manager at each step. It also checks that a
 * tap skips the video, that back stops each step, and that a paused legal screen still moves on.
 * Further tests cover which screen the title opens, and the main menu's Facebook session, its
 * Wi-Fi check for multiplayer and its music on back.
 */
package com.obririx.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.evsavex.core.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launch screens, the title and the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land-mdpi")
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/**
	 * Waits for the title to show after the attract run, by which time the emulator view is gone.
	 * It then taps the title and returns the screen it opens.
	 */
	private static Activity titleTapped(Activity intro) {
		Host.waitFor("the title", 20000, () -> intro.findViewById(R.id.game_title).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, intro.findViewById(R.id.emulator).getVisibility());
		intro.findViewById(R.id.game_title).performClick();
		return Host.next(intro, 5000);
	}

	@Test
	public void launchRunsEachStepThenTheAttractRunAndTheTitleLeadsToTheFirstLaunchPrompt() {
		Activity a = Host.start(XMenActivity.class);
		a = Host.next(a, 6000);
		assertTrue(a instanceof MarvelVideoActivity);
		// The video moves on only when its completion listener fires, so the test calls the
		// listener directly.
		shadowOf((VideoView) a.findViewById(R.id.intro_video)).getOnCompletionListener().onCompletion(null);
		a = Host.next(a, 6000);
		assertTrue(a instanceof MarvelLogoActivity);
		a = Host.next(a, 6000);
		assertTrue(a instanceof LegalScreenActivity);
		// The timeout is longer here because the legal screen loads the ROM images before it moves
		// on.
		a = Host.next(a, 8000);
		assertTrue(a instanceof EvsaVexLogoActivity);
		a = Host.next(a, 6000);
		assertTrue(a instanceof GameIntroActivity);
		// The title stays hidden while the attract run plays.
		assertEquals(View.GONE, a.findViewById(R.id.game_title).getVisibility());
		// With no firstLaunch value kept, the title leads to the first launch prompt.
		assertTrue(titleTapped(a) instanceof SocialFirstLaunchActivity);
	}

	@Test
	public void aTapSkipsTheVideoAndBackStopsEachStep() {
		Activity video = Host.start(MarvelVideoActivity.class);
		VideoView view = (VideoView) video.findViewById(R.id.intro_video);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Activity next = Host.next(video, 2000);
		assertTrue(next instanceof MarvelLogoActivity);
		Host.close(next);

		Activity logo = Host.start(XMenActivity.class);
		// Back finishes the first step. The pause then shows that its delayed start of the next
		// screen never fires.
		logo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(logo.isFinishing());
		Host.close(logo);
		Host.pause(3500);
		assertNull(shadowOf(logo).getNextStartedActivity());

		Activity playing = Host.start(MarvelVideoActivity.class);
		back(playing);
		assertTrue(playing.isFinishing());
		Host.close(playing);
		assertNull(shadowOf(playing).getNextStartedActivity());

		// The intro's attract run needs the ROM images, which the legal screen would otherwise
		// have loaded.
		Host.loadRoms();
		Activity intro = Host.start(GameIntroActivity.class);
		Thread attract = (Thread) ReflectionHelpers.getField(intro, "emuThread");
		back(intro);
		assertTrue(intro.isFinishing());
		// The attract emulator thread has ended by the time back returns.
		assertFalse(attract.isAlive());
	}

	private static void back(Activity a) {
		// Sends both the down and the up event, as a real key press does, instead of calling
		// onKeyDown.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void theLegalScreenPausedAndResumedStillLoadsAndGoesOn() {
		ActivityController<LegalScreenActivity> legal = Robolectric.buildActivity(LegalScreenActivity.class).setup();
		// Pausing and resuming in the middle of loading must not lose the move to the next logo.
		legal.pause().resume();
		assertTrue(Host.next(legal.get(), 8000) instanceof EvsaVexLogoActivity);
	}

	@Test
	public void titleLeadsToTheMainMenuAfterTheFirstLaunch() {
		// A firstLaunch value of 0 in the "social" preferences marks the first launch as done, so
		// the title opens the main menu.
		RuntimeEnvironment.getApplication().getSharedPreferences("social", 0).edit().putInt("firstLaunch", 0).commit();
		Host.loadRoms();
		assertTrue(titleTapped(Host.start(GameIntroActivity.class)) instanceof MainMenuActivity);
	}

	@Test
	public void mainMenuNeedsWifiForMultiplayerOffersFacebookOnceAndBackStopsTheMusic() {
		// facebookApproved 1 makes the menu restore the Facebook session on start. After a logout,
		// a new menu does not log back in.
		RuntimeEnvironment.getApplication().getSharedPreferences("social", 0).edit().putInt("facebookApproved", 1).commit();
		XMenApplication app = (XMenApplication) RuntimeEnvironment.getApplication();
		Activity menu = Host.start(MainMenuActivity.class);
		assertTrue(app.getFacebook().isSessionValid());
		app.getFacebook().logout(menu);
		Host.close(menu);
		menu = Host.start(MainMenuActivity.class);
		assertFalse(app.getFacebook().isSessionValid());

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off, the multiplayer button shows an alert and starts nothing.
		wifi.setWifiEnabled(false);
		menu.findViewById(R.id.button_multi_game).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertNull(shadowOf(menu).getNextStartedActivity());
		wifi.setWifiEnabled(true);
		menu.findViewById(R.id.button_multi_game).performClick();
		assertEquals(MultiMenuActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		Activity last = Host.start(MainMenuActivity.class);
		SoundManager sound = SoundManager.getInstance(last);
		assertTrue(ReflectionHelpers.getField(sound, "_MP3") != null);
		// Back on the main menu finishes it, and once it is destroyed its music player is gone.
		last.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(last.isFinishing());
		Host.close(last);
		assertNull(ReflectionHelpers.getField(sound, "_MP3"));
	}
}
