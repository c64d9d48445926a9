/*
 * Shows the tablet how-to-play guide as four image pages, stepped through with a next button, plus
 * a back button to the help menu. currentPage holds the page being shown. switchToPage is the
 * single place that changes it, swapping the image and showing or hiding the next button. On the
 * last page the next button is hidden and loses its listener, so the guide stops there.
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
import android.widget.Button;
import android.widget.ImageView;

import com.evsavex.core.SoundManager;

public class HowToPlayTabletActivity extends Activity implements View.OnClickListener
{
	private Button button_back = null;
	private Button button_next = null;
	private ImageView img_fg = null;
	private ImageView img_text = null;
	
	/**
	 * Starts at 0 so that the first call, switchToPage(1), passes the page-changed check.
	 */
	private int currentPage = 0;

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

    	setContentView(R.layout.htp_tablet);
        
        // Setup images and button
    	button_back = (Button)findViewById(R.id.button_back_menu);
        button_back.setOnClickListener(this);
        button_back.setFocusable(false);
        
        // button_next gets its listener in switchToPage rather than here, so that page 4 can
        // remove it.
        button_next = (Button)findViewById(R.id.button_next);
        
    	img_fg = (ImageView)findViewById(R.id.htp_fg);
    	
        switchToPage(1);
    }
    
    private final void switchToPage(int page)
    {    	
    	// Requests outside 1 to 4, or for the page already shown, do nothing; a request for page 5
    	// therefore changes nothing.
    	if (page>=1 && page<=4 && page!=currentPage)
    	{
    		currentPage = page;
    		switch(currentPage)
    		{
    		case 1:
	    		// Hiding the view and clearing its drawable before the gc request drops the
	    		// reference to the old page's bitmap, so it can be reclaimed before the next image
	    		// is decoded.
	    		img_fg.setVisibility(View.GONE);
	    		img_fg.setImageDrawable(null);
	    		System.gc();
	    		img_fg.setImageResource(R.drawable.htp1_fg);
	    		img_fg.setVisibility(View.VISIBLE);
	    		button_next.setOnClickListener(this);
				button_next.setVisibility(View.VISIBLE);
    			break;
    		case 2:
	    		img_fg.setVisibility(View.GONE);
	    		img_fg.setImageDrawable(null);
	    		System.gc();
	    		img_fg.setImageResource(R.drawable.htp2_fg);
	    		img_fg.setVisibility(View.VISIBLE);
	    		button_next.setOnClickListener(this);
				button_next.setVisibility(View.VISIBLE);
    			break;
    		case 3:
	    		img_fg.setVisibility(View.GONE);
	    		img_fg.setImageDrawable(null);
	    		System.gc();
	    		img_fg.setImageResource(R.drawable.htp3_fg);
	    		img_fg.setVisibility(View.VISIBLE);
	    		button_next.setOnClickListener(this);
				button_next.setVisibility(View.VISIBLE);
    			break;
    		case 4:
	    		img_fg.setVisibility(View.GONE);
	    		img_fg.setImageDrawable(null);
	    		System.gc();
	    		img_fg.setImageResource(R.drawable.htp4_fg);
	    		img_fg.setVisibility(View.VISIBLE);
	    		// On the last page the next button is hidden and unhooked, leaving only the back
	    		// button.
	    		button_next.setOnClickListener(null);
				button_next.setVisibility(View.INVISIBLE);
	    		break;
    		}
    	}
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
	public boolean onTrackballEvent(MotionEvent event)
	{
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
    	// Volume goes to the system, Back returns to the help menu, and all other keys are
    	// consumed.
    	switch (keyCode)
		{
			// Ignore the VOLUME_UP and VOLUME_DOWN button
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				return false;

			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent(HowToPlayTabletActivity.this, HelpSettingsMenuActivity.class);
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
	public void onClick(View v)
	{
		if ( v == button_back )
		{
			SoundManager.getInstance(this).playClicMusic();
			Intent intent = new Intent(HowToPlayTabletActivity.this, HelpSettingsMenuActivity.class);
			startActivity(intent);
			finish();
		}
		else if ( v == button_next )
		{
			SoundManager.getInstance(this).playClicMusic();
			// Steps forward one page; switchToPage rejects anything beyond page 4.
			switchToPage( ( currentPage + 1 ) );
		}
	}
}
