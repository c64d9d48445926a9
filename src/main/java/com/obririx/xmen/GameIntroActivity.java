/*
 * Shows an intro screen that first runs an emulator sequence, then a blinking "tap to start"
 * title, and moves on to the next screen after a tap. onStart creates one background thread that
 * runs the emulator loop. When that loop returns, the thread queues run() on the UI thread, which
 * swaps the emulator view for the title and starts the fade loop. A tap on either view, or
 * releasing Back, stops the emulator, joins that thread and leaves. resumeRequested pairs onResume
 * with onPause so the emulator and music change state only on the first resume and on the matching
 * pause.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evsavex.core.Emulator;
import com.evsavex.core.EmulatorView;
import com.evsavex.core.SocialManager;
import com.evsavex.core.SoundManager;

public class GameIntroActivity extends Activity
    implements View.OnClickListener, Runnable {

    private Activity      activity;
    private Runnable      runnable;
    private Emulator      emulator;
    private EmulatorView  emulatorView;
    private Thread        emuThread           = null;
    /**
     * Counts resumes not yet matched by a pause. The emulator is resumed only when the count goes
     * from 0 to 1, and paused only when it goes from 1 to 0.
     */
    private int           resumeRequested;
    private XMenApplication application;
    
    //Animation
    private Animation fadeIn = null;
    private Animation fadeOut = null;
    private TextView tv = null;
    /**
     * Set by a tap or by Back before cleanEmu. run() checks it because the emulator thread still
     * posts run() to the UI thread after its loop ends.
     */
    private boolean bGameClicked = false;
    
    //animation listeners
    private class LocalFadeInAnimationListener implements Animation.AnimationListener
    {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Ending the fade-in queues the fade-out through tv.post, so it starts on a later pass
			// of the UI message queue rather than inside this callback. With the fade-out
			// listener, this repeats for as long as the activity lives.
			Thread.yield();
			tv.post(mLaunchFadeOutAnimation);
			Thread.yield();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
    	
    }
    
    private class LocalFadeOutAnimationListener implements Animation.AnimationListener
    {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Mirror of the fade-in listener: the end of the fade-out queues the next fade-in.
			Thread.yield();
			tv.post(mLaunchFadeInAnimation);
			Thread.yield();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
    	
    }
    
	private LocalFadeInAnimationListener myFadeInAnimationListener = new LocalFadeInAnimationListener();
	private LocalFadeOutAnimationListener myFadeOutAnimationListener = new LocalFadeOutAnimationListener();
    
	private Runnable mLaunchFadeOutAnimation = new Runnable()
	{

		@Override
		public void run() {
			launchOutAnimation();
		}
		
	};
	
	private Runnable mLaunchFadeInAnimation = new Runnable()
	{

		@Override
		public void run() {
			launchInAnimation();
		}
		
	};
	
	private void launchOutAnimation()
	{
		tv.startAnimation(fadeOut);
	}
	
	private void launchInAnimation()
	{
		tv.startAnimation(fadeIn);
	}
	
	private void runAnimations()
	{
		// Starting the fade-in once is enough, because the two listeners keep chaining fade-out
		// and fade-in.
		launchInAnimation();
	}
	
	@Override
	public final void run() {
		// Runs on the UI thread after emulator.run() returns. If a tap or Back already came,
		// cleanEmu has stopped everything and the activity is finishing, so the title is not
		// shown.
		if (bGameClicked == false)
		{
	        findViewById(R.id.game_title).setVisibility(View.VISIBLE);
	        findViewById(R.id.game_title).setEnabled(true);
	        findViewById(R.id.game_title).setOnClickListener(this);
	        
	        // The emulator view is hidden and disabled, so from now on only the title takes taps.
	        findViewById(R.id.emulator).setVisibility(View.GONE);
	        findViewById(R.id.emulator).setEnabled(false);
	        
	        this.runAnimations();
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        runnable = this;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.intro_title);
        
        application = (XMenApplication) getApplication();

        //Animation
        tv = (TextView)findViewById(R.id.button_tap_to_start);
        
        //emulator view
        emulatorView = (EmulatorView) findViewById(R.id.emulator);
        // A tap on the emulator view during the intro goes straight to onClick and skips the
        // sequence.
        emulatorView.setOnClickListener(this);
        
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        
        fadeIn.setAnimationListener(myFadeInAnimationListener);
        fadeOut.setAnimationListener(myFadeOutAnimationListener);
        
        findViewById(R.id.intro_game).setVisibility(View.VISIBLE);
    }


    @Override
    protected void onStart() {
        super.onStart();
        emulator = Emulator.getInstance(activity);
        emulator.setContext(activity);
        emulatorView.setEmulator(emulator);
        emulatorView.setScalingMode(application.getAspectRatio());

        // onStart runs again after each onStop, so this check keeps one emulator thread per
        // activity. cleanEmu clears the field once that thread is joined.
        if (emuThread == null) {
            emuThread = new Thread() {
                @Override public void run() {
                    emulator.run();
                    // View changes must happen on the UI thread, so run() is queued there instead
                    // of being called from the emulator thread.
                    activity.runOnUiThread(runnable);
                }
            };
            // Reset and mode are set before the thread starts, so emulator.run() sees them from
            // its first step.
            emulator.reset();
            emulator.setMode(1);
            emuThread.start();
            emulator.resume();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        resumeEmulator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseEmulator();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys return false so the system still changes the volume; every other key press
        // is consumed.
        return keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
            && keyCode != KeyEvent.KEYCODE_VOLUME_UP;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return false;

        // Back finishes on key up, after the emulator thread ends. Key down is consumed, so it is
        // not handled twice.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bGameClicked = true;
            cleanEmu();
            finish();
            return false;
        }
        
        // Every other key release is consumed and ignored.
        return true;
    }

    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    }

    public void onCancel(DialogInterface dialog) {
        resumeEmulator();
    }


    private void resumeEmulator() {
        // Post-increment: only the call that finds the count at 0 resumes the emulator and music;
        // later calls only raise the count.
        if (resumeRequested++ == 0) {
            emulator.resume();
            SoundManager.getInstance(this).ResumeMusic();
        }
    }

    private void pauseEmulator() {
        // Pre-decrement: only the call that brings the count to 0 pauses the emulator, pauses the
        // music and stops sound effects.
        if (--resumeRequested == 0) {
            emulator.pause();
            SoundManager.getInstance(this).PauseMusic();
            SoundManager.getInstance(this).StopAllSFX();
        }
    }

    
    private void cleanEmu()
    {
    	// Reset to 0 so that the onPause after finishing lowers the count to -1. pauseEmulator
    	// then skips pause on the emulator that is set to null below.
    	resumeRequested = 0;
    	emulator.cleanUp();
        try
        {
        	// Blocks the UI thread until emulator.run() has returned and the thread has queued
        	// run(). If the wait is interrupted, the trace is printed and both fields are still
        	// cleared.
        	emuThread.join();
        }
        catch(InterruptedException e)
        {
        	e.printStackTrace();
        }
        emulator = null;
        emuThread = null;
    }
    
	@Override
	public void onClick(View v) {
		// Set first so the run() that the ending emulator thread posts is ignored.
		bGameClicked = true;
		try 
		{
			cleanEmu();
			System.gc();
			
			//Facebook declenchement popup
			if (SocialManager.getInstance(this).isFirstLaunch())
			{
				// On first launch the music is stopped and SocialFirstLaunchActivity opens instead
				// of the main menu.
				SoundManager.getInstance(this).StopMusic();
				Intent i = new Intent(this, SocialFirstLaunchActivity.class);
				startActivity(i);
			}
			else
			{
				Intent i = new Intent(this, MainMenuActivity.class);
				startActivity(i);
			}
			// Both paths finish the activity. An exception from the steps above is only printed,
			// and the activity then stays open.
			finish();
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	

}
