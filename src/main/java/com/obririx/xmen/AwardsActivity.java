/*
 * Shows the awards screen: each time the activity comes to the front, it asks the social manager
 * which of ten achievements are unlocked and swaps in the unlocked picture for each. Both managers
 * are fetched in onStart, which Android always calls before onResume, so onResume can use both
 * fields; onDestroy drops them. Back, whether the hardware key or the on-screen button, opens the
 * scores and awards menu and finishes this screen instead of leaving it under the menu.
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

import com.evsavex.core.SocialManager;
import com.evsavex.core.SoundManager;

public class AwardsActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	private SoundManager soundManager;
	private SocialManager socialManager;
	private Button button_back_to_menu;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

     	WindowManager.LayoutParams wm_lp = super.getWindow().getAttributes();
     	// OR-ing keeps any flags already set while adding full screen and keep-screen-on for as
     	// long as this window is shown.
     	wm_lp.flags |=  
     		WindowManager.LayoutParams.FLAG_FULLSCREEN
     		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
     	super.getWindow().setAttributes(wm_lp);
        setContentView(R.layout.awards_screen);
        
        button_back_to_menu = (Button)findViewById(R.id.button_back_to_menu);
        button_back_to_menu.setOnClickListener(this);
        button_back_to_menu.setOnTouchListener(this);
        // Not focusable, so keys and the trackball cannot move focus onto it; it is used by touch.
        button_back_to_menu.setFocusable(false);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	soundManager = SoundManager.getInstance(this);
    	socialManager = SocialManager.getInstance(this);
    	
    	// The menu track starts each time the screen becomes visible; onResume then resumes it and
    	// onPause pauses it.
    	soundManager.playMenuMusic();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	soundManager.ResumeMusic();
    	// Runs on every resume, not only on create, so achievements unlocked while another screen
    	// was up are shown on return.
    	setupAwards();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	soundManager.PauseMusic();
    }    
        
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	socialManager = null;
    	soundManager = null;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// disable volume keys
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
			keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
			
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
		     Intent myIntent = new Intent(this, ScoresAwardsMenuActivity.class);
		     this.startActivity(myIntent);
		     this.finish();
		}
		
		// Every key other than the volume keys is reported as handled, so none reaches the default
		// Activity handling; only Back does anything.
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
	public void onClick(View v) 
	{
		if(v == button_back_to_menu)
		{
			// The click sound plays before leaving; the navigation matches the Back key path in
			// onKeyDown.
			SoundManager.getInstance(this).playClicMusic();
    		
			Intent myIntent = new Intent(this, ScoresAwardsMenuActivity.class);
		    this.startActivity(myIntent);
		    this.finish();
		}		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(v == button_back_to_menu)
		{
			Button b = (Button)v;
			// Pressing draws a white 3-pixel glow; release, touch outside or cancel restores the
			// 2-pixel black shadow, and other actions such as moves leave it as is.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				b.setShadowLayer(3.0f, 3.0f, 3.0f, Color.WHITE);	
			}
			else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				b.setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK);
			}
		}
		
		// Returning false leaves the event unconsumed, so the button's own handling still runs and
		// onClick fires on release.
		return false;
	}
	
	/**
	 * Achievement ids 1 to 10 map to views ach01_img to ach10_img, and only unlocked ones get a
	 * new image. Locked ones keep whatever the layout sets, and an image is never switched back.
	 * Example: if only id 3 is unlocked, only ach03_img changes.
	 */
	private final void setupAwards()
	{
		if(socialManager.isAchievementUnlocked(1) == true)
			((ImageView)findViewById(R.id.ach01_img)).setImageResource(R.drawable.ach01_unlocked);
		
		if(socialManager.isAchievementUnlocked(2) == true)
			((ImageView)findViewById(R.id.ach02_img)).setImageResource(R.drawable.ach02_unlocked);
		
		if(socialManager.isAchievementUnlocked(3) == true)
			((ImageView)findViewById(R.id.ach03_img)).setImageResource(R.drawable.ach03_unlocked);
		
		if(socialManager.isAchievementUnlocked(4) == true)
			((ImageView)findViewById(R.id.ach04_img)).setImageResource(R.drawable.ach04_unlocked);
		
		if(socialManager.isAchievementUnlocked(5) == true)
			((ImageView)findViewById(R.id.ach05_img)).setImageResource(R.drawable.ach05_unlocked);
		
		if(socialManager.isAchievementUnlocked(6) == true)
			((ImageView)findViewById(R.id.ach06_img)).setImageResource(R.drawable.ach06_unlocked);
		
		if(socialManager.isAchievementUnlocked(7) == true)
			((ImageView)findViewById(R.id.ach07_img)).setImageResource(R.drawable.ach07_unlocked);
		
		if(socialManager.isAchievementUnlocked(8) == true)
			((ImageView)findViewById(R.id.ach08_img)).setImageResource(R.drawable.ach08_unlocked);
		
		if(socialManager.isAchievementUnlocked(9) == true)
			((ImageView)findViewById(R.id.ach09_img)).setImageResource(R.drawable.ach09_unlocked);
		
		if(socialManager.isAchievementUnlocked(10) == true)
			((ImageView)findViewById(R.id.ach10_img)).setImageResource(R.drawable.ach10_unlocked);
	}

}
