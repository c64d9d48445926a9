package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Splash screen. A worker thread waits about three seconds, then opens GameIntroActivity. Pausing
 * without resuming, or Back, stops the move to the next screen.
 */
public class EvsaVexLogoActivity extends Activity implements Runnable{
	
	private static final int EVSAVEX_LOGO_DELAY_MS		= 3000;			//ms
	
	private Thread thread = null;
	private volatile boolean	bInterrupted = false;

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
        setContentView (R.layout.evsavex_logo);
        
        
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// A thread is started only if none exists. onStop joins and clears it, so a later resume
    	// starts a fresh wait; a wait still running after a pause goes on.
    	bInterrupted = false; 
    	if(thread == null){ 
    		thread = new Thread( this ); 
    		thread.start(); 
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	bInterrupted = true;
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    	 
    	if( thread != null ){ 
            try { 
    	         // onPause has already set bInterrupted, so the worker ends after its current
    	         // one-second sleep. The join blocks for at most about that second.
    	         thread.join(); 
    	    }catch(Exception e){e.printStackTrace();} 
    	} 
    	thread = null;
    }
    
    @Override
    public void run() {
    	try{
    		// wait in one-second steps so an interruption closes the logo early
    		Thread.sleep(1000);
    		if(bInterrupted){
        		finish();	
        	}
    		else{
    			Thread.sleep(1000);
        		if(bInterrupted){
            		finish();	
            	}
        		else{
        			Thread.sleep(1000);
	    			if(!bInterrupted){
	    				Intent myIntent = new Intent(this, GameIntroActivity.class);
	    				this.startActivity(myIntent);
	    	    	}
	    			// finish runs whether or not the next screen was started, so the logo never
	    			// stays on the back stack.
	    			finish();
        		}
    		}
    		
    		

    	}catch( Exception e ){ 
    		e.printStackTrace(); 
    	} 
    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true; //tell the system that we handled the event and no further processing is required
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// disable volume keys
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
			keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
			
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back does not close the screen right away. The worker sees the flag at its next
			// one-second check and finishes then.
			bInterrupted = true;
		}
		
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
}
