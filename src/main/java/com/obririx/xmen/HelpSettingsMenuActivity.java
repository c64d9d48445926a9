/*
 * Shows the help and settings hub, a four-button menu that leads to the how-to-play, settings and
 * credits screens or back to the main menu. Each route plays the click sound, starts the target
 * activity and finishes this one. The Back key returns to the main menu the same way. Menu music
 * is started in onStart, resumed in onResume and paused in onPause, and the buttons use the same
 * press shadow as the other menus.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.evsavex.core.SoundManager;

public class HelpSettingsMenuActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{
	private Button button_how_to_play;
	private Button button_settings;
	private Button button_credits;
	private Button button_back_to_main_menu;
	
	private SoundManager soundManager;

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

		setContentView(R.layout.help_settings_menu);

		//setup sound manager 
		soundManager = SoundManager.getInstance(this);

		button_how_to_play = (Button)findViewById(R.id.button_how_to_play);
		button_how_to_play.setOnClickListener(this);
		button_how_to_play.setOnTouchListener(this);
		// Focus is turned off on every button so that only touch drives the menu; onKeyDown
		// swallows any key other than volume and Back.
		button_how_to_play.setFocusable(false);
				
		button_settings = (Button)findViewById(R.id.button_settings);
		button_settings.setOnClickListener(this);
		button_settings.setOnTouchListener(this);
		button_settings.setFocusable(false);
		
		button_credits = (Button)findViewById(R.id.button_credits);
		button_credits.setOnClickListener(this);
		button_credits.setOnTouchListener(this);
		button_credits.setFocusable(false);
		
		button_back_to_main_menu = (Button)findViewById(R.id.button_back_to_main_menu);
		button_back_to_main_menu.setOnClickListener(this);
		button_back_to_main_menu.setOnTouchListener(this);
		button_back_to_main_menu.setFocusable(false);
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
	protected void onPause()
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
		// Volume keys return false and are left to the system. Back opens the main menu and
		// finishes this screen, and every other key is consumed.
		switch (keyCode)
		{
			// Ignore the VOLUME_UP and VOLUME_DOWN button
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				return false;

			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent(HelpSettingsMenuActivity.this, MainMenuActivity.class);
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
		// Consuming trackball events keeps them from moving between or pressing the buttons.
		return true;
	}

	@Override
	public void onClick(View v)
	{
		if (v == button_how_to_play)
		{
			SoundManager.getInstance(this).playClicMusic();

			// Get the display metrics of the screen
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// The phone version of the how-to-play screen is the one opened from this menu.
			Intent intent = new Intent(HelpSettingsMenuActivity.this, HowToPlayPhoneActivity.class);
			startActivity(intent);
			// Finishing after each start keeps this menu off the back stack; the how-to-play
			// screens start this menu again when they are left.
			finish();	
		}
		else if (v == button_settings)
		{
			SoundManager.getInstance(this).playClicMusic();

			Intent intent = new Intent(HelpSettingsMenuActivity.this, SettingsMenuActivity.class);
			startActivity(intent);
			finish();			
		}
		else if (v == button_credits)
		{
			SoundManager.getInstance(this).playClicMusic();

			Intent intent = new Intent(HelpSettingsMenuActivity.this, CreditsActivity.class);
			startActivity(intent);
			finish();
		}
		else if (v == button_back_to_main_menu)
		{	
			SoundManager.getInstance(this).playClicMusic();
			
			Intent intent = new Intent(HelpSettingsMenuActivity.this, MainMenuActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The shadow swap gives visual feedback on press and release; any other view is ignored.
		if (v == button_how_to_play || v == button_settings || v == button_credits || v == button_back_to_main_menu )
		{
			Button b = (Button)v;
			if ( event.getAction() == MotionEvent.ACTION_DOWN )
				b.setShadowLayer(3.0f, 3.0f, 3.0f, Color.WHITE);
			else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL )
				b.setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK);
		}
		
		// False leaves the event unconsumed, so onClick still runs.
		return false;
	}
}
