/*
 * Plays the app from XMenActivity through a fixed run of screens under Robolectric, moving on with
 * Host.next after each step. The intro video's end is fired by hand through its completion
 * listener, the title is clicked only once it is visible, and "Later" is tapped only if the social
 * first-launch screen shows up. After every step, show prints the visible texts and saves a PNG.
 * The screen counter numbers those PNGs so they sort in the order the screens were visited.
 */
package com.obririx.xmen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app from its launcher activity as a player would, the
 * host only starting what the app asks for, completing started media and tapping the title and
 * "Later". Prints each screen and its texts, writes a PNG of each under target/screens, and stops
 * at the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land-mdpi")
public class StartApp {
	/**
	 * Incremented before each file name is built, so the first PNG is numbered 01.
	 */
	private int screen = 0;

	@Test
	public void start() throws Exception {
		Host.setUp();
		Activity a = Host.start(XMenActivity.class);
		show(a);
		a = Host.next(a, 10000);
		show(a);
		VideoView video = (VideoView) a.findViewById(R.id.intro_video);
		// Robolectric plays no video, so the completion the intro waits for is fired directly,
		// with a null player.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		a = Host.next(a, 10000);
		show(a);
		a = Host.next(a, 10000);
		show(a);
		a = Host.next(a, 10000);
		show(a);
		a = Host.next(a, 10000);
		// The lambda below can only capture an effectively final variable, and a is reassigned
		// later.
		final Activity title = a;
		Host.pause(1000);
		show(a);
		Host.waitFor("the title", 20000, () -> title.findViewById(R.id.game_title).getVisibility() == View.VISIBLE);
		show(a);
		title.findViewById(R.id.game_title).performClick();
		a = Host.next(a, 10000);
		show(a);
		// This screen does not always follow the title, so the tap is skipped when another
		// activity came next.
		if (a instanceof SocialFirstLaunchActivity) {
			a.findViewById(R.id.button_later).performClick();
			a = Host.next(a, 10000);
			show(a);
		}
		System.out.println("Stopped at " + a.getClass().getSimpleName());
	}

	/**
	 * The bitmap takes the decor view's laid-out size, and Bitmap.createBitmap throws if the width
	 * or height is 0. NATIVE graphics mode is what makes the drawn pixels real.
	 */
	private void show(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		System.out.println("== " + a.getClass().getSimpleName() + ": " + texts);
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		// For example, the third screen, an XMenActivity, becomes
		// target/screens/03_XMenActivity.png.
		try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d_%s.png", ++screen, a.getClass().getSimpleName())))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Walks the tree depth-first in child order. An INVISIBLE or GONE view cuts off its whole
	 * subtree, and Buttons count as TextViews, so their labels are collected too.
	 */
	static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
