/*
 * Plays the solo path from the setup menu and character select through the game activity, ending
 * at game over. play selects Wolverine at a given difficulty, waits for the stage opening and taps
 * past it until the touch controls show, then hands back the Emulator whose values the tests poll.
 * The game field holds whichever game activity a test leaves open so that tearDown can finish and
 * close it. Tests that close the game themselves, or that move on to the next screen, set the
 * field back to null.
 */
package com.obririx.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.evsavex.core.Emulator;
import com.evsavex.core.SocialManager;

import org.junit.After;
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
 * Solo setup, character select, the solo game through touches, pause, continue and game over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land-mdpi")
public class SoloGameTest {
	/**
	 * Set by the tests that reach a game, and cleared when a test has already dealt with it.
	 */
	private Activity game;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Host.loadRoms();
	}

	@After
	public void tearDown() {
		// A game that is already finishing is not finished again, but it is still closed.
		if (game != null && !game.isFinishing())
			game.finish();
		if (game != null)
			Host.close(game);
	}

	@Test
	public void soloMenuCyclesDifficultyAndReachedLevelsAndSavesThem() {
		// Stores two levels as reached, so the level button can offer levels 1 and 2.
		RuntimeEnvironment.getApplication().getSharedPreferences("LEVEL", 0).edit().putInt("numLevel", 2).commit();
		Activity menu = Host.start(GameSoloMenuActivity.class);
		Button difficulty = (Button) menu.findViewById(R.id.button_difficulty);
		Button level = (Button) menu.findViewById(R.id.button_level);
		// The difficulty cycles through four values and wraps from EASY back to NORMAL.
		for (String expected : new String[] { "NORMAL", "HARD", "EXPERT", "EASY", "NORMAL" }) {
			difficulty.performClick();
			assertEquals(expected, difficulty.getText().toString());
		}
		level.performClick();
		assertEquals("LEVEL 2", level.getText().toString());
		// LEVEL 2 is stored as the zero-based index 1.
		assertEquals(1, Emulator.iSelectedLevel);
		level.performClick();
		assertEquals("LEVEL 1", level.getText().toString());
		// A third click goes back to LEVEL 2, as only two levels are reached.
		level.performClick();
		menu.findViewById(R.id.button_start).performClick();
		assertEquals(CharSelectMenuActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		Host.close(menu);
		Activity again = Host.start(GameSoloMenuActivity.class);
		// A new menu shows the last difficulty and level chosen, so both were saved.
		assertEquals("NORMAL", Host.text(again, R.id.button_difficulty));
		assertEquals("LEVEL 2", Host.text(again, R.id.button_level));
	}

	@Test
	public void characterSelectEnablesStartOnlyWithACharacter() {
		Activity select = Host.start(CharSelectMenuActivity.class);
		View start = select.findViewById(R.id.btn_start_game);
		// Start stays disabled until a character is chosen.
		assertFalse(start.isEnabled());
		select.findViewById(R.id.btn_storm).performClick();
		assertTrue(start.isEnabled());
		assertTrue(select.findViewById(R.id.btn_storm).isSelected());
		assertFalse(select.findViewById(R.id.btn_cyclops).isSelected());
		assertEquals("STORM", Host.text(select, R.id.char_select_name_text));
		// Storm is character 3.
		assertEquals(3, Emulator.getCharacter());
		start.performClick();
		game = Host.next(select, 5000);
		assertTrue(game instanceof GameActivity);
	}

	/** Starts a game from the character select and taps through the stage opening. */
	private Emulator play(int difficulty) {
		Emulator.setDifficulty(difficulty);
		Activity select = Host.start(CharSelectMenuActivity.class);
		select.findViewById(R.id.btn_wolverine).performClick();
		select.findViewById(R.id.btn_start_game).performClick();
		game = Host.next(select, 5000);
		final Emulator emulator = Emulator.getInstance(game);
		// The stage opening is detected by value (1, 1) reaching 2; the HUD stays hidden until the
		// tap.
		Host.waitFor("the stage opening", 5000, () -> emulator.getGameValue(1, 1) == 2);
		assertFalse(emulator.isHudDisplayed());
		Host.tap(game.findViewById(R.id.emulator), game.findViewById(R.id.game));
		// The touch controls show once the HUD is up.
		Host.waitFor("the HUD", 5000, () -> game.findViewById(R.id.game_dpad).getVisibility() == View.VISIBLE);
		return emulator;
	}

	@Test
	public void touchesPlayTheGameAndTheHudFollows() {
		final Emulator emulator = play(0);
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_hud_p1_character).getVisibility());
		// Each game is expected to start with three lives and all mutant power pips visible.
		assertEquals("LIVES 03", Host.text(game, R.id.game_hud_p1_lives));
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_hud_p1_mutant_power_6).getVisibility());
		View root = game.findViewById(R.id.game);
		for (int i = 0; i < 3; i++) {
			Host.tap(game.findViewById(R.id.game_button_punch), root);
		}
		// Three punches should take the score to 0030, and one special then takes the pip and
		// brings it to 0060.
		Host.waitFor("the score", 3000, () -> "0030".equals(Host.text(game, R.id.game_hud_p1_score)));
		Host.tap(game.findViewById(R.id.game_button_special), root);
		Host.waitFor("a spent pip", 3000, () -> game.findViewById(R.id.game_hud_p1_mutant_power_6).getVisibility() == View.INVISIBLE);
		assertEquals("0060", Host.text(game, R.id.game_hud_p1_score));
		// the pad's upper left part holds up and left
		View pad = game.findViewById(R.id.game_dpad);
		int[] at = new int[2];
		pad.getLocationInWindow(at);
		// A touch five pixels inside the pad's top-left corner lands in the up-left zone.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0);
		root.dispatchTouchEvent(down);
		assertEquals(R.drawable.pad_up_left, shadowOf(((android.widget.ImageView) pad).getDrawable()).getCreatedFromResId());
		// a second finger on punch leaves the direction held
		int[] punch = new int[2];
		game.findViewById(R.id.game_button_punch).getLocationInWindow(punch);
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = at[0] + 5;
		coords[0].y = at[1] + 5;
		coords[1].x = punch[0] + 5;
		coords[1].y = punch[1] + 5;
		// The action carries pointer index 1 in its index bits, so the event reads as the second
		// finger (id 1) going down on punch while finger 0 stays on the pad.
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// The mask keeps bits 8 to 11 of keyStates, which must still read 0x0A00 while the second
		// finger is down.
		assertEquals(0x0A00, (int) (Integer) ReflectionHelpers.getField(emulator, "keyStates") & 0x0F00);
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		Host.touch(pad, root, MotionEvent.ACTION_UP);
		// Lifting the last finger returns the pad to its idle image.
		assertEquals(R.drawable.pad_idle, shadowOf(((android.widget.ImageView) pad).getDrawable()).getCreatedFromResId());
		// energy falls as time passes
		int energy = emulator.getGameValue(4, 1);
		Host.waitFor("energy to fall", 8000, () -> emulator.getGameValue(4, 1) < energy);
	}

	@Test
	public void menuKeyPausesAndResumesAndBackAsksBeforeLeaving() {
		final Emulator emulator = play(0);
		game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, game.findViewById(R.id.txt_paused).getVisibility());
		int energy = emulator.getGameValue(4, 1);
		// Energy must not change while paused, checked across a pause of 1700.
		Host.pause(1700);
		assertEquals(energy, emulator.getGameValue(4, 1));
		game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// A second menu key resumes the game, and energy then falls again.
		assertEquals(View.GONE, game.findViewById(R.id.txt_paused).getVisibility());
		Host.waitFor("energy to fall", 8000, () -> emulator.getGameValue(4, 1) < energy);

		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Host.runTasks is called after the confirm click, and only then is the main menu expected
		// to have started.
		Host.runTasks();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lostLivesOfferAContinueByDoubleTapThenGameOverKeepsTheScore() {
		final Emulator emulator = play(3);
		View root = game.findViewById(R.id.game);
		for (int i = 0; i < 4; i++) {
			Host.tap(game.findViewById(R.id.game_button_punch), root);
		}
		// On the hardest difficulty, four punches are followed by a wait of up to a minute for the
		// continue prompt.
		Host.waitFor("the continue prompt", 60000, () -> game.findViewById(R.id.txt_continue).getVisibility() == View.VISIBLE);
		assertTrue(emulator.IsGameInContinueState());
		Host.touch(root, root, MotionEvent.ACTION_DOWN);
		Host.touch(root, root, MotionEvent.ACTION_UP);
		// A single tap does not continue; a second tap straight after it does.
		assertTrue(emulator.IsGameInContinueState());
		Host.touch(root, root, MotionEvent.ACTION_DOWN);
		Host.touch(root, root, MotionEvent.ACTION_UP);
		Host.waitFor("the continue", 2000, () -> !emulator.IsGameInContinueState());
		// After the continue, value (2, 1) is expected to be 3.
		assertEquals(3, emulator.getGameValue(2, 1));
		Activity over = Host.next(game, 90000);
		// The game has moved on to the next screen, so tearDown no longer touches it.
		game = null;
		assertTrue(over instanceof GameOverActivity);
		assertEquals("YOUR SCORE: 0040", Host.text(over, R.id.txt_score));
		// The final score of 40 is also the top local highscore.
		assertEquals(40, SocialManager.getInstance(over).GetScoreAtIdx(0));
		over.findViewById(R.id.button_ok).performClick();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(over).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aGameRecreatedKeepsItsOneEmulatorLoop() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		// The emulator loop thread is static, so it can outlive one activity instance.
		Thread loop = ReflectionHelpers.getStaticField(GameActivity.class, "emuThread");
		controller.recreate();
		// Recreating the activity must keep the same thread instead of starting a second one.
		assertSame(loop, ReflectionHelpers.getStaticField(GameActivity.class, "emuThread"));
		// finish is called before destroy, unlike the recreate, and the thread is then expected to
		// have ended.
		controller.get().finish();
		controller.pause().stop().destroy();
		assertFalse(loop.isAlive());
	}

	@Test
	public void aLevelReachedIsOfferedInTheSoloMenu() {
		play(0);
		View root = game.findViewById(R.id.game);
		for (int i = 0; i < 10; i++) {
			Host.tap(game.findViewById(R.id.game_button_punch), root);
		}
		// Ten punches should finish the first level, and the next level entered is index 1.
		Host.waitFor("the next level", 3000, () -> Emulator.lastLevelEntered == 1);
		// Reaching it records two levels as available.
		assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("LEVEL", 0).getInt("numLevel", 0));
		game.finish();
		Host.close(game);
		game = null;
		Activity menu = Host.start(GameSoloMenuActivity.class);
		menu.findViewById(R.id.button_level).performClick();
		// A new solo menu offers LEVEL 2 on the first click of the level button.
		assertEquals("LEVEL 2", Host.text(menu, R.id.button_level));
	}
}
