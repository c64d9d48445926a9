/*
 * Checks SoundManager under Robolectric, using a shadow SoundPool whose load hands out rising ids
 * and whose play records each id and its left volume. The tests drive screens through Host and
 * read SoundManager's fields. They check which music and samples play, and how the music and sound
 * effect settings gate them.
 */
package com.evsavex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.obririx.xmen.CharSelectMenuActivity;
import com.obririx.xmen.Host;
import com.obririx.xmen.MainMenuActivity;
import com.obririx.xmen.XMenApplication;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * SoundManager: music per screen, sound effects by code, the click, and the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.LoadingSoundPool.class)
public class SoundTest {

	/** The host's sound engine: every loaded sample gets its own id, and plays are recorded. */
	@Implements(SoundPool.class)
	public static class LoadingSoundPool extends ShadowSoundPool {
		/**
		 * These are static, so setUp resets the counter and both lists before each test. Ids start
		 * at 1, so a loaded sample's id is always above zero.
		 */
		static int next = 0;
		static final List<Integer> played = new ArrayList<Integer>();
		static final List<Float> volumes = new ArrayList<Float>();

		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority) {
			return ++next;
		}

		@Implementation
		protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
			played.add(soundID);
			volumes.add(leftVolume);
			return soundID;
		}
	}

	private XMenApplication app;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		LoadingSoundPool.next = 0;
		LoadingSoundPool.played.clear();
		LoadingSoundPool.volumes.clear();
		app = (XMenApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void eachScreenPlaysItsMusicAndPausesItWithTheScreen() {
		Activity menu = Host.start(MainMenuActivity.class);
		SoundManager sound = SoundManager.getInstance(menu);
		MediaPlayer menuMusic = sound._MP3;
		assertTrue(menuMusic.isPlaying());
		Host.close(menu);
		assertFalse(menuMusic.isPlaying());
		Activity select = Host.start(CharSelectMenuActivity.class);
		// The character select screen starts its own music player and sets bPlayMarshallingMusic.
		assertTrue(sound._MP3 != menuMusic && sound._MP3.isPlaying());
		assertTrue((Boolean) org.robolectric.util.ReflectionHelpers.getField(sound, "bPlayMarshallingMusic"));
		Host.close(select);
	}

	@Test
	public void codesPlayTheirSampleOrTheirMusicAndTheSettingsAreObeyed() {
		SoundManager sound = SoundManager.getInstance(Host.start(MainMenuActivity.class));
		sound.PlaySound(0x11);
		// The first play loads the sample for code 0x11, so its id is set and is the first id
		// recorded.
		assertTrue(sound.sfxId[0x11] > 0);
		assertEquals(sound.sfxId[0x11], (int) LoadingSoundPool.played.get(0));
		sound.PlaySound(0x09);
		sound.PlaySound(0xB5);
		// Codes 0x09 and 0xB5 add no play to the pool, so only the 0x11 play is recorded.
		assertEquals(1, LoadingSoundPool.played.size());
		sound.SetSFXVolume(0.5f);
		sound.PlaySound(0x11);
		// The second play is recorded at index 1, and its left volume is the sound effect volume
		// just set.
		assertEquals(0.5f, LoadingSoundPool.volumes.get(1), 0f);

		sound.SetMusicVolume(0.3f);
		// 0xD1 is a music code: it is kept in _mp3Code, and the track starts only once the main
		// looper runs.
		sound.PlaySound(0xD1);
		assertEquals(0xD1, sound._mp3Code);
		Host.runTasks();
		MediaPlayer intro = sound._MP3;
		assertTrue(intro.isPlaying());
		assertEquals(0.3f, shadowOf(intro).getLeftVolume(), 0f);
		// Ending the first track swaps in a different player that loops, at the same music volume.
		shadowOf(intro).invokeCompletionListener();
		Host.runTasks();
		assertTrue(sound._MP3 != intro && sound._MP3.isLooping());
		assertEquals(0.3f, shadowOf(sound._MP3).getLeftVolume(), 0f);

		app.setSfxEnabled(false);
		sound.PlaySound(0x12);
		sound.playClicMusic();
		// With sound effects off, neither the sample nor the click plays, so the count stays 2 and
		// no click player exists.
		assertEquals(2, LoadingSoundPool.played.size());
		assertNull(sound._clicSound);
		app.setSfxEnabled(true);
		sound.playClicMusic();
		assertNotNull(sound._clicSound);
		MediaPlayer click = sound._clicSound;
		sound.playClicMusic();
		// A second click releases the first click player, leaving it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(click).getState());

		app.setMusicEnabled(false);
		sound.PauseMusic();
		assertNull(sound._MP3);
		sound.PlaySound(0xD2);
		// With music off, a music code leaves _mp3Code at -1.
		assertEquals(-1, sound._mp3Code);
	}
}
