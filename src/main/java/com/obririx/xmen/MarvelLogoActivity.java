package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.evsavex.core.Emulator;
import com.evsavex.core.SoundManager;

/**
 * Splash screen shown for about 3000 ms by a worker thread. It then opens LegalScreenActivity
 * unless a pause or back press interrupts it.
 */
public class MarvelLogoActivity extends Activity implements Runnable{

	private static final int MARVEL_LOGO_DELAY_MS = 3000;
	
	// Thread
	private Thread thread = null;
	
	// interrupt 
	private volatile boolean bInterrupted = false;
	
	// application
	private XMenApplication app = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //hide battery
        // fullscreen
        WindowManager.LayoutParams attrs = super.getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        super.getWindow().setAttributes(attrs);
        
        setContentView(R.layout.marvel_logo);

      
        
    }
    
    @Override
    public void onResume() {
       super.onResume();

       app = (XMenApplication) getApplication();
       app.setActivity(this);
       
       // Only one countdown runs at a time. onStop joins and clears the thread, so a later resume
       // starts a fresh one; a countdown still running after a pause goes on.
       bInterrupted = false;
       if(thread == null)
       {
    	   thread = new Thread(this);
    	   thread.start();
       }
    }

   
    @Override
    protected void onPause() {
    	super.onPause();
        // Stops the countdown. The loop notices within one 300 ms step and finishes the activity.
        bInterrupted = true;
    }
    
    @Override
    public void onStop(){
    	
		super.onStop();
		
		try{
			// Waits for the countdown to exit, about 300 ms at most after onPause set the flag.
			thread.join();
			thread = null;
			app = null;
			
		}catch(Exception e){
			e.printStackTrace();
		}
    }

   
	@Override
	public void run() {
		
		try{
			
			Emulator.soundManager = SoundManager.getInstance(this);
			
			// 10 sleeps of 3000/10 = 300 ms, checking the flag between them, so an interruption is
			// seen within 300 ms rather than after the full 3 s.
			for(int i = 0;i < 10;i++){
				Thread.sleep(MARVEL_LOGO_DELAY_MS/10);
				if(bInterrupted == true){
					finish();
					return;
				}
			}
			if(bInterrupted == false){
				Intent i = new Intent(MarvelLogoActivity.this, LegalScreenActivity.class);
				startActivity(i);
			}
			
			finish();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// returning false passes the key event on to the system
		boolean bKeyFilter = true;
		
		// let volume and back keys through
    	if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    	{
    		bKeyFilter = false;
    	}
    	else if (keyCode == KeyEvent.KEYCODE_BACK){
    		// Back stops the countdown and returns false, so the system also handles the key.
    		bInterrupted = true;
    		bKeyFilter = false;
    	}
    	
    	return bKeyFilter;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	// let volume keys through
    	if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    	{
    		return false;
    	}
    	
		return true;
    }
    
    @Override
	public boolean onTrackballEvent(MotionEvent event) {
    	
    	return true;
    }
}
