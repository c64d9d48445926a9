package com.obririx.xmen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evsavex.core.ArcadeBoard;
import com.evsavex.core.Emulator;
import com.obririx.scoreapi.ScoreApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for tests and the start command: fresh singletons, a media engine that knows
 * every source, the score API stand-in on loopback, starting the activity the app asks for.
 */
public final class Host {
	private static ScoreApiServer server;
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	public static void setUp() throws Exception {
		controllers.clear();
		for (String name : new String[] { "com.evsavex.core.Emulator", "com.evsavex.core.SoundManager",
				"com.evsavex.core.SocialManager", "com.evsavex.net.NetPlayManager", "com.evsavex.net.NetGameSession",
				"com.obririx.xmen.GameActivity", "com.openfeint.api.OpenFeint", "com.torroza.android.TorrozaAdView" })
			resetStatics(Class.forName(name));
		// the application set OpenFeint up before the statics were cleared
		((XMenApplication) RuntimeEnvironment.getApplication()).initOpenFeint(false);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		if (server == null)
			server = new ScoreApiServer();
		System.setProperty("publisher.api", server.getBase());
	}

	private static void resetStatics(Class<?> c) throws Exception {
		for (Field f : c.getDeclaredFields()) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m) || Modifier.isFinal(m))
				continue;
			f.setAccessible(true);
			Class<?> t = f.getType();
			f.set(null, t == int.class ? (Object) 0 : t == boolean.class ? (Object) false
					: t == java.util.Vector.class ? new java.util.Vector<Object>() : null);
		}
	}

	/** What LegalScreenActivity does: the five ROM images into the emulator. */
	public static void loadRoms() {
		for (String rom : ArcadeBoard.ROMS)
			Emulator.loadRomFile(RuntimeEnvironment.getApplication(), rom);
	}

	/** Gives the Wi-Fi interface the loopback address. */
	public static void loopbackWifi() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.1"));
	}

	/** Runs the main looper until the condition holds, letting the app's threads run. */
	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			runTasks();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		runTasks();
	}

	/** Lets the app's threads and the main looper run for a while. */
	public static void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitFor("time to pass", ms + 5000, () -> System.currentTimeMillis() >= end);
	}

	/** Runs what the main looper has due, bounded: the title's pulsing prompt posts itself for ever. */
	public static void runTasks() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 500 && !looper.isIdle(); i++)
			looper.runOneTask();
	}

	/** Waits for the activity to start another, and plays the activity manager: a finishing activity is destroyed, the new one started. */
	public static Activity next(Activity from, long timeoutMs) {
		final Intent[] intent = new Intent[1];
		waitFor("an activity started by " + from.getClass().getSimpleName(), timeoutMs,
				() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		waitFor(from.getClass().getSimpleName() + " to finish", timeoutMs, () -> from.isFinishing());
		close(from);
		try {
			return start(Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class), intent[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static Activity start(Class<? extends Activity> c) {
		return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	public static Activity start(Class<? extends Activity> c, Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Takes an activity out of the foreground and destroys it, as when it finished. */
	public static void close(Activity a) {
		ActivityController<? extends Activity> controller = controllers.remove(a);
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** A finger down and, a few frames later, up at the centre of a view, as a player's tap. */
	public static void tap(View target, View receiver) {
		touch(target, receiver, MotionEvent.ACTION_DOWN);
		pause(120);
		touch(target, receiver, MotionEvent.ACTION_UP);
		pause(120);
	}

	public static void touch(View target, View receiver, int action) {
		int[] at = new int[2];
		target.getLocationInWindow(at);
		float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		receiver.dispatchTouchEvent(e);
		e.recycle();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
