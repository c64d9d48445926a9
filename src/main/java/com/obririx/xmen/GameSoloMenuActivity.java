/*
 * Shows the solo game setup menu, where the player cycles a difficulty button and a level button,
 * then starts a game or leaves. onCreate reads the saved level and difficulty from two preference
 * files into selectedLevel and selectedDifficulty. The update methods put those fields on the
 * button labels and pass them to Emulator. Clicks change the fields, and saveSettings writes them
 * back before the start or back-to-menu button leaves the screen. Menu music follows the
 * lifecycle: it is started in onStart, resumed in onResume and paused in onPause.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.evsavex.core.Emulator;
import com.evsavex.core.SoundManager;
import com.evsavex.net.NetGameSession;

public class GameSoloMenuActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{
	private Button button_start;
	private Button button_level;
	private Button button_difficulty;
	private Button button_back_to_main_menu;
	
	private XMenApplication application;
	
	// Shared preferences - store current level and current difficulty
	private SharedPreferences prefsLevel = null;
	/**
	 * Level and difficulty live in two separate preference files, SOLO_LVL and SOLO_DIFF, each
	 * holding a single int.
	 */
	private SharedPreferences prefsSettingsLevel  = null;
	private SharedPreferences prefsSettingsDiff  = null;

	/**
	 * Difficulty codes run from 0 to 3, so onClick can wrap them with a two-bit mask.
	 */
	private static final int DIFFICULTY_EASY = 0;
	private static final int DIFFICULTY_NORMAL = 1;
	private static final int DIFFICULTY_HARD = 2;
	private static final int DIFFICULTY_EXPERT = 3;
	
	/**
	 * Level codes 0 to 7 pick one of eight level names for button_level and are passed unchanged
	 * to Emulator.setLevel.
	 */
	private static final int LEVEL_1 = 0;
	private static final int LEVEL_2 = 1;
	private static final int LEVEL_3 = 2;
	private static final int LEVEL_4 = 3;
	private static final int LEVEL_5 = 4;
	private static final int LEVEL_6 = 5;
	private static final int LEVEL_7 = 6;
	private static final int LEVEL_8 = 7;

	// Current difficulty
	private int selectedDifficulty;
	/**
	 * Starts from the value stored in SOLO_LVL and changes only in onClick.
	 */
	private int selectedLevel;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Full screen, keep the screen on
		WindowManager.LayoutParams l = super.getWindow().getAttributes();
		l.flags|=WindowManager.LayoutParams.FLAG_FULLSCREEN |
                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		super.getWindow().setAttributes(l);		

		setContentView(R.layout.game_solo_menu);

		application = (XMenApplication)getApplication();
		
		// All four buttons share this activity as their click and touch listener and are made
		// non-focusable, so they are driven by touch rather than key navigation.
		button_difficulty = (Button)findViewById(R.id.button_difficulty);
		button_difficulty.setOnClickListener(this);
		button_difficulty.setOnTouchListener(this);
		button_difficulty.setFocusable(false);
		
		button_level = (Button)findViewById(R.id.button_level);
		button_level.setOnClickListener(this);
		button_level.setOnTouchListener(this);
		button_level.setFocusable(false);
		
		button_start = (Button)findViewById(R.id.button_start);
		button_start.setOnClickListener(this);
		button_start.setOnTouchListener(this);
		button_start.setFocusable(false);
		
		button_back_to_main_menu = (Button)findViewById(R.id.button_back_to_main_menu);
		button_back_to_main_menu.setOnClickListener(this);
		button_back_to_main_menu.setOnTouchListener(this);
		button_back_to_main_menu.setFocusable(false);
		
		// The fields must be read before the update calls, because those calls show and send
		// whatever the fields hold; with nothing stored both are 0, which is the first level on
		// easy.
		selectedDifficulty = getDiffSettings();
		selectedLevel = getLevelSettings();
		
		updateDifficulty();
		updateLevel();

		// Destroy NetGameSession
		NetGameSession.getInstance().destroy();
	}
	
	/**
	 * Returns the stored level code with no range check, and keeps the preference handle in
	 * prefsSettingsLevel as a side effect.
	 */
	public int getLevelSettings()
	{
		// Get PreferenceManager for level settings
		prefsSettingsLevel = getSharedPreferences("SOLO_LVL", 0);

		// Get number of the currently selected level from the shared preferences- if the value can't be found, the default (level 1) will be used
		int numLvl = prefsSettingsLevel.getInt("num_lvl", 0);
		return numLvl;
	}
	
	/**
	 * Returns the stored difficulty code with no range check, and keeps the handle in
	 * prefsSettingsDiff.
	 */
	public int getDiffSettings()
	{
		// Get PreferenceManager for difficulty settings
		prefsSettingsDiff = getSharedPreferences("SOLO_DIFF", 0);
		
		// Get the currently selected difficulty from the shared preferences - if the value can't be found, the default (easy) will be used
		int numDiff = prefsSettingsDiff.getInt("num_diff", 0);
		return numDiff;
	}
	
	/**
	 * Each value is committed synchronously, so both are written before the next activity starts.
	 * The start and back-to-menu buttons call this; the Back key path does not.
	 */
	public void saveSettings(int lvl, int diff)
	{		
		// Get PreferenceManager for difficulty settings
		prefsSettingsDiff = getSharedPreferences("SOLO_DIFF", 0);

		// Get PreferenceManager for level settings
		prefsSettingsLevel = getSharedPreferences("SOLO_LVL", 0);
		
		// Save currently settings
		SharedPreferences.Editor editPrefsSettingsLevel = prefsSettingsLevel.edit();
		editPrefsSettingsLevel.putInt("num_lvl",  lvl);
		editPrefsSettingsLevel.commit();
		
		SharedPreferences.Editor editPrefsSettingsDiff = prefsSettingsDiff.edit();
		editPrefsSettingsDiff.putInt("num_diff",  diff );
		editPrefsSettingsDiff.commit();
	}
	
	/**
	 * Codes 0 to 3 set the label. Any other stored code leaves the label as it was but is still
	 * sent to Emulator.setDifficulty.
	 */
	private final void updateDifficulty()
	{
		switch (selectedDifficulty)
		{
			case DIFFICULTY_EASY:
				button_difficulty.setText(R.string.difficulty_easy);
				break;
				
			case DIFFICULTY_NORMAL:
				button_difficulty.setText(R.string.difficulty_normal);
				break;
				
			case DIFFICULTY_HARD:
				button_difficulty.setText(R.string.difficulty_hard);
				break;
				
			case DIFFICULTY_EXPERT:
				button_difficulty.setText(R.string.difficulty_expert);
				break;
		}
		Emulator.setDifficulty(selectedDifficulty);
	}
	
	/**
	 * Codes 0 to 7 set the label. Any other code leaves the label unchanged but still reaches
	 * Emulator.setLevel.
	 */
	private final void updateLevel()
	{
		switch (selectedLevel)
		{
			case LEVEL_1:
				button_level.setText(R.string.lvl1_name);
				break;
			case LEVEL_2:
				button_level.setText(R.string.lvl2_name);
				break;
			case LEVEL_3:
				button_level.setText(R.string.lvl3_name);
				break;
			case LEVEL_4:
				button_level.setText(R.string.lvl4_name);
				break;
			case LEVEL_5:
				button_level.setText(R.string.lvl5_name);
				break;
			case LEVEL_6:
				button_level.setText(R.string.lvl6_name);
				break;
			case LEVEL_7:
				button_level.setText(R.string.lvl7_name);
				break;
			case LEVEL_8:
				button_level.setText(R.string.lvl8_name);
				break;
		}

		Emulator.setLevel(selectedLevel);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		// Start menu music
		SoundManager.getInstance(this).playMenuMusic();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Resume menu music
		SoundManager.getInstance(this).ResumeMusic();
	}
		
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Pause menu music
		SoundManager.getInstance(this).PauseMusic();
	}	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Volume keys return false so the system still changes the volume; every other key apart
		// from Back is consumed and does nothing.
		switch (keyCode)
		{
			// Ignore the VOLUME_UP and VOLUME_DOWN button
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				return false;

			// Back opens the main menu without calling saveSettings, so choices made on this
			// screen are not stored along this path.
			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent(GameSoloMenuActivity.this, MainMenuActivity.class);
				startActivity(intent);
				finish();
				return true;
		}

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// Ignore the VOLUME_UP and VOLUME_DOWN button
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
			return false;
		return true;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		// Trackball events are consumed so they cannot move between or press the buttons.
		return true;
	}

	@Override
	public void onClick(View v)
	{
		if (v == button_difficulty)
		{	
			// Increment-then-mask cycles 0, 1, 2, 3, 0. For example, from EXPERT the value 3
			// becomes 4, and 4 & 3 gives 0, which is EASY.
			selectedDifficulty++;
			selectedDifficulty &= 0x03;

			updateDifficulty();	
			SoundManager.getInstance(this).playClicMusic();
		}
		else if (v == button_level)
		{	
			// numLevel from the LEVEL file limits how far the level button can advance. It is read
			// again on each click and is 0 when absent.
			prefsLevel = getSharedPreferences("LEVEL", 0);
			int numLvl = prefsLevel.getInt("numLevel", 0);
			int selectedLevelPrev = selectedLevel;
			
			// The level cycles through codes 0 to numLvl-1 and never goes past LEVEL_8. With
			// numLvl 3, 0 goes to 1, 1 goes to 2, and 2 wraps to 0 because 2+1 equals 3. With
			// numLvl 0 or 1 the level stays where it is.
			if ( selectedLevel == LEVEL_8 || selectedLevel + 1 == numLvl )
				selectedLevel = LEVEL_1;
			else if ( selectedLevel + 1 <= numLvl )
				selectedLevel++;
			
			// Runs even when the level did not change, sending the same value to Emulator again.
			updateLevel();
			
			// Play click music, except if level was not changed
			if( selectedLevelPrev != selectedLevel )
				SoundManager.getInstance(this).playClicMusic();
		}
		else if (v == button_start)
		{			
			// Saving before navigating means the next visit to this menu starts from the same
			// choices.
			saveSettings(selectedLevel, selectedDifficulty);
			
			SoundManager.getInstance(this).playClicMusic();
			
			application.setNetplayMode(0);
			
			// Disable netplay
			Emulator emulator = Emulator.getInstance(this);
			emulator.setGameValue(7, 0, 0);
					
			Intent intent = new Intent(GameSoloMenuActivity.this, CharSelectMenuActivity.class);
			startActivity(intent);
			// Finishing removes this menu, so it is not left underneath the character select
			// screen.
			finish();
		}
		else if (v == button_back_to_main_menu)
		{			
			saveSettings(selectedLevel, selectedDifficulty);

			SoundManager.getInstance(this).playClicMusic();
			
			Intent intent = new Intent(GameSoloMenuActivity.this, MainMenuActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// A pressed button gets a white shadow; release, cancel or an outside touch restores the
		// black one.
		if (v == button_difficulty || v == button_level || v == button_start || v == button_back_to_main_menu )
		{
			Button b = (Button)v;
			if ( event.getAction() == MotionEvent.ACTION_DOWN )
				b.setShadowLayer(3.0f, 3.0f, 3.0f, Color.WHITE);
			else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL )
				b.setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK);
		}
		
		// Returning false leaves the touch unconsumed, so onClick still fires for the same tap.
		return false;
	}
}
