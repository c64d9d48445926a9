package com.evsavex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the emulated arcade board (the CPU and the video and sound chips that run the ROM
 * images) and for its net link (GGPO). Neither is rebuilt here: this is a plain game that keeps
 * the values the app reads, so that the project's own Emulator, screens and HUD run.
 *
 * Game values, per player 1-4: 1 character (0-5), 2 lives, 3 score, 4 energy (0-10), 5 mutant
 * power (0-6); for the whole game (player 0): 7 net play mode, 11 game over, 12 continue prompt
 * shown, 14 seconds left on the continue prompt. Keys: 0x40 punch, 0x80 jump, 0x4000 special,
 * 0x100/0x200/0x400/0x800 right/left/down/up.
 */
public class ArcadeBoard {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	public static final int FRAMES_PER_SECOND = 30;
	public static final String[] ROMS = { "M68K_1Z.JET", "M68K_2Z.JET", "GFX1DDZ.JET", "GFX2DDZ.JET", "EEPROM.JET" };

	private static final int START_LIVES = 3;
	private static final int FULL_ENERGY = 10;
	private static final int FULL_POWER = 6;
	private static final int LAST_LEVEL = 7;
	private static final int POINTS_PER_LEVEL = 100;
	private static final int OPENING_FRAMES = 3 * FRAMES_PER_SECOND;
	private static final int ATTRACT_FRAMES = 5 * FRAMES_PER_SECOND;
	private static final int CONTINUE_SECONDS = 9;
	/** Frames per energy point lost, by difficulty 0 (easy) to 3 (expert). */
	private static final int[] DRAIN_FRAMES = { 45, 30, 20, 12 };
	private static final int[] CHARACTER_COLORS = { 0xFFD32F2F, 0xFF90A4AE, 0xFFFBC02D, 0xFF4FC3F7, 0xFF5C6BC0, 0xFFEC407A };

	private final Map<String, byte[]> roms = new HashMap<String, byte[]>();
	private final int[][] values = new int[5][16];
	private final int[] keys = new int[5];
	private final int[] lastKeys = new int[5];
	private final int[] posX = new int[5];
	private final int[] posY = new int[5];
	/** 0 not in the game, 1 playing, 2 out of lives and waiting, 3 out for good. */
	private final int[] state = new int[5];
	private final List<Integer> sounds = new ArrayList<Integer>();
	private int nPlayers;
	private int level;
	private int difficulty;
	private int frameCount;
	private int openingFrames;
	private int attractFrames;
	private int continueFrames;
	private int stagePoints;
	private int levelStarted = -1;
	private final int[] powerUses = new int[5];
	private boolean bAttract;
	private boolean bLinkDown;

	public void loadRom(String name, byte[] data) {
		roms.put(name, data);
	}

	/** The board only boots with every ROM image loaded. */
	public boolean isBootable() {
		for (String name : ROMS) {
			byte[] data = roms.get(name);
			if (data == null || data.length == 0)
				return false;
		}
		return true;
	}

	/** Clears the game; the net play mode (slot 7) is a setting of the board and stays. */
	public void reset() {
		int netplay = values[0][7];
		for (int[] v : values)
			java.util.Arrays.fill(v, 0);
		values[0][7] = netplay;
		java.util.Arrays.fill(state, 0);
		java.util.Arrays.fill(keys, 0);
		java.util.Arrays.fill(lastKeys, 0);
		nPlayers = 0;
		frameCount = 0;
		openingFrames = 0;
		continueFrames = 0;
		java.util.Arrays.fill(powerUses, 0);
		bAttract = false;
		bLinkDown = false;
		sounds.clear();
	}

	/** Puts the board at the start of a level. */
	public void loadLevel(int level) {
		this.level = Math.max(0, Math.min(LAST_LEVEL, level));
	}

	/** One player per entry of characters (player 1 first), on the level loaded. */
	public void startGame(int[] characters, int difficulty) {
		this.difficulty = Math.max(0, Math.min(3, difficulty));
		nPlayers = Math.min(4, characters.length);
		for (int p = 1; p <= nPlayers; p++) {
			state[p] = 1;
			values[p][1] = characters[p - 1];
			values[p][2] = START_LIVES;
			values[p][3] = 0;
			values[p][4] = FULL_ENERGY;
			values[p][5] = FULL_POWER;
			posX[p] = 40 + 60 * (p - 1);
			posY[p] = HEIGHT / 2;
		}
		startLevel(level);
	}

	/** A few seconds of play by itself, with the HUD hidden. */
	public void startAttract() {
		bAttract = true;
		attractFrames = ATTRACT_FRAMES;
		nPlayers = 1;
		state[1] = 1;
		values[1][1] = 2;
		posX[1] = WIDTH / 2;
		posY[1] = HEIGHT / 2;
	}

	public boolean isAttractOver() {
		return bAttract && attractFrames <= 0;
	}

	public void setInput(int player, int keyStates) {
		if (player >= 1 && player <= 4)
			keys[player] = keyStates;
	}

	public int getValue(int slot, int player) {
		if (slot < 0 || slot >= 16 || player < 0 || player > 4)
			return -1;
		if (player > 0 && state[player] == 0)
			return -1;
		return values[player][slot];
	}

	public void setValue(int slot, int value, int player) {
		if (slot >= 0 && slot < 16 && player >= 0 && player <= 4)
			values[player][slot] = value;
	}

	public boolean isHudDisplayed() {
		return !bAttract && nPlayers > 0 && openingFrames <= 0;
	}

	public boolean isGameOver() {
		return values[0][11] == 1;
	}

	/** Mutant powers a player used in this game. */
	public int getPowerUses(int player) {
		return powerUses[player];
	}

	/** The level whose opening began since the last call, or -1. */
	public int pollLevelStarted() {
		int l = levelStarted;
		levelStarted = -1;
		return l;
	}

	/** Sound codes the board played since the last call. */
	public List<Integer> takeSounds() {
		List<Integer> l = new ArrayList<Integer>(sounds);
		sounds.clear();
		return l;
	}

	/** A player out of lives continues while the prompt is up. */
	public void continuePlayer(int player) {
		if (player >= 1 && player <= nPlayers && state[player] == 2 && !isGameOver()) {
			state[player] = 1;
			values[player][2] = START_LIVES;
			values[player][4] = FULL_ENERGY;
			updateContinuePrompt();
		}
	}

	/** The net link: down once a side left or it was killed. */
	public void killLink() {
		bLinkDown = true;
	}

	public boolean isLinkDown() {
		return bLinkDown;
	}

	public void runFrame() {
		frameCount++;
		if (isGameOver())
			return;
		if (bAttract) {
			attractFrames--;
			keys[1] = ((frameCount / 20) % 2 == 0 ? 0x100 : 0x200) | ((frameCount % 15) == 0 ? 0x40 : 0);
			move(1);
			lastKeys[1] = keys[1];
			return;
		}
		if (openingFrames > 0) {
			openingFrames--;
			for (int p = 1; p <= nPlayers; p++) {
				// a tap, once released, skips the opening
				if ((lastKeys[p] & 0x40) != 0 && (keys[p] & 0x40) == 0)
					openingFrames = 0;
				lastKeys[p] = keys[p];
			}
			return;
		}
		for (int p = 1; p <= nPlayers; p++) {
			if (state[p] == 1)
				play(p);
			lastKeys[p] = keys[p];
		}
		if (stagePoints >= POINTS_PER_LEVEL && level < LAST_LEVEL)
			startLevel(level + 1);
		if (values[0][12] == 1) {
			continueFrames--;
			values[0][14] = (continueFrames + FRAMES_PER_SECOND - 1) / FRAMES_PER_SECOND;
			if (continueFrames <= 0)
				endContinue();
		}
	}

	private void play(int p) {
		move(p);
		if (pressed(p, 0x40)) {
			addPoints(p, 10);
			sounds.add(0x11);
		}
		if (pressed(p, 0x80))
			sounds.add(0x12);
		if (pressed(p, 0x4000) && values[p][5] > 0) {
			values[p][5]--;
			powerUses[p]++;
			addPoints(p, 30);
			sounds.add(0x13);
		}
		if (frameCount % DRAIN_FRAMES[difficulty] == 0 && --values[p][4] <= 0) {
			values[p][2]--;
			if (values[p][2] > 0) {
				values[p][4] = FULL_ENERGY;
			} else {
				values[p][4] = 0;
				state[p] = 2;
				updateContinuePrompt();
			}
		}
	}

	private void addPoints(int p, int points) {
		values[p][3] = Math.min(9999, values[p][3] + points);
		stagePoints += points;
	}

	private boolean pressed(int p, int key) {
		return (keys[p] & key) != 0 && (lastKeys[p] & key) == 0;
	}

	private void move(int p) {
		if ((keys[p] & 0x100) != 0) posX[p] = Math.min(WIDTH - 16, posX[p] + 3);
		if ((keys[p] & 0x200) != 0) posX[p] = Math.max(0, posX[p] - 3);
		if ((keys[p] & 0x400) != 0) posY[p] = Math.min(HEIGHT - 16, posY[p] + 3);
		if ((keys[p] & 0x800) != 0) posY[p] = Math.max(40, posY[p] - 3);
	}

	private void startLevel(int l) {
		level = l;
		stagePoints = 0;
		openingFrames = OPENING_FRAMES;
		levelStarted = l;
		sounds.add(0xD0 + l);
	}

	private void updateContinuePrompt() {
		boolean bWaiting = false;
		for (int p = 1; p <= nPlayers; p++)
			bWaiting |= state[p] == 2;
		if (bWaiting && values[0][12] == 0) {
			continueFrames = CONTINUE_SECONDS * FRAMES_PER_SECOND;
			values[0][14] = CONTINUE_SECONDS;
		}
		values[0][12] = bWaiting ? 1 : 0;
	}

	private void endContinue() {
		boolean bAlive = false;
		for (int p = 1; p <= nPlayers; p++) {
			if (state[p] == 2)
				state[p] = 3;
			bAlive |= state[p] == 1;
		}
		values[0][12] = 0;
		if (!bAlive) {
			values[0][11] = 1;
			sounds.add(0xD9);
		}
	}

	/** The picture: a plain field by level, one solid mark per player, a band while a level opens. */
	public void render(int[] pixels) {
		int field = isGameOver() ? 0xFF202020 : 0xFF1B5E20 + (level * 0x0A0A00);
		java.util.Arrays.fill(pixels, field);
		if (openingFrames > 0)
			fillRect(pixels, 0, HEIGHT / 2 - 20, WIDTH, 40, 0xFFFFD600);
		for (int p = 1; p <= nPlayers; p++) {
			if (state[p] == 1 || state[p] == 2)
				fillRect(pixels, posX[p], posY[p], 16, 16, CHARACTER_COLORS[values[p][1] % 6]);
		}
	}

	private static void fillRect(int[] pixels, int x, int y, int w, int h, int color) {
		for (int j = Math.max(0, y); j < Math.min(HEIGHT, y + h); j++)
			java.util.Arrays.fill(pixels, j * WIDTH + Math.max(0, x), j * WIDTH + Math.min(WIDTH, x + w), color);
	}
}
