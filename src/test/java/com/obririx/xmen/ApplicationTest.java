/*
 * Checks that XMenApplication keeps its settings and the Facebook token in shared preferences, so
 * a second instance built by restart() reads them back. Also checks that lockWifi holds a single
 * lock however often it is called.
 */
package com.obririx.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.evsavex.core.EmulatorView;
import com.evsavex.core.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * XMenApplication: settings that survive a restart, the Facebook token, the Wi-Fi lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** The application as a new start of the app creates it. */
	private static XMenApplication restart() {
		// Builds a fresh instance attached to the running application's base context. It reads the
		// same preferences files, but its own fields start empty.
		XMenApplication again = new XMenApplication();
		ReflectionHelpers.callInstanceMethod(again, "attach",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		again.onCreate();
		return again;
	}

	@Test
	public void settingsScreenControlsAreKeptAcrossARestartAndObeyed() {
		Activity settings = Host.start(SettingsMenuActivity.class);
		assertEquals("ASPECT RATIO  4:3", Host.text(settings, R.id.button_aspect_ratio));
		settings.findViewById(R.id.chk_enable_music).performClick();
		settings.findViewById(R.id.chk_enable_sfx).performClick();
		// Each click flips one setting. The aspect button moves from 4:3 (1) to 16:9 (2).
		settings.findViewById(R.id.button_aspect_ratio).performClick();
		assertEquals("ASPECT RATIO  16:9", Host.text(settings, R.id.button_aspect_ratio));

		XMenApplication again = restart();
		assertFalse(again.isMusicEnabled());
		assertFalse(again.isSfxEnabled());
		assertEquals(2, again.getAspectRatio());

		// the game view takes the ratio, and no menu music starts
		Activity game = Host.start(GameActivity.class);
		// GameActivity passes the kept ratio to the EmulatorView's scaling mode; 2 stretches the
		// frame over the whole view.
		assertEquals(2, (int) ReflectionHelpers.getField(game.findViewById(R.id.emulator), "scalingMode"));
		game.finish();
		Host.close(game);
		SoundManager sound = SoundManager.getInstance(Host.start(MainMenuActivity.class));
		// Music was switched off, so the main menu leaves _MP3 null.
		assertNull(ReflectionHelpers.getField(sound, "_MP3"));
	}

	@Test
	public void facebookTokenIsKeptAndTakenBackAtTheNextStart() {
		XMenApplication app = (XMenApplication) RuntimeEnvironment.getApplication();
		// Logging in keeps the new token under facebookToken in the "facebook" preferences.
		app.initFacebook(Host.start(MainMenuActivity.class), true);
		String token = app.getFacebook().getAccessToken();
		assertEquals(token, app.getSharedPreferences("facebook", 0).getString("facebookToken", null));
		XMenApplication again = restart();
		// The restarted instance's onCreate takes the kept token back, so its session is valid
		// without a new login.
		assertTrue(again.getFacebook().isSessionValid());
		assertEquals(token, again.getFacebook().getAccessToken());
	}

	@Test
	public void wifiLockIsHeldForNetPlay() {
		XMenApplication app = (XMenApplication) RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		assertTrue(app.lockWifi(wifi));
		assertEquals(1, org.robolectric.Shadows.shadowOf(wifi).getActiveLockCount());
		// A second call finds the lock already held and does not acquire it again, so the active
		// count stays 1.
		assertTrue(app.lockWifi(wifi));
		assertEquals(1, org.robolectric.Shadows.shadowOf(wifi).getActiveLockCount());
	}
}
