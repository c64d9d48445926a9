/*
 * Menu where difficulty and level are chosen before moving on to multiplayer character selection.
 * onCreate loads the chosen values from two preference files. updateDifficulty and updateLevel
 * push them to Emulator, and difficulty also to NetGameSession, each time they change. They are
 * written back when Start or the back-to-menu button is pressed. The server port and IP from the
 * starting intent are only carried forward to the next activity. A NetPlayManager is obtained in
 * onStart and disconnected when leaving through Back or the menu button, but not through Start.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.evsavex.core.Emulator;
import com.evsavex.core.SoundManager;
import com.evsavex.net.NetGameSession;
import com.evsavex.net.NetPlayManager;

public class GameMultiMenuActivity 
        extends        Activity
        implements     View.OnClickListener, View.OnTouchListener {
	
	// level parameters
    private static final int LEVEL_1 = 0;
    private static final int LEVEL_2 = 1;
    private static final int LEVEL_3 = 2;
    private static final int LEVEL_4 = 3;
    private static final int LEVEL_5 = 4;
    private static final int LEVEL_6 = 5;
    private static final int LEVEL_7 = 6;
    private static final int LEVEL_8 = 7;
    
    // difficulty parameters
    private static final int DIFFICULTY_EASY =   0;
    private static final int DIFFICULTY_NORMAL = 1;
    private static final int DIFFICULTY_HARD =   2;
    private static final int DIFFICULTY_EXPERT = 3;
    
    
    private Button             button_difficulty;
    private Button             button_level;
    private Button             button_start;
    private Button 			   button_back_to_main_menu;
    /**
     * Each of these preference files holds a single int. A missing key reads as 0, which is the
     * first level or easy difficulty.
     */
    private SharedPreferences prefsSettingsLevel = null;
    private SharedPreferences prefsSettingsDiff = null;
	
    
    // Difficulty state
    private int  selectedDifficulty;
    // level state
    private int  selectedLevel;
    
    private NetPlayManager npManager;
    private SoundManager soundManager;
    /**
     * Both come from the starting intent's extras. Without extras they stay null and 0 and are
     * forwarded as they are.
     */
    private String ipAddrServer;
    private int portServer;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = 
              super.getWindow().getAttributes();
        // Flags are OR-ed into the existing attributes, so other window flags are kept;
        // KEEP_SCREEN_ON keeps the display awake while the menu waits.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        
        super.getWindow().setAttributes(layoutParams);
        
        setContentView(R.layout.game_solo_menu);

        soundManager = SoundManager.getInstance(this);

        button_difficulty = (Button) findViewById(R.id.button_difficulty);
        button_difficulty.setOnClickListener(this);
        button_difficulty.setOnTouchListener(this);
        // The buttons are not focusable, so key navigation cannot select them; they react to touch
        // only.
        button_difficulty.setFocusable(false);

        button_level = (Button) findViewById(R.id.button_level);
        button_level.setOnClickListener(this);
        button_level.setOnTouchListener(this);
        button_level.setFocusable(false);

        button_start = (Button) findViewById(R.id.button_start);
        button_start.setOnClickListener(this);
        button_start.setOnTouchListener(this);
        button_start.setFocusable(false);

        button_back_to_main_menu = (Button) findViewById(R.id.button_back_to_main_menu);
        button_back_to_main_menu.setOnClickListener(this);
        button_back_to_main_menu.setOnTouchListener(this);
        button_back_to_main_menu.setFocusable(false);

        Bundle b = getIntent().getExtras();
        if (b != null) {
        	portServer = b.getInt("port");
        	ipAddrServer = b.getString("ip");
        }
        // Stored values go straight into the selection. A value outside 0 to 3 for difficulty, or
        // 0 to 7 for level, leaves the button's layout text but is still passed on to Emulator.
        selectedDifficulty = getDiffSettings();
        selectedLevel = getLevelSettings();
        
        updateDifficulty();
        updateLevel();
    }
    
    public int getLevelSettings() 
    {    
    	int nb;
    	
        // Mode 0 is Context.MODE_PRIVATE. The field is reassigned on every call, so it always
        // refers to the file read last.
        prefsSettingsLevel = getSharedPreferences("MULTI_LVL", 0);
        nb = prefsSettingsLevel.getInt("num_lvl", 0);
        
        return nb;
    }
    
    public int getDiffSettings() 
    {    
    	int nb;
    	
        prefsSettingsDiff = getSharedPreferences("MULTI_DIFF", 0);
        nb = prefsSettingsDiff.getInt("num_diff", 0);
        
        return nb;
    }
    
    /**
     * Writes the level and the difficulty to their own files, each through its own editor. commit
     * writes synchronously, so both values are stored before this method returns.
     */
    public void saveSettings(int lvl, int diff) 
    {
        prefsSettingsDiff = getSharedPreferences("MULTI_DIFF", 0);
        prefsSettingsLevel = getSharedPreferences("MULTI_LVL", 0);
        
        SharedPreferences.Editor editPrefsSettingsLevel;
        editPrefsSettingsLevel = prefsSettingsLevel.edit();
        editPrefsSettingsLevel.putInt("num_lvl", lvl);
        editPrefsSettingsLevel.commit();
        
        SharedPreferences.Editor editPrefsSettingsDiff;
        editPrefsSettingsDiff = prefsSettingsDiff.edit();
        editPrefsSettingsDiff.putInt("num_diff", diff);
        editPrefsSettingsDiff.commit();
        
    }
    
    private final void updateDifficulty() {
        // Each known value picks its label; an unmatched value falls to default and keeps the
        // current text.
        switch (selectedDifficulty) {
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
         default:
             break;
        }
        
        // Runs even when the switch matched nothing, so Emulator and the session receive the raw
        // value.
        Emulator.setDifficulty(selectedDifficulty);
        // The session sends it to the other players with each update.
        NetGameSession.getInstance().setDifficulty(selectedDifficulty);
    }
    
    private final void updateLevel() {
        switch (selectedLevel) {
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
         default:
             break;
        }
        
        // Called on every level change, including the one from onCreate, so Emulator gets the
        // level shown on the button.
        Emulator.setLevel(selectedLevel);
    }

    public void onStart() {
        super.onStart();
        soundManager.playMenuMusic();
        
        // netPlayHandler is given to the manager here, so net messages are delivered to it; the
        // handler drops them once npManager is cleared.
        npManager = NetPlayManager.getInstance(this, netPlayHandler);
    	
    }

    public void onPause() {
        super.onPause();
        soundManager.PauseMusic();
    }

    public void onResume() {
        super.onResume();
        soundManager.ResumeMusic();
    }

    public void onDestroy() {
        super.onDestroy();

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// The manager is disconnected and the field cleared, so netPlayHandler drops any
        	// message that still arrives after leaving.
        	if (npManager != null) {
        		npManager.disconnect();
        		npManager = null;
			}
        	
	    	Intent i = new Intent(this, MainMenuActivity.class);
	    	startActivity(i);
            finish();
            
            return true;
        }

        // All other keys are consumed on key down, so they trigger no default action.
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return false;

        return true;
    }

    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    }
    
    public void onClick(View v) 
    {
    	if (v == button_difficulty) {
    		SoundManager.getInstance(this).playClicMusic();
            
    		// Masking with 0x3 cycles through 0, 1, 2 and 3: from 3 (expert), 3 + 1 = 4, and 4 & 3
    		// gives 0 (easy).
    		selectedDifficulty = (selectedDifficulty + 1) & 0x3;
            updateDifficulty();
        } else if (v == button_level) {
            // Each press sets the first level, replacing whatever level onCreate loaded.
            selectedLevel = LEVEL_1;
            updateLevel();
        } else if (v == button_start) {
        	
        	// Saved before leaving so onCreate reads the same choices back on the next visit.
        	saveSettings(selectedLevel, selectedDifficulty);
        	
	    	// Port and IP go to character selection under the same keys this activity read them
	    	// from.
	    	Bundle b = new Bundle();
        	b.putInt("port", portServer);
        	b.putString("ip", ipAddrServer);
        	
        	SoundManager.getInstance(this).playClicMusic();
            Intent i = new Intent(this, MultiCharSelectActivity.class);
            i.putExtras(b);
            startActivity(i);
            
            // Start finishes without disconnecting npManager, unlike the two paths back to the
            // main menu.
            finish();
        } else if (v == button_back_to_main_menu) {
        	saveSettings(selectedLevel, selectedDifficulty);
        	
        	if (npManager != null) {
        		npManager.disconnect();
        		npManager = null;
			}
        	
        	SoundManager.getInstance(this).playClicMusic();
	    	Intent i = new Intent(this, MainMenuActivity.class);
	    	startActivity(i);
            finish();
		}
	}
	
	public boolean onTouch(View v, MotionEvent event) {
    	// A pressed button gets a white shadow with offset and radius 3. Release, touch outside or
    	// cancel restores a black shadow with 2.
    	if ((v == button_difficulty) || (v == button_level) || (v == button_start) || (v == button_back_to_main_menu) )
    	{
    		Button b = (Button)v;
    		if (event.getAction() == MotionEvent.ACTION_DOWN )
    		{
    			b.setShadowLayer(3f, 3f, 3f, 0xffffffff);
    		}
    		else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_OUTSIDE) || (event.getAction() == MotionEvent.ACTION_CANCEL) )
    		{
    			b.setShadowLayer(2f, 2f, 2f, 0xff000000);
    		}
    	}
		// Returning false lets the button run its normal touch handling, so onClick still fires
		// after the shadow changes.
		return false;
	}

    private Handler netPlayHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
        	// Messages that arrive after npManager is cleared are dropped. The switch has no
        	// message cases, so every other message falls through as well.
        	if (npManager == null) {
				return;
			}
        	
        	switch (msg.what) {
				default:
					break;
         	}
        }
    };

}
