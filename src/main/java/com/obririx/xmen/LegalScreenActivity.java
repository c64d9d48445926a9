/*
 * Shows the legal screen while a background thread loads the emulator's data files in a fixed
 * order, then moves on to the logo screen. onResume creates and initializes the Emulator once and
 * starts the loader if none is running. onPause and the Back key set bInterrupted, which the
 * loader checks after each file. onStop waits for the loader to return and clears it, so a later
 * resume starts a new one.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.evsavex.core.Emulator;

public class LegalScreenActivity extends Activity implements Runnable
{
	private static final int LEGAL_SCREEN_DELAY_MS = 3000;
	
	private Emulator emulator = null;
	private Thread thread = null;
	/**
	 * Declared volatile because the UI thread writes it and the loader thread reads it.
	 */
	private volatile boolean bInterrupted = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		bInterrupted = false;
        super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Full screen, keep the screen on
		WindowManager.LayoutParams l = super.getWindow().getAttributes();
		l.flags|=WindowManager.LayoutParams.FLAG_FULLSCREEN |
                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		super.getWindow().setAttributes(l);		

        setContentView(R.layout.legal_screen);
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The emulator is set up only on the first resume of this instance; later resumes reuse
		// it.
		if ( emulator == null ) {
			emulator = Emulator.getInstance(LegalScreenActivity.this);
			emulator.initialize();
			emulator.setContext(this);
		}
		
    	// Only one loader thread runs at a time. onStop joins it and clears the field. A loader
    	// still running after a pause goes on to the next screen.
    	bInterrupted = false;
    	if ( thread == null ) {
        	thread = new Thread(this);
        	thread.start();
    	}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		bInterrupted = true;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();		

		if ( thread != null )
        {
        	try
        	{
        		// join blocks the UI thread until the loader returns, which happens after it
        		// finishes the file it is loading and the interrupt check that follows.
        		thread.join();
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        }

		thread = null;
	}
	
	@Override
	public void run()
	{		
		try
		{
			// Each step loads a file, checks bInterrupted, then sleeps 600 ms. When all five files
			// load without interruption, the screen stays up for at least 5 × 600 = 3000 ms.
			Emulator.loadRomFile(this, "M68K_1Z.JET");
			Thread.yield();
			if ( bInterrupted ) {
				// An interrupted load finishes this screen without starting the logo screen.
				finish();
				return;				
			}
			Thread.sleep(600);

			Emulator.loadRomFile(this, "M68K_2Z.JET");
			Thread.yield();
			if ( bInterrupted ) {
				finish();
				return;				
			}
			Thread.sleep(600);

			Emulator.loadRomFile(this, "GFX1DDZ.JET");
			Thread.yield();
			if ( bInterrupted ) {
				finish();
				return;				
			}
			Thread.sleep(600);
			
			Emulator.loadRomFile(this, "EEPROM.JET");
			Thread.yield();
			if ( bInterrupted ) {
				finish();
				return;				
			}
			Thread.sleep(600);
			
			Emulator.loadRomFile(this, "GFX2DDZ.JET");
			Thread.yield();
			if ( bInterrupted ) {
				finish();
				return;				
			}
			Thread.sleep(600);
			
			if ( !bInterrupted )
			{
				// Start Splash Activity
				Intent intent = new Intent(LegalScreenActivity.this, EvsaVexLogoActivity.class);
				startActivity(intent);
			}
			
			finish();
        }
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		switch ( keyCode )
		{
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				return false;
				
			case KeyEvent.KEYCODE_BACK:
				// Back only flags the loader to stop; returning false leaves the key unhandled
				// here.
				bInterrupted = true;
				return false;
		}
		
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		if (( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) || ( keyCode == KeyEvent.KEYCODE_VOLUME_UP )) {
			return false;			
		}
		
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return true;
	}
}
