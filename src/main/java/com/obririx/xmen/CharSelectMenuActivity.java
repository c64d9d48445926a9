/*
 * Lets the player pick one of six characters before a solo game. Each portrait tap that changes
 * the pick stores its index 0 to 5 in iCharSelected, highlights only that portrait, shows its
 * name, plays a sound and passes the index to Emulator.setCharacter. The start button stays
 * disabled and grey until the first pick, so the game can only be launched after a character has
 * been set. Back returns to the solo game menu and start opens the game, and both finish this
 * screen. The soundManager field is set in onStart and used by the portrait taps, while onResume
 * and onPause fetch the manager again.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavex.core.Emulator;
import com.evsavex.core.SoundManager;

public class CharSelectMenuActivity extends Activity implements View.OnClickListener, View.OnTouchListener{
	private Button btn_back, btn_start_game;
	private ImageView char_cyclops, char_colossus, char_wolverine, char_storm, char_nightcrawler, char_dazzler;
	private TextView char_select_name_text;
	/**
	 * -1 means nothing is picked yet; 0 to 5 follow the portrait order from char_cyclops to
	 * char_dazzler and equal the value given to Emulator.setCharacter.
	 */
	private int iCharSelected = -1;
	/**
	 * Null until onStart runs; the portrait branches of onClick depend on it being set by then.
	 */
	private SoundManager soundManager = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

     	WindowManager.LayoutParams wm_lp = super.getWindow().getAttributes();
     	wm_lp.flags |=  
     		WindowManager.LayoutParams.FLAG_FULLSCREEN |
     		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
     	super.getWindow().setAttributes(wm_lp);
        setContentView(R.layout.char_select);
        
        char_cyclops = (ImageView)findViewById( R.id.btn_cyclops );
        char_colossus = (ImageView)findViewById( R.id.btn_colossus );
        char_wolverine = (ImageView)findViewById( R.id.btn_wolverine );
        char_storm = (ImageView)findViewById( R.id.btn_storm );
        char_nightcrawler = (ImageView)findViewById( R.id.btn_nightcrawler );
        char_dazzler = (ImageView)findViewById( R.id.btn_dazzler );
        char_select_name_text = (TextView)findViewById( R.id.char_select_name_text );
        
        // Portraits get only a click listener; the press effect in onTouch is just for the two
        // text buttons.
        char_cyclops.setOnClickListener(this);
        char_colossus.setOnClickListener(this);
        char_wolverine.setOnClickListener(this);
        char_storm.setOnClickListener(this);
        char_nightcrawler.setOnClickListener(this);
        char_dazzler.setOnClickListener(this);
        
        // Not focusable, so keys and the trackball cannot move focus between portraits; picking
        // works by touch.
        char_cyclops.setFocusable(false);
        char_colossus.setFocusable(false);
        char_wolverine.setFocusable(false);
        char_storm.setFocusable(false);
        char_nightcrawler.setFocusable(false);
        char_dazzler.setFocusable(false);
        
		btn_back = (Button)findViewById( R.id.btn_back_main_menu );
		btn_back.setOnClickListener(this);
		btn_back.setOnTouchListener(this);
		btn_back.setFocusable(false);
		
		btn_start_game = (Button)findViewById( R.id.btn_start_game );
		btn_start_game.setOnClickListener(this);
		btn_start_game.setOnTouchListener(this);
		// Disabled with dark grey text until a portrait is picked, which keeps the game from
		// starting before Emulator.setCharacter has been called from this screen.
		btn_start_game.setEnabled(false);
		btn_start_game.setTextColor(Color.DKGRAY);
		btn_start_game.setFocusable(false);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	soundManager = SoundManager.getInstance(this);
    	// The marshalling track starts each time the screen becomes visible; onResume resumes it
    	// and onPause pauses it.
    	soundManager.playMarshallingMusic();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	SoundManager.getInstance(this).ResumeMusic();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	SoundManager.getInstance(this).PauseMusic();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// disable volume keys
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
			keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
			
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
		     // Back leads to the solo game menu, the same target as the on-screen back button, and
		     // finishing keeps this screen off the back stack.
		     Intent myIntent = new Intent(this, GameSoloMenuActivity.class);
		     this.startActivity(myIntent);
		     this.finish();
		}
		
		// Every non-volume key is reported as handled, though only Back does anything.
		return true;	
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
    	
    	// disable volume keys
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
			keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
		else
			return true;	
	}
    
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true; //tell the system that we handled the event and no further processing is required
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
	public void onClick(View v) 
	{
		// Each portrait branch follows the same pattern with its own index, and the sound id is
		// always the index plus one. Example: tapping char_wolverine with nothing picked sets
		// iCharSelected to 2, marks only that view selected, shows its name, plays sound 3 and
		// calls Emulator.setCharacter(2).
		if(v == char_cyclops)
		{
			// Tapping the portrait already picked does nothing, so the sound does not replay and
			// the emulator is not set again.
			if(iCharSelected != 0)
			{
				iCharSelected = 0;
				
				// All six selected states are written, so exactly one portrait stays marked after
				// any pick.
				char_cyclops.setSelected(true);
				char_colossus.setSelected(false);
				char_wolverine.setSelected(false);
				char_storm.setSelected(false);
				char_nightcrawler.setSelected(false);
				char_dazzler.setSelected(false);
				
				char_select_name_text.setText("CYCLOPS");
				
				soundManager.PlaySound(1);
				
				Emulator.setCharacter(0);
				
				// Once a character is picked, nothing here disables the button again; later picks
				// just set the same state.
				btn_start_game.setEnabled(true);
				btn_start_game.setTextColor(Color.WHITE);
			}
		}
		else if(v == char_colossus)
		{
			if(iCharSelected != 1)
			{
				iCharSelected = 1;
				
				char_cyclops.setSelected(false);
				char_colossus.setSelected(true);
				char_wolverine.setSelected(false);
				char_storm.setSelected(false);
				char_nightcrawler.setSelected(false);
				char_dazzler.setSelected(false);
				
				char_select_name_text.setText("COLOSSUS");
				
				soundManager.PlaySound(2);
				
				Emulator.setCharacter(1);
				
				btn_start_game.setEnabled(true);
				btn_start_game.setTextColor(Color.WHITE);
			}
		}
		else if(v == char_wolverine)
		{
			if(iCharSelected != 2)
			{
				iCharSelected = 2;
				
				char_cyclops.setSelected(false);
				char_colossus.setSelected(false);
				char_wolverine.setSelected(true);
				char_storm.setSelected(false);
				char_nightcrawler.setSelected(false);
				char_dazzler.setSelected(false);
				
				char_select_name_text.setText("WOLVERINE");
				
				soundManager.PlaySound(3);
				
				Emulator.setCharacter(2);
				
				btn_start_game.setEnabled(true);
				btn_start_game.setTextColor(Color.WHITE);
			}
		}
		else if(v == char_storm)
		{
			if(iCharSelected != 3)
			{
				iCharSelected = 3;
				
				char_cyclops.setSelected(false);
				char_colossus.setSelected(false);
				char_wolverine.setSelected(false);
				char_storm.setSelected(true);
				char_nightcrawler.setSelected(false);
				char_dazzler.setSelected(false);
				
				char_select_name_text.setText("STORM");
				
				soundManager.PlaySound(4);
				
				Emulator.setCharacter(3);
				
				btn_start_game.setEnabled(true);
				btn_start_game.setTextColor(Color.WHITE);
			}
		}
		else if(v == char_nightcrawler)
		{
			if(iCharSelected != 4)
			{
				iCharSelected = 4;
				
				char_cyclops.setSelected(false);
				char_colossus.setSelected(false);
				char_wolverine.setSelected(false);
				char_storm.setSelected(false);
				char_nightcrawler.setSelected(true);
				char_dazzler.setSelected(false);
				
				char_select_name_text.setText("NIGHTCRAWLER");
				
				soundManager.PlaySound(5);
				
				Emulator.setCharacter(4);
				
				btn_start_game.setEnabled(true);
				btn_start_game.setTextColor(Color.WHITE);
			}
		}
		else if(v == char_dazzler)
		{
			if(iCharSelected != 5)
			{
				iCharSelected = 5;
				
				char_cyclops.setSelected(false);
				char_colossus.setSelected(false);
				char_wolverine.setSelected(false);
				char_storm.setSelected(false);
				char_nightcrawler.setSelected(false);
				char_dazzler.setSelected(true);
				
				char_select_name_text.setText("DAZZLER");
				
				soundManager.PlaySound(6);
				
				Emulator.setCharacter(5);
				
				btn_start_game.setEnabled(true);
				btn_start_game.setTextColor(Color.WHITE);
			}
		}
		else
		{
			// Reached only for views that are not portraits; both buttons play the click sound
			// before leaving.
			if(v == btn_back)
			{
				SoundManager.getInstance(this).playClicMusic();
	    		
				Intent myIntent = new Intent(this, GameSoloMenuActivity.class);
			    this.startActivity(myIntent);
			    this.finish();
			}
			else if(v == btn_start_game)
			{
				SoundManager.getInstance(this).playClicMusic();
	    		
				// By this point a pick has been passed to Emulator.setCharacter, because the start
				// button only becomes enabled inside a portrait branch.
				Intent myIntent = new Intent(this, GameActivity.class);
			    this.startActivity(myIntent);
			    this.finish();
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only the two text buttons get the press effect; portraits are not registered for touch
		// and never arrive here.
		if(v == btn_back || v == btn_start_game)
		{
			Button b = (Button)v;
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				b.setShadowLayer(3.0f, 3.0f, 3.0f, Color.WHITE);	
			}
			else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				// A zero radius removes the shadow layer, so release clears the white glow set on
				// press.
				b.setShadowLayer(0.0f, 0.0f, 0.0f, Color.BLACK);
			}
		}
		
		// Returning false keeps the event unconsumed, so the button still performs its click.
		return false;
	}
}
