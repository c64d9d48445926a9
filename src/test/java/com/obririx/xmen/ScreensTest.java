/*
 * Opens each activity declared in the manifest under Robolectric and checks the help and credits
 * screens. The how-to-play check changes the JVM's default locale, so the locale captured when the
 * test object is built is put back after each test. Host.setUp runs before each test; only the
 * manifest walk also loads the ROM images.
 */
package com.obririx.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evsavex.core.SoundManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every screen of the manifest opens with its layout, and the help screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Captured when the test object is built and restored in tearDown, since howToPlayPage sets
	 * the default for the whole JVM.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.obririx.xmen", PackageManager.GET_ACTIVITIES).activities;
		// The manifest is expected to declare exactly 24 activities, so adding or removing one
		// changes this count.
		assertEquals(24, activities.length);
		// with the ROM images the title waits for the attract run
		Host.loadRoms();
		for (ActivityInfo info : activities) {
			Activity a = Host.start(Class.forName(info.name).asSubclass(Activity.class));
			// The activity's name is the failure message, so a screen without content is named.
			assertNotNull(info.name, a.getWindow().getDecorView().findViewById(android.R.id.content));
			if (a instanceof GameIntroActivity)
				a.findViewById(R.id.emulator).performClick();
			a.finish();
			// Each activity is finished and closed before the next one starts.
			Host.close(a);
		}
	}

	private String howToPlayPage(Locale l) throws Exception {
		Locale.setDefault(l);
		Activity help = Host.start(HowToPlayPhoneActivity.class);
		String url = shadowOf((WebView) help.findViewById(R.id.html_htp)).getLastLoadedUrl();
		String asset = url.substring("file:///android_asset/".length());
		// Opening the asset throws an IOException if the page does not exist, so the test checks
		// the file as well as the name.
		help.getAssets().open(asset).close();
		return asset;
	}

	@Test
	public void howToPlayOpensThePageOfTheDeviceLanguage() throws Exception {
		assertEquals("how_to_play_en.html", howToPlayPage(Locale.US));
		assertEquals("how_to_play_fr.html", howToPlayPage(Locale.FRANCE));
		// Spanish in Spain maps to the plain es page and Spanish in Mexico to es_lat, while
		// German, with no page of its own, falls back to English.
		assertEquals("how_to_play_es.html", howToPlayPage(new Locale("es", "ES")));
		assertEquals("how_to_play_es_lat.html", howToPlayPage(new Locale("es", "MX")));
		assertEquals("how_to_play_en.html", howToPlayPage(Locale.GERMANY));
	}

	@Test
	public void tabletHowToPlayStepsThroughFourPagesAndCreditsPlayTheirMusic() {
		Activity htp = Host.start(HowToPlayTabletActivity.class);
		int[] pages = { R.drawable.htp1_fg, R.drawable.htp2_fg, R.drawable.htp3_fg, R.drawable.htp4_fg };
		for (int page : pages) {
			// Each page is identified by the drawable resource that its foreground image was
			// created from, checked before the click that moves on.
			assertEquals(page, shadowOf(((ImageView) htp.findViewById(R.id.htp_fg)).getDrawable()).getCreatedFromResId());
			htp.findViewById(R.id.button_next).performClick();
		}
		// After the fourth click there is no further page, and the next button is hidden.
		assertEquals(View.INVISIBLE, htp.findViewById(R.id.button_next).getVisibility());

		Activity credits = Host.start(CreditsActivity.class);
		assertEquals("file:///android_asset/txt_credits.html", shadowOf((WebView) credits.findViewById(R.id.html_credits)).getLastLoadedUrl());
		// The credits screen's music flag is read from SoundManager by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(SoundManager.getInstance(credits), "bPlayCreditsMusic"));
		credits.findViewById(R.id.button_back_menu).performClick();
		assertEquals(HelpSettingsMenuActivity.class.getName(), shadowOf(credits).getNextStartedActivity().getComponent().getClassName());
	}
}
