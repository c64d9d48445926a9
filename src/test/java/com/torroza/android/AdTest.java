/*
 * Places a TorrozaAdLayout around one HTML ad in a bare activity and drives its WebView through
 * the WebViewClient recorded by Robolectric's shadow. The tests check that the HTML is loaded and
 * that a link is handed to the browser as an ACTION_VIEW intent. They check that mm4rm=expand and
 * mm4rm=collapse resource URLs move the WebView out of the layout and back, and that the Back key
 * also collapses it. They also check that the switcher keeps only the last two ads. Host.runTasks
 * runs after each action so that posted work is done before the asserts.
 */
package com.torroza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obririx.xmen.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's example: an activity showing a TorrozaAdLayout for an ad's HTML.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
	/**
	 * The one link in this page is the URL the first test clicks.
	 */
	private static final String HTML = "<html><body><a href=\"http://ads.example/go\">Play now</a></body></html>";
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// A plain Activity with no screen of its own, so the ad layout is the whole content.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The mm4rm flag goes to TorrozaAd; only the expanding test passes true.
	 */
	private TorrozaAdLayout show(boolean mm4rm) {
		TorrozaAdLayout layout = new TorrozaAdLayout(new TorrozaAd(activity, HTML, mm4rm), activity, Color.BLACK);
		activity.setContentView(layout);
		Host.runTasks();
		return layout;
	}

	@Test
	public void theAdsHtmlIsLoadedAndALinkOpensTheBrowser() {
		TorrozaAdLayout layout = show(false);
		// This relies on the layout holding its WebView as child 0.
		WebView web = (WebView) layout.getChildAt(0);
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals(HTML, loaded.data);
		// A true result means the client took the URL instead of the WebView loading it. The
		// browser launch is then the next intent the shadow application recorded.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ads.example/go"));
		Intent browse = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://ads.example/go", browse.getDataString());
	}

	@Test
	public void anExpandableAdGrowsIntoThePopupAndComesBack() {
		TorrozaAdLayout layout = show(true);
		WebView web = (WebView) layout.getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, "http://ads.example/");
		client.onLoadResource(web, "http://ads.example/track?mm4rm=expand");
		Host.runTasks();
		// When expanded, the WebView is no longer a child of the layout and its background is the
		// color given to the layout (BLACK here).
		assertTrue(TorrozaAdView.m_MM4RM_Expanded);
		assertFalse(web.getParent() == layout);
		assertEquals(Color.BLACK, ((ColorDrawable) web.getBackground()).getColor());

		client.onLoadResource(web, "http://ads.example/track?mm4rm=collapse");
		Host.runTasks();
		assertFalse(TorrozaAdView.m_MM4RM_Expanded);
		// Collapsing puts the same WebView instance back into the original layout.
		assertSame(layout, web.getParent());

		// Back in the popup brings it back too
		client.onLoadResource(web, "http://ads.example/track?mm4rm=expand");
		Host.runTasks();
		assertTrue(TorrozaAdView.m_MM4RM_Expanded);
		// The key is sent to the WebView itself while it is expanded.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.runTasks();
		assertFalse(TorrozaAdView.m_MM4RM_Expanded);
	}

	@Test
	public void theSwitcherKeepsTheLastTwoAds() {
		// Three layouts are added in turn. The oldest is dropped, and the other two keep their
		// order of adding: ads[1] at index 0, ads[2] at index 1.
		TorrozaAdSwitcher switcher = new TorrozaAdSwitcher(activity);
		TorrozaAdLayout[] ads = new TorrozaAdLayout[3];
		for (int i = 0; i < 3; i++) {
			ads[i] = new TorrozaAdLayout(new TorrozaAd(activity, HTML, false), activity, Color.BLACK);
			switcher.addAdView(ads[i]);
		}
		assertEquals(2, switcher.getChildCount());
		assertSame(ads[1], switcher.getChildAt(0));
		assertSame(ads[2], switcher.getChildAt(1));
	}
}
