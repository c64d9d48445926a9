/*
 * Plays the intro video full screen, choosing one of two raw resources by screen pixel count, then
 * opens MarvelLogoActivity and finishes. A touch on the video skips straight to the logo. The back
 * key marks playback as interrupted so completion does not open the logo, and the key release
 * closes the activity. The VideoView reference is dropped in onStop and looked up again in
 * onResume, so each return to the activity restarts the video from the beginning.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

public class MarvelVideoActivity extends Activity implements MediaPlayer.OnCompletionListener, View.OnTouchListener{
	
	// interrupt 
	private boolean bInterrupted = false;
	
	// video view
	private VideoView vv = null;
	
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
        
        setContentView(R.layout.marvel_video);
    }
    
    @Override
    public void onResume() {
       super.onResume();
       
       // vv is null on the first resume and after onStop, so the view is looked up and its touch
       // and completion listeners are attached again. The view is also made focusable in touch
       // mode and given focus.
       if(vv == null){
    	   vv = (VideoView)findViewById(R.id.intro_video);
           vv.setEnabled(true);
           vv.setFocusableInTouchMode(true);
           vv.requestFocus();
           vv.setOnTouchListener(MarvelVideoActivity.this);
           
           vv.setOnCompletionListener(MarvelVideoActivity.this);
       }
       
       if(vv != null){
    	   // Stops any playback still running before the new URI is set, so the video always
    	   // starts over.
    	   if(vv.isPlaying() == true){
    		   vv.stopPlayback();
    	   }
    	   
    	   // pick the small video on low resolution screens
    	   DisplayMetrics m = new DisplayMetrics();  
    	   getWindowManager().getDefaultDisplay().getMetrics(m); 
    	   // Screens of at most 480*176 = 84480 pixels get marvel_mobile. For example, 320x240 is
    	   // 76800 pixels and takes it, while 480x320 is 153600 pixels and takes marvel_320240.
    	   if(m.widthPixels*m.heightPixels <= 480*176){
    		   vv.setVideoURI(Uri.parse("android.resource://com.obririx.xmen/"+ R.raw.marvel_mobile));
    	   }else{
    		   vv.setVideoURI(Uri.parse("android.resource://com.obririx.xmen/"+ R.raw.marvel_320240));
    	   }
    	   vv.start();
       }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        if(vv!= null && vv.isPlaying() == true){
	        vv.stopPlayback();
	    }
    }
    
    @Override
    public void onStop(){
        super.onStop();
        
        if(vv!= null && vv.isPlaying() == true){
	        vv.stopPlayback();
	    }
        // Cleared so the next onResume looks the view up again and restarts playback.
        vv = null;
    }
  
   
	@Override
	public void onCompletion(MediaPlayer mp) {
		
		try{
			// A completion after a back press only finishes; otherwise the logo screen follows.
			if(bInterrupted == false){
			
				Intent i = new Intent(MarvelVideoActivity.this, MarvelLogoActivity.class);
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
    		// Back marks the video as interrupted so a later completion does not open the logo.
    		// onKeyUp closes the video.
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
    	// Back closes the video on key up.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		finish();
    	}
    	
		return true;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	Intent i;
        if (v == vv)
        {
        	bInterrupted = true;
        	
        	if(vv != null){
        		// The listeners are removed before stopping, so neither a second touch nor a
        		// completion event can start the logo activity again.
        		vv.setEnabled(false);
        		vv.setOnTouchListener(null);
        		vv.setOnCompletionListener(null);
        		vv.stopPlayback();
        	}
        	try{
        		i = new Intent(MarvelVideoActivity.this, MarvelLogoActivity.class);
        		startActivity(i);
        		finish();
        	}
			catch(Exception e){
				e.printStackTrace();
        	}
        	// The touch is consumed so it goes no further.
        	return true;
        }

        return false;
    }
    
    @Override
	public boolean onTrackballEvent(MotionEvent event) {
    	
    	// Trackball events are consumed and do nothing here.
    	return true;
    }
}
