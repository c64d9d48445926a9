/*
 * Shows the credits as an HTML asset rendered in a WebView, with credits music started in onStart
 * and paused and resumed with the activity. The Back key and the back button both return to the
 * help and settings menu and finish this screen.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.evsavex.core.SoundManager;

import java.io.InputStream;

public class CreditsActivity extends Activity implements View.OnClickListener{
	private WebView webview_credits_html;
	/**
	 * Its click listener is this activity, and onClick does not check the view, so any view
	 * registered with it navigates back.
	 */
	private Button button_back = null;
	private SoundManager soundManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

     	WindowManager.LayoutParams wm_lp = super.getWindow().getAttributes();
     	wm_lp.flags |=  
     		WindowManager.LayoutParams.FLAG_FULLSCREEN
     		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
     	super.getWindow().setAttributes(wm_lp);
        setContentView(R.layout.credits_screen);
        
        button_back = (Button)this.findViewById( R.id.button_back_menu );
        button_back.setOnClickListener(this);
        button_back.setFocusable(false);
		
		// credits html text
		InputStream txt_credits = null;
		 
        try {
            // Opens the same asset the WebView loads below; a failure here is only printed, and
            // the WebView still loads the page by URL.
            txt_credits = getAssets().open("txt_credits.html");
 
            // read the whole asset and decode it; the result is not used
            int size = txt_credits.available();
            // The value from available() is taken as the full length, and a single read copies
            // what it returns into the buffer.
            byte[] buffer = new byte[size];
            txt_credits.read(buffer);
            @SuppressWarnings("unused")
			String content = new String(buffer, "utf-8");
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	// The stream is closed whether reading worked or not; if open failed the variable is
        	// still null, and the resulting exception is swallowed like any close error.
        	try { txt_credits.close(); } catch (Exception e) {}
        }
		
		webview_credits_html = (WebView)findViewById(R.id.html_credits);
		webview_credits_html.loadUrl("file:///android_asset/txt_credits.html");
		webview_credits_html.setBackgroundColor(0); // transparent
		webview_credits_html.setFocusable(false);
		
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	soundManager = SoundManager.getInstance(this);
    	// onStart always precedes onResume, so soundManager is set before ResumeMusic is called.
    	soundManager.playCreditsMusic();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	soundManager.ResumeMusic();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	soundManager.PauseMusic();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	soundManager = null;
    	webview_credits_html = null;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// disable volume keys
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
			keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
			
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
		     // Back goes to the same menu as the on-screen button.
		     Intent myIntent = new Intent(this, HelpSettingsMenuActivity.class);
		     this.startActivity(myIntent);
		     this.finish();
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
    
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true; //tell the system that we handled the event and no further processing is required
    }

	@Override
	public void onClick(View v) 
	{
		// Every registered click plays the click sound and then returns to the help and settings
		// menu.
		SoundManager.getInstance(this).playClicMusic();
		Intent myIntent = new Intent(this, HelpSettingsMenuActivity.class);
	    this.startActivity(myIntent);
	    this.finish();
	}

}
