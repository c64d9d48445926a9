package com.evsavex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evsavex.net.NetGameSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Runs the arcade board for the title's attract run (mode 1) and for the game (mode 2). The menus
 * set the static choices; run() is the frame loop, on the caller's thread, until cleanUp() or the
 * end of the attract run. After each frame the listener is told on the UI thread and the view
 * redraws.
 */
public class Emulator {

	public static SoundManager			soundManager		= null;
	public static int					iSelectedLevel		= 0;
	/**
	 * Level index of the last stage opening the board showed.
	 */
	public static int					lastLevelEntered	= 0;
	private static int					iDifficulty			= 0;
	private static int					iCharacter			= 0;
	private static Emulator				singleton			= null;

	private final ArcadeBoard			board				= new ArcadeBoard();
	private final int[]					pixels				= new int[ArcadeBoard.WIDTH * ArcadeBoard.HEIGHT];
	private final Bitmap				frame				= Bitmap.createBitmap(ArcadeBoard.WIDTH, ArcadeBoard.HEIGHT, Bitmap.Config.ARGB_8888);
	private final Handler				uiHandler			= new Handler(Looper.getMainLooper());
	private Context						context				= null;
	private EmuListener					listener			= null;
	EmulatorView						view				= null;
	private int							mode				= 2;
	private int							localPlayer			= 1;
	private int							keyStates			= 0;
	private int							lastScore			= 0;
	private boolean						bPaused				= true;
	private boolean						bQuit				= false;
	private boolean						bUpdatePosted		= false;
	private boolean						bGameOverSeen		= false;

	public static Emulator getInstance(Context context) {
		if (singleton == null)
			singleton = new Emulator();
		return singleton;
	}

	public static void setDifficulty(int difficulty) { iDifficulty = difficulty; }
	public static int getDifficulty() { return iDifficulty; }
	public static void setLevel(int level) { iSelectedLevel = level; }
	public static void setCharacter(int character) { iCharacter = character; }
	public static int getCharacter() { return iCharacter; }

	/**
	 * Reads one ROM image from the assets into the board.
	 */
	public static void loadRomFile(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			getInstance(context).board.loadRom(name, out.toByteArray());
		} catch (Exception e) {
			Log.e("Emulator", "ROM not loaded: " + name, e);
		}
	}

	/**
	 * Puts the board at the start of the selected level.
	 */
	public static void loadSaveState(Context context) {
		getInstance(context).board.loadLevel(iSelectedLevel);
	}

	/**
	 * Holds the emulator until the screen resumes it.
	 */
	public synchronized void initialize() {
		bPaused = true;
	}

	/**
	 * The screen that takes the emulator, before it starts a frame loop: an earlier cleanUp() does
	 * not end the new loop.
	 */
	public void setContext(Context context) {
		this.context = context;
		synchronized (this) {
			bQuit = false;
		}
	}

	public void setEmuListener(EmuListener listener) {
		this.listener = listener;
	}

	public void reset() {
		synchronized (board) {
			board.reset();
		}
		keyStates = 0;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Starts the game at once: one player with the chosen character, or in net play every session
	 * player with the character of the session, the local one on the keys.
	 */
	public void bootCustom() {
		NetGameSession ngSession = NetGameSession.getInstance();
		int[] characters;
		if (ngSession.getConnectedPlayers() >= 2) {
			characters = new int[ngSession.getConnectedPlayers()];
			for (int i = 0; i < characters.length; i++)
				characters[i] = ngSession.getPlayerInfo(i + 1).getCharacter();
			localPlayer = ngSession.getLocalPlayerNum();
		} else {
			characters = new int[] { iCharacter };
			localPlayer = 1;
		}
		synchronized (board) {
			board.startGame(characters, iDifficulty);
		}
		bGameOverSeen = false;
	}

	/**
	 * The frame loop. Returns after cleanUp(), at the end of the attract run, or at once when the
	 * board cannot boot.
	 */
	public void run() {
		if (!board.isBootable()) {
			Log.e("Emulator", "ROM images missing, the board does not boot");
			return;
		}
		if (mode == 1) {
			synchronized (board) {
				board.startAttract();
			}
		}
		final long frameNanos = 1000000000L / ArcadeBoard.FRAMES_PER_SECOND;
		long next = System.nanoTime();
		while (true) {
			synchronized (this) {
				try {
					while (bPaused && !bQuit)
						wait();
				} catch (InterruptedException e) {
					return;
				}
				if (bQuit)
					return;
			}
			List<Integer> sounds;
			int level;
			boolean bGameOver;
			synchronized (board) {
				board.setInput(localPlayer, keyStates);
				board.runFrame();
				board.render(pixels);
				sounds = board.takeSounds();
				level = board.pollLevelStarted();
				bGameOver = board.isGameOver();
			}
			afterFrame(sounds, level, bGameOver);
			if (mode == 1 && board.isAttractOver())
				return;
			next += frameNanos;
			long wait = next - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
				} catch (InterruptedException e) {
					return;
				}
			} else {
				next = System.nanoTime();
			}
		}
	}

	private void afterFrame(final List<Integer> sounds, int level, boolean bGameOver) {
		frame.setPixels(pixels, 0, ArcadeBoard.WIDTH, 0, 0, ArcadeBoard.WIDTH, ArcadeBoard.HEIGHT);
		final SoundManager sound = soundManager;
		if (sound != null && !sounds.isEmpty()) {
			// SoundManager is not thread-safe: the frame's sounds play on the UI thread, where the
			// screens pause and resume the music.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					for (int code : sounds)
						sound.PlaySound(code);
				}
			});
		}
		if (level >= 0 && context != null) {
			lastLevelEntered = level;
			SharedPreferences prefsLevel = context.getSharedPreferences("LEVEL", 0);
			if (prefsLevel.getInt("numLevel", 0) < level + 1)
				prefsLevel.edit().putInt("numLevel", level + 1).commit();
		}
		if (bGameOver && !bGameOverSeen) {
			bGameOverSeen = true;
			gameOver();
		}
		synchronized (this) {
			if (!bUpdatePosted) {
				bUpdatePosted = true;
				uiHandler.post(frameDone);
			}
		}
	}

	/**
	 * Keeps the local player's score, enters it in the top ten and reports the achievements the
	 * game's values show.
	 */
	private void gameOver() {
		lastScore = getGameValue(3, localPlayer);
		if (context == null)
			return;
		SocialManager socialManager = SocialManager.getInstance(context);
		socialManager.setNewHighscore(lastScore);
		// "You used a mutant power 5 times in one game."
		socialManager.setAchievementPercentComplete(0, Math.min(100, powerUses() * 20));
		// "Earn at least 250 points in one game."
		socialManager.setAchievementPercentComplete(7, Math.min(100, lastScore * 100 / 250));
	}

	private int powerUses() {
		synchronized (board) {
			return board.getPowerUses(localPlayer);
		}
	}

	private final Runnable frameDone = new Runnable() {
		@Override
		public void run() {
			synchronized (Emulator.this) {
				bUpdatePosted = false;
			}
			if (listener != null && mode == 2)
				listener.onEmuUpdate();
			if (view != null)
				view.invalidate();
		}
	};

	/** The latest frame the board drew. */
	Bitmap getFrame() {
		return frame;
	}

	public synchronized void pause() {
		bPaused = true;
	}

	public synchronized void resume() {
		bPaused = false;
		notifyAll();
	}

	public synchronized void cleanUp() {
		bQuit = true;
		notifyAll();
	}

	public void setKeyStates(int states) {
		keyStates = states;
	}

	public int getGameValue(int slot, int player) {
		synchronized (board) {
			return board.getValue(slot, player);
		}
	}

	public void setGameValue(int slot, int value, int player) {
		synchronized (board) {
			board.setValue(slot, value, player);
		}
	}

	public boolean isHudDisplayed() {
		synchronized (board) {
			return board.isHudDisplayed();
		}
	}

	public boolean IsGameInContinueState() {
		return getGameValue(12, 0) == 1;
	}

	/**
	 * Solo: the player continues with full lives; the difficulty stays the one the game runs at.
	 */
	public void PlayerAskedToContinue(int player, int difficulty) {
		synchronized (board) {
			board.continuePlayer(player);
		}
	}

	/**
	 * Net play: each device continues only its own player.
	 */
	public void setContinue(int player, boolean bContinue, int difficulty) {
		if (bContinue)
			PlayerAskedToContinue(player, difficulty);
	}

	public void KillGGPO() {
		board.killLink();
	}

	public boolean GGPODisconnected() {
		return board.isLinkDown();
	}

	public int getLastScore() {
		return lastScore;
	}
}
