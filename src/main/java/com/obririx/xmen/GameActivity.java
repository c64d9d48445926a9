/*
 * Runs the emulated game full screen: onCreate binds the views, sets up the shared Emulator and
 * starts one background thread that resets it, loads the save state, boots and runs it. Touches on
 * the background view are hit-tested against the pad and three button rectangles. The results are
 * folded into one key bitmask that is sent to the emulator. The emulator calls back through
 * onEmuUpdate, which shows or hides the controls, refreshes each player's HUD from getGameValue,
 * and opens the game-over or main-menu screen. Pausing goes through a static counter, and with two
 * or more connected players, leaving the activity, the menu key, the back key or a detected
 * disconnect ends the net session and returns to the main menu.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavex.core.EmuListener;
import com.evsavex.core.Emulator;
import com.evsavex.core.EmulatorView;
import com.evsavex.core.SocialManager;
import com.evsavex.core.SoundManager;
import com.evsavex.net.NetGameSession;
import com.evsavex.net.NetPlayManager;

/**
 * Acts as its own touch listener for viewBg and as the emulator's EmuListener. The emulator, its
 * thread, the social manager and the pause counter are static, so they outlive a single instance
 * of the activity.
 */
public class GameActivity extends Activity implements View.OnTouchListener, EmuListener {
	
	/**
	 * Half-width in pixels of the band around the pad centre where no horizontal direction is set;
	 * with a 200-pixel-wide pad, left needs x < 85 and right needs x > 115 in pad coordinates.
	 */
	private static final int DEAD_ZONE_X = 15;
	/**
	 * Same band for the vertical axis, measured against half the pad height.
	 */
	private static final int DEAD_ZONE_Y = 15;
	
	/**
	 * Id passed to showDialog by the back key and matched in onCreateDialog.
	 */
	private static final int DIALOG_INGAME_MENU	= 1;
	/**
	 * Mask of the two horizontal direction bits that onTouch sets, 0x200 and 0x100 (0x200 | 0x100
	 * = 0x0300).
	 */
	private static final int GAMEPAD_LEFT_RIGHT = 0x0300;
	/**
	 * Mask of the two vertical direction bits, 0x800 and 0x400, which together give 0x0C00.
	 */
	private static final int GAMEPAD_UP_DOWN = 0x0C00;
	/**
	 * Static so that onCreate reuses a thread still running from an earlier instance instead of
	 * starting a second one; cleared only in onDestroy when finishing.
	 */
	static private Thread emuThread;
	static private Emulator emulator;
	static private SocialManager socialManager;
	private EmulatorView emulatorView;
	/**
	 * Balance counter shared by resumeEmulator and pauseEmulator: resume acts only on the step
	 * from 0 to 1 and pause only on the step down to 0. From 0, onCreate's pause takes it to -1
	 * and its resume back to 0 with neither acting; then onResume's resume moves it to 1 and
	 * resumes. Reset to 0 when a finishing instance is destroyed.
	 */
	static private int resumeRequested = 0;
	private TextView txtPausedView;
	private TextView tvContinue;
	private View viewBg;
	private View viewButtonPunch;
	private View viewButtonJump;
	private View viewButtonSpecial;
	private ImageView viewPad;
	/**
	 * Screen rectangles of the controls, refreshed with getGlobalVisibleRect on every touch event
	 * and compared with rectTouch.
	 */
	private Rect rectPad = new Rect();
	private Rect rectButtonPunch = new Rect();
	private Rect rectButtonJump = new Rect();
	private Rect rectButtonSpecial = new Rect();
	/**
	 * One-pixel rectangle at the current pointer, so Rect.intersects works as a point-in-rectangle
	 * test; rectTemp holds the same point shifted into pad coordinates.
	 */
	private Rect rectTouch = new Rect();
	private Rect rectTemp = new Rect();
	/**
	 * Pointer id that currently owns each control, or -1 when free. A control reacts only to its
	 * owner or, while free, to a pointer inside it, so a second finger cannot take over a held
	 * control.
	 */
	private int PID_PAD = -1;
	private int PID_PUNCH = -1;
	private int PID_JUMP = -1;
	private int PID_SPECIAL = -1;
	/**
	 * Set by the menu key or onPause; while true, onTouch ignores input and onResume does not
	 * restart the emulator.
	 */
	private boolean bIsPaused;
	/**
	 * True after the first finger down in the continue state; the next finger down clears it and
	 * sends the continue request.
	 */
	private boolean bIsHoldingBeforeContinue;
	private XMenApplication application;
	private Context context;
	
	/**
	 * Last values shown in player 1's HUD. Starting at -1, which lies outside every accepted
	 * range, makes the first in-range read always differ and update the widget.
	 */
	private int iCharacterP1 = -1;
	private int iScoreP1 = -1;
	private int iEnergyP1 = -1;
	private int iLivesP1 = -1;
	private int iMutantPowerP1 = -1;
	
	/**
	 * Same cache for player 2, used by updateHudP2.
	 */
	private int iCharacterP2 = -1;
	private int iScoreP2 = -1;
	private int iEnergyP2 = -1;
	private int iLivesP2= -1;
	private int iMutantPowerP2 = -1;
	
	/**
	 * Same cache for player 3, used by updateHudP3.
	 */
	private int iCharacterP3 = -1;
	private int iScoreP3 = -1;
	private int iEnergyP3 = -1;
	private int iLivesP3= -1;
	private int iMutantPowerP3 = -1;
	
	/**
	 * Same cache for player 4, used by updateHudP4.
	 */
	private int iCharacterP4 = -1;
	private int iScoreP4 = -1;
	private int iEnergyP4 = -1;
	private int iLivesP4= -1;
	private int iMutantPowerP4 = -1;
	
	/**
	 * Set once the game-over screen has been opened; from then on onEmuUpdate only hides the
	 * controls.
	 */
	private boolean bGameOver = false;
	/**
	 * Keeps the disconnect teardown in onEmuUpdate from running more than once per instance.
	 */
	private boolean bGGPODis = false;
		
	// Bitmaps (cache)
	private Bitmap[][] bmp_portrait_character; 
	/**
	 * Health meter images indexed [character 0..5][energy 0..10], with column 0 the empty meter
	 * for every character. Filled by loadHud before any HUD update reads it.
	 */
	private Bitmap[][] bmp_health_meter;
	
	/**
	 * Set to null after disconnect; netPlayHandler ignores messages while it is null.
	 */
	private NetPlayManager npManager;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		// requestWindowFeature has to be called before content is added, so the title is removed
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.emuview);
		
		// The emulator is a shared instance that is initialized again on each create. This
		// activity becomes its context and listener, so onEmuUpdate callbacks go to the newest
		// instance.
		emulator = Emulator.getInstance(this);
		emulator.initialize();
		emulator.setContext(this);
		emulator.setEmuListener(this);
		
		// The sound manager is stored in a static Emulator field, and the social manager is given
		// the emulator reference.
		Emulator.soundManager = SoundManager.getInstance(this);
		socialManager = SocialManager.getInstance(this);
		socialManager.setEmulator(emulator);

		// Only viewBg gets a touch listener; onTouch finds the pad and buttons by hit-testing
		// their rectangles, not through listeners of their own.
		emulatorView = (EmulatorView) findViewById(R.id.emulator);
		viewBg = findViewById(R.id.game);
		emulatorView.setEmulator(emulator);
		viewBg.setOnTouchListener(this);

		txtPausedView = (TextView) findViewById(R.id.txt_paused);
		txtPausedView.setVisibility(View.GONE);
		
		tvContinue = (TextView) findViewById(R.id.txt_continue);
		tvContinue.setVisibility(View.GONE);
		
		viewPad = (ImageView) findViewById(R.id.game_dpad);
		viewButtonPunch = findViewById(R.id.game_button_punch);
		viewButtonJump = findViewById(R.id.game_button_jump);
		viewButtonSpecial = findViewById(R.id.game_button_special);
		
		// Controls start hidden and stay hidden until onEmuUpdate finds the HUD displayed.
		viewPad.setVisibility(View.INVISIBLE);
		viewButtonPunch.setVisibility(View.INVISIBLE);
		viewButtonJump.setVisibility(View.INVISIBLE);
		viewButtonSpecial.setVisibility(View.INVISIBLE);
		
		application = (XMenApplication) getApplication();
		
		// Must come before any onEmuUpdate, because the HUD updates index bmp_health_meter.
		loadHud();
		
		// Setup Emulator View
		pauseEmulator();
		// The scaling mode is changed between a pause and a resume of the counter; see
		// resumeRequested for how this pair nets out when the count starts at 0.
		emulatorView.setScalingMode(application.getAspectRatio());
		resumeEmulator();
		
		// run() is the last call and is what onDestroy's join waits on. The save state is loaded
		// after reset and mode selection and before boot. A thread still running from an instance
		// destroyed without finishing is kept, so only one loop runs.
		if (emuThread == null || !emuThread.isAlive()) {
			emuThread = new Thread() {
				@Override
				public void run() {
					emulator.reset();
					emulator.setMode(2);
					// The thread reads the activity's context field, so it keeps a reference to
					// the instance that created it for as long as it runs.
					Emulator.loadSaveState(context);
					emulator.bootCustom();
					emulator.run();
				}
			};
		}

		bGGPODis = false;
		bIsPaused = false;
		bIsHoldingBeforeContinue = false;
		bGameOver = false;
		// A thread kept from an earlier instance is already alive and is not started again;
		// calling start twice on one Thread would throw IllegalThreadStateException.
		if (!emuThread.isAlive())
			emuThread.start();
		// This resume goes to the emulator directly and does not touch the resumeRequested
		// counter.
		emulator.resume();
		// The handler was created on the main thread as a field initializer, so NetPlay messages
		// are handled there; see netPlayHandler.
		npManager = NetPlayManager.getInstance(this, netPlayHandler);
        
		// switchToView's list holds only R.id.game, so this makes the game view visible.
		switchToView(R.id.game);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cleanup runs only when the activity is really finishing, not when it is recreated for a
		// configuration change, so a new instance keeps using the running emulator and thread.
		if (isFinishing()) {
			resumeRequested = 0;
			// cleanUp comes before join, and join blocks until the emulator thread's run method
			// returns. An interrupt ends the wait early, and the reference is dropped either way.
			emulator.cleanUp();
			// With the static field null, onTouch and onEmuUpdate ignore any later events.
			emulator = null;
			try {
				emuThread.join();
			} catch (InterruptedException e) {
			}
			emuThread = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Skipped when already paused or when finishing, so leaving through backToMainMenu does
		// not pause again. With fewer than two connected players the game is paused and the label
		// shown; bIsPaused stays set, so onResume leaves the game paused until the menu key is
		// pressed.
		if (!bIsPaused && !isFinishing()) {
			NetGameSession ngSession = NetGameSession.getInstance();
			if (ngSession.getConnectedPlayers() < 2) {	
				bIsPaused = true;
				pauseEmulator();
				txtPausedView.setVisibility(View.VISIBLE);
				tvContinue.setVisibility(View.GONE);
			}
			else {
        		// With two or more players the game is not paused. Instead the session is cleared
        		// and destroyed, the manager disconnected, KillGGPO called, the counter lowered,
        		// and the main menu opened.
        		ngSession = NetGameSession.getInstance();
        		if(ngSession != null){
        			ngSession.clear();
        			ngSession.destroy();
        		}
        		if( npManager != null ){
        			npManager.disconnect();
        			npManager = null;
        		}
        		emulator.KillGGPO();
				pauseEmulator();
				backToMainMenu();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Controls are hidden on every resume and reappear at the next onEmuUpdate that finds the
		// HUD displayed.
		viewPad.setVisibility(View.INVISIBLE);
		viewButtonPunch.setVisibility(View.INVISIBLE);
		viewButtonJump.setVisibility(View.INVISIBLE);
		viewButtonSpecial.setVisibility(View.INVISIBLE);
		
		// Refreshes the special button image for the current character before play restarts.
		setupSpecialButton();
		
		// A pause chosen by the user survives a trip to the background; only an unpaused game is
		// resumed and redrawn.
		if (!bIsPaused) {
			txtPausedView.setVisibility(View.GONE);
			resumeEmulator();
			if (emulatorView != null)
				emulatorView.forceRedraw();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false lets the system change the volume; every other key is consumed by
		// returning true.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return false;
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// With fewer than two connected players, the menu key toggles pause and keeps
			// bIsPaused, the counter and the paused label in step.
			NetGameSession ngSession = NetGameSession.getInstance();
			if (ngSession.getConnectedPlayers() < 2) {	
				if (bIsPaused) {
					resumeEmulator();
					bIsPaused = false;
					txtPausedView.setVisibility(View.GONE);
				} else {
					pauseEmulator();
					bIsPaused = true;
					txtPausedView.setVisibility(View.VISIBLE);
					tvContinue.setVisibility(View.GONE);
				}
			}
			else {
        		// With two or more players, the menu key ends the session the same way onPause
        		// does.
        		ngSession = NetGameSession.getInstance();
        		if(ngSession != null){
        			ngSession.clear();
        			ngSession.destroy();
        		}
        		if( npManager != null ){
        			npManager.disconnect();
        			npManager = null;
        		}
        		emulator.KillGGPO();
				pauseEmulator();
				backToMainMenu();
			}
			
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back while running pauses the game and asks whether to leave; back while already
			// paused does nothing. The dialog's No button resumes, balancing this pause in
			// resumeRequested.
			NetGameSession ngSession = NetGameSession.getInstance();
			if (ngSession.getConnectedPlayers() < 2) {	
				if (!bIsPaused) {
					pauseEmulator();
					showDialog(DIALOG_INGAME_MENU);
				}
			}
			else {
        		// Same session teardown as the menu key for a networked game.
        		ngSession = NetGameSession.getInstance();
        		if(ngSession != null){
        			ngSession.clear();
        			ngSession.destroy();
        		}
        		if( npManager != null ){
        			npManager.disconnect();
        			npManager = null;
        		}
        		emulator.KillGGPO();
				pauseEmulator();
				backToMainMenu();
			}
			return true;
		}
		
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only volume keys pass through; all other key releases are consumed.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return false;

		return true;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {

		// Trackball input is consumed and ignored.
		return true;
	}

	/**
	 * Starts the main menu and finishes this activity, so onDestroy later sees isFinishing, cleans
	 * up the emulator and joins its thread.
	 */
	private final void backToMainMenu() {
		final Intent i = new Intent(this, MainMenuActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Same pattern for the game-over screen; onEmuUpdate sets bGameOver right after this call.
	 */
	private final void displayGameOver() {
		final Intent i = new Intent(this, GameOverActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Swallows the search key while the dialog is shown; returning false for every other key
	 * leaves it to the dialog's default handling.
	 */
	private DialogInterface.OnKeyListener dlgOnKeyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {  
			if( event.getKeyCode() == KeyEvent.KEYCODE_SEARCH )
				return true;
			return false;
		}
    };
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final AlertDialog.Builder builder;
		// Only DIALOG_INGAME_MENU builds a dialog; any other id returns null.
		switch (id) {

		case DIALOG_INGAME_MENU:
			builder = new AlertDialog.Builder(this);
			builder.setOnKeyListener(dlgOnKeyListener);
			// Not cancelable, so the back key cannot dismiss the dialog without a resume; the user
			// must choose Yes or No.
			builder.setMessage(R.string.go_back_to_main_menu_question)
					.setCancelable(false)
					.setPositiveButton(R.string.alert_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									// Yes leaves for the main menu without resuming the emulator.
									backToMainMenu();
								}
							})
					.setNegativeButton(R.string.alert_no,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									// No closes the dialog and resumes, undoing the pause made
									// when back was pressed.
									dialog.cancel();
									resumeEmulator();
								}
							});
			dialog = builder.create();
			break;

		default:
			break;
		}

		return dialog;
	}
	
	/**
	 * Both tests compare nonzero constants with zero and are false, so states stays 0 and every
	 * key is sent as released. resumeEmulator calls this before emulator.resume, so the emulator
	 * restarts with no key held.
	 */
	public void onGameKeyChanged() {
		int states = 0;
		if (GAMEPAD_LEFT_RIGHT == 0)
			states &= ~GAMEPAD_LEFT_RIGHT;

		if (GAMEPAD_UP_DOWN == 0)
			states &= ~GAMEPAD_UP_DOWN;
		
		emulator.setKeyStates(states);
	}
	
	/**
	 * Resumes through the counter, the same way the dialog's No button does.
	 */
	public void onCancel(DialogInterface dialog) {
		resumeEmulator();
	}
	
    /**
     * Only the call that raises resumeRequested from 0 to 1 acts: it releases all keys, then
     * resumes the emulator and the music. Later calls only raise the count.
     */
    private void resumeEmulator() {
    	if (resumeRequested++ == 0) {
	        onGameKeyChanged();
	        emulator.resume();
	        SoundManager.getInstance(this).ResumeMusic();
    	}
    }

    /**
     * Only the call that brings resumeRequested down to 0 pauses the emulator and the music and
     * stops all sound effects. From 0 a call goes to -1 and does nothing, so a later resume only
     * brings it back to 0.
     */
    private void pauseEmulator() {
    	if (--resumeRequested == 0) {
	        emulator.pause();
	        SoundManager.getInstance(this).PauseMusic();
	        SoundManager.getInstance(this).StopAllSFX();
    	}
    }
	
    /**
     * Maps "original" to 0, "proportional" to 1 and any other string to 2; mode must not be null
     * because equals is called on it.
     */
    private final static int getScalingMode(String mode) {
    	return mode.equals("original") ? 0 : mode.equals("proportional") ? 1 : 2; 
    }
    
	/**
	 * Shows the view whose id matches and hides every other id in the list.
	 */
	private void switchToView(final int id) {
		final int[] ids = new int[] { R.id.game };
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setVisibility(ids[i] == id ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * Picks the special-button image for the local player's character. In single play the code
	 * comes from Emulator.getCharacter. In a session of two or more it comes from game value 1 for
	 * the local player number, the same key the HUD reads as character. Codes 0 to 5 choose an
	 * image; any other value keeps the current one.
	 */
	private final void setupSpecialButton() {
		ImageView ivSpecial = (ImageView) viewButtonSpecial;		
		if (ivSpecial != null) {
			NetGameSession ngSession = NetGameSession.getInstance();
			if (ngSession == null || ngSession.getConnectedPlayers() < 2) {	
				int iCharacter = Emulator.getCharacter();
				switch (iCharacter) {
					case 0:
						ivSpecial.setImageResource(R.drawable.cyclops_special_button);
						break;
					
					case 1:
						ivSpecial.setImageResource(R.drawable.colossus_special_button);
						break;
						
					case 2:
						ivSpecial.setImageResource(R.drawable.wolverine_special_button);
						break;
						
					case 3:
						ivSpecial.setImageResource(R.drawable.storm_special_button);
						break;
						
					case 4:
						ivSpecial.setImageResource(R.drawable.nightcrawler_special_button);
						break;
						
					case 5:
						ivSpecial.setImageResource(R.drawable.dazzler_special_button);
						break;
				}
			}
			else {
				Emulator emu = Emulator.getInstance(this);
				int iCharacter = emu.getGameValue(1, ngSession.getLocalPlayerNum());
				switch (iCharacter) {
					case 0:
						ivSpecial.setImageResource(R.drawable.cyclops_special_button);
						break;
					
					case 1:
						ivSpecial.setImageResource(R.drawable.colossus_special_button);
						break;
						
					case 2:
						ivSpecial.setImageResource(R.drawable.wolverine_special_button);
						break;
						
					case 3:
						ivSpecial.setImageResource(R.drawable.storm_special_button);
						break;
						
					case 4:
						ivSpecial.setImageResource(R.drawable.nightcrawler_special_button);
						break;
						
					case 5:
						ivSpecial.setImageResource(R.drawable.dazzler_special_button);
						break;
				}
			}
		}
	}
	
	/**
	 * Bitmask of every button and direction held by touch. showButtonPressed, showButtonReleased
	 * and the pad code all change this one field and send the whole mask, so one control's change
	 * never drops another's bits.
	 */
	private int keyState = 0;
	/**
	 * Sets the bit and marks the view pressed; button may be null, as for the whole-screen touch
	 * when the HUD is hidden. Example: with jump 0x80 held, pressing punch sends 0x80 | 0x40 =
	 * 0xC0.
	 */
	public void showButtonPressed(View button, int keyId) {
		if (button != null)
			button.setPressed(true);
		keyState |= keyId;
		emulator.setKeyStates(keyState);
	}
	
	/**
	 * Clears only this bit and sends the rest, so releasing punch from 0xC0 sends 0x80.
	 */
	public void showButtonReleased(View button, int keyId) {
		if (button != null)
			button.setPressed(false);
		keyState &= ~keyId;
		emulator.setKeyStates(keyState);
	}
	
	/**
	 * Always returns true, consuming every touch on viewBg. Nothing is done while paused or once
	 * the emulator reference has been cleared.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		if (!bIsPaused && emulator != null) {
			
			/* If HUD is not displayed, a touch anywhere presses key 0x40 */
			if (!emulator.isHudDisplayed()) {
				
				// Down and up events are handled here and return; other actions, such as moves,
				// fall through to the code below.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						showButtonPressed(null, 0x40);
						return true;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_OUTSIDE:
						showButtonReleased(null, 0x40);
						return true;
				}
					
			}
				
			/* If game is in continue state */
			if (emulator.IsGameInContinueState()) {		
				
				/* 1st touch, the motion event become ACTION_CANCEL */
				/* This force continue only if the touch screen is touched twice */
				if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
					// Only a finger going down counts as a touch.
				}
				else if (!bIsHoldingBeforeContinue) {
					// The flag flips on each finger down reaching this branch.
					bIsHoldingBeforeContinue = true;
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
				else {
					// The second finger down requests a continue. In a session of two or more
					// players, local player numbers 1 to 4 get setContinue with the current
					// difficulty, and any other number is ignored. Otherwise player 1 asks to
					// continue.
					bIsHoldingBeforeContinue = false;
					NetGameSession ngSession = NetGameSession.getInstance();
					if (ngSession.getConnectedPlayers() >= 2) {
						int playerNum = NetGameSession.getInstance().getLocalPlayerNum();
						int diff = Emulator.getDifficulty();
						switch (playerNum) {
							case 1:
			                	emulator.setContinue(1, true, diff);
								break;
							case 2:
			                	emulator.setContinue(2, true, diff);
								break;
							case 3:
			                	emulator.setContinue(3, true, diff);
								break;
							case 4:
			                	emulator.setContinue(4, true, diff);
								break;
						}
					}
					else {
						int playerNum = 1;	
						int diff = Emulator.getDifficulty();
						emulator.PlayerAskedToContinue(playerNum, diff);
					}
				}
					
			} else {
	
				// Control rectangles are read again on every event, so positions from any new
				// layout are used.
				viewPad.getGlobalVisibleRect(rectPad);
				viewButtonPunch.getGlobalVisibleRect(rectButtonPunch);
				viewButtonJump.getGlobalVisibleRect(rectButtonJump);
				viewButtonSpecial.getGlobalVisibleRect(rectButtonSpecial);
				// The pad image is reset to idle first and set again below only while a pointer
				// still holds the pad.
				viewPad.setImageResource(R.drawable.pad_idle);
				
				final int action = event.getAction() & MotionEvent.ACTION_MASK;				
				// Index of the pointer this event is about. For ACTION_MOVE these bits are zero,
				// so a move is judged by the first pointer's position only.
				final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				// A finger keeps the same pointer id while it is down, while its index can change,
				// so ownership in the PID fields is tracked by id.
				final int pid = event.getPointerId(pointerIndex);
				int x = (int) event.getX(pointerIndex);
				int y = (int) event.getY(pointerIndex);
				rectTouch.left = x; rectTouch.top = y; rectTouch.right = x+1; rectTouch.bottom = y+1;
				
				// Clear the direction bits (left 0x200, right 0x100, up 0x800, down 0x400) for the
				// pad's own pointer, or when every finger is up; another finger keeps them held.
				if (PID_PAD == pid || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					keyState &= ~0x200;
					keyState &= ~0x100;
					keyState &= ~0x800;
					keyState &= ~0x400;
				}
				// Handled only if the pad is free and touched, or if this pointer already owns it.
				// Any other event reaches setKeyStates below with the directions as they were.
				if ( ((Rect.intersects(rectTouch, rectPad)) && PID_PAD == -1) || (PID_PAD == pid)) {
					
					// Moves the point into pad coordinates. Example: a pad at left 40, top 300,
					// sized 200 by 200, touched at (70, 420), gives local (30, 120) against centre
					// (100, 100). That is left (30 < 85) and down (120 > 115), so bits 0x200 |
					// 0x400 and image pad_down_left.
					rectTemp.set(rectTouch);
					rectTemp.left -= rectPad.left;
					rectTemp.right -= rectPad.left;
					rectTemp.bottom -= rectPad.top;
					rectTemp.top -= rectPad.top;
					x = rectTemp.left;
					y = rectTemp.top;
					int w = viewPad.getWidth();
					int h = viewPad.getHeight();
					boolean bLeft = 	x < w/2 - DEAD_ZONE_X ? true : false;
					boolean bRight = 	x > w/2 + DEAD_ZONE_X ? true : false;
					boolean bUp = 		y < h/2 - DEAD_ZONE_Y ? true : false;
					boolean bDown = 	y > h/2 + DEAD_ZONE_Y ? true : false;
					
					switch (action) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
						case MotionEvent.ACTION_MOVE:
							// Cleared again because a pointer newly taking the pad skipped the
							// clearing above.
							keyState &= ~0x200;
							keyState &= ~0x100;
							keyState &= ~0x800;
							keyState &= ~0x400;
							// A pointer that slides off the pad gives it up, leaving the
							// directions cleared.
							if (Rect.intersects(rectTouch, rectPad)) {
								PID_PAD = pid;
								// Horizontal and vertical bits are chosen independently, so a
								// diagonal sets one of each.
								if (bLeft) 			keyState |= 0x200;
								else if (bRight) 	keyState |= 0x100;
								if (bUp) 			keyState |= 0x800;
								else if (bDown) 	keyState |= 0x400;
								
								if (bUp) {
									if (bLeft) 			viewPad.setImageResource(R.drawable.pad_up_left);
									else if (bRight) 	viewPad.setImageResource(R.drawable.pad_up_right);
									else 				viewPad.setImageResource(R.drawable.pad_up);
								}
								else if (bDown) {
									if (bLeft) 			viewPad.setImageResource(R.drawable.pad_down_left);
									else if (bRight) 	viewPad.setImageResource(R.drawable.pad_down_right);
									else 				viewPad.setImageResource(R.drawable.pad_down);
								}
								else {
									if (bLeft) 			viewPad.setImageResource(R.drawable.pad_left);
									else if (bRight) 	viewPad.setImageResource(R.drawable.pad_right);
									else 				viewPad.setImageResource(R.drawable.pad_idle);
								}
							}
							else {
								PID_PAD = -1;
								viewPad.setImageResource(R.drawable.pad_idle);
							}
							break;
			
						// Lifting the owning pointer frees the pad; its direction bits were
						// already cleared above because PID_PAD matched.
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_POINTER_UP:
						case MotionEvent.ACTION_OUTSIDE:
							PID_PAD = -1;
							viewPad.setImageResource(R.drawable.pad_idle);
							break;
					}
				}
				// Sent for every event, including those that did not touch the pad.
				emulator.setKeyStates(keyState);

				// Each button follows the pad's ownership pattern: when its owner slides off, the
				// button is released, and any up event of its owner frees it. Punch uses 0x40, the
				// same bit a touch sends while the HUD is hidden.
				if ( ((Rect.intersects(rectTouch, rectButtonPunch)) && PID_PUNCH == -1) || (PID_PUNCH == pid)) {
					switch (action) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
						case MotionEvent.ACTION_MOVE:
							if (Rect.intersects(rectTouch, rectButtonPunch)) {
								PID_PUNCH = pid;
								showButtonPressed(viewButtonPunch, 0x40);
							}
							else {
								PID_PUNCH = -1;
								showButtonReleased(viewButtonPunch, 0x40);
							}
							break;
			
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_POINTER_UP:
						case MotionEvent.ACTION_OUTSIDE:
							PID_PUNCH = -1;
							showButtonReleased(viewButtonPunch, 0x40);
							break;
					}
				}
				
				// Jump follows the same pattern with bit 0x80.
				if ( ((Rect.intersects(rectTouch, rectButtonJump)) && PID_JUMP == -1) || (PID_JUMP == pid)) {
					switch (action) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
						case MotionEvent.ACTION_MOVE:
							if (Rect.intersects(rectTouch, rectButtonJump)) {
								PID_JUMP = pid;
								showButtonPressed(viewButtonJump, 0x80);
							}
							else {
								PID_JUMP = -1;
								showButtonReleased(viewButtonJump, 0x80);
							}
							break;
			
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_POINTER_UP:
						case MotionEvent.ACTION_OUTSIDE:
							PID_JUMP = -1;
							showButtonReleased(viewButtonJump, 0x80);
							break;
					}
				}
				
				// Special follows the same pattern with bit 0x4000.
				if ( ((Rect.intersects(rectTouch, rectButtonSpecial)) && PID_SPECIAL == -1) || (PID_SPECIAL == pid)) {		
					switch (action) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
						case MotionEvent.ACTION_MOVE:
							if (Rect.intersects(rectTouch, rectButtonSpecial)) {
								PID_SPECIAL = pid;
								showButtonPressed(viewButtonSpecial, 0x4000);
							}
							else {
								PID_SPECIAL = -1;
								showButtonReleased(viewButtonSpecial, 0x4000);
							}
							break;
			
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_POINTER_UP:
						case MotionEvent.ACTION_OUTSIDE:
							PID_SPECIAL = -1;
							showButtonReleased(viewButtonSpecial, 0x4000);
							break;
					}		
				}
			
			}
				
		}
		
		return true;
	}
	
	/*
	 * EmuListener
	 */

	@Override
	public final void onEmuUpdate() {
		// The checks run in order and the first match wins: game over already shown, HUD not
		// displayed, game value 11 equal to 1, an unhandled GGPODisconnected, and otherwise the
		// normal HUD refresh.
		if (emulator != null) {

			// After the game-over screen is opened only the controls are hidden, so
			// displayGameOver is not started again.
			if (bGameOver) {
				viewPad.setVisibility(View.INVISIBLE);
				viewButtonPunch.setVisibility(View.INVISIBLE);
				viewButtonJump.setVisibility(View.INVISIBLE);
				viewButtonSpecial.setVisibility(View.INVISIBLE);
			}
			else if (!emulator.isHudDisplayed()) {
				viewPad.setVisibility(View.INVISIBLE);
				viewButtonPunch.setVisibility(View.INVISIBLE);
				viewButtonJump.setVisibility(View.INVISIBLE);
				viewButtonSpecial.setVisibility(View.INVISIBLE);	
			}
			else if (emulator.getGameValue(11, 0) == 1) {
				displayGameOver();
				// Set after the screen is started, so the next update takes the first branch.
				bGameOver = true;
			}
			else if( emulator.GGPODisconnected() && !bGGPODis ) {
				// The flag is set before the teardown so later updates skip this branch; the steps
				// match the networked case of onPause.
				bGGPODis = true;
        		NetGameSession ngSession = NetGameSession.getInstance();
        		if(ngSession != null){
        			ngSession.clear();
        			ngSession.destroy();
        		}
        		if( npManager != null ) {
        			npManager.disconnect();
        			npManager = null;
        		}
        		emulator.KillGGPO();
				pauseEmulator();
				backToMainMenu();
            }
			else {
				
				// While game value 12 reads 1, the continue label is shown. Any " : n" suffix from
				// the last update is cut before a new one is added. Only games of two or more
				// players get the timer from game value 14, so "text : 7" becomes "text" and then
				// "text : 6".
				if (emulator.getGameValue(12, 0) == 1) {
					if (tvContinue != null) {
						int nbSecondsTimerContinue = emulator.getGameValue(14, 0);
						int idx;
						String s = tvContinue.getText().toString();
						if ((idx = s.indexOf(" : ")) >= 0) {
							s = s.substring(0, idx);
						}
						NetGameSession ngSession = NetGameSession.getInstance();
						if (ngSession.getConnectedPlayers() >= 2)  
							s += " : " + nbSecondsTimerContinue;
						tvContinue.setText(s);
						tvContinue.setVisibility(View.VISIBLE);
					}
				}
				else if (tvContinue != null)
					tvContinue.setVisibility(View.GONE);
		
				// Controls are shown on each normal update and the special image is refreshed,
				// which restores them after onResume hid them.
				viewPad.setVisibility(View.VISIBLE);
				viewButtonPunch.setVisibility(View.VISIBLE);
				viewButtonJump.setVisibility(View.VISIBLE);
				viewButtonSpecial.setVisibility(View.VISIBLE);
				
				setupSpecialButton();
				
				/* Update HUD */
				updateHudP1();
				
				// Player 1's HUD is always refreshed; players 2, 3 and 4 only when the session has
				// at least that many connected players.
				NetGameSession ngSession = NetGameSession.getInstance();
				if (ngSession != null) {
					if( ngSession.getConnectedPlayers() >= 2 )
						updateHudP2();
					
					if( ngSession.getConnectedPlayers() >= 3 )
						updateHudP3();
					
					if( ngSession.getConnectedPlayers() == 4 )
						updateHudP4();
				}
			}
		}
	}
	
	/*
	 * HUD
	 */
	private int GetResourceFromCharacterNum(int characterNum) {
		
		// Maps character codes 0 to 5 to the lit portrait drawables in the same order as loadHud's
		// rows; any other code returns 0. The HUD callers pass only values already checked to lie
		// in 0..5.
		int ret = 0;
		switch (characterNum) {
		
			case 0 :
				ret = R.drawable.hud_portrait_cyclops_on;
				break;

			case 1 :
				ret = R.drawable.hud_portrait_colossus_on;
				break;
				
			case 2 :
				ret = R.drawable.hud_portrait_wolverine_on;
				break;
				
			case 3 :
				ret = R.drawable.hud_portrait_storm_on;
				break;
				
			case 4 :
				ret = R.drawable.hud_portrait_nightcrawler_on;
				break;
				
			case 5 :
				ret = R.drawable.hud_portrait_dazzler_on;
				break;
		}
		
		return ret;
	}
	
	/**
	 * Reads five values for player 1 and applies each one only when it changed and lies in its
	 * range. An out-of-range read is ignored and the widget keeps its last value. Widgets are
	 * looked up by id on each change, and a missing view is skipped.
	 */
	private final void updateHudP1() {
		int iVal;
		String s;

		// A character code from 0 to 5 sets the portrait as the view background.
		if ((iVal = emulator.getGameValue(1, 1)) != iCharacterP1 && (iVal >= 0) && iVal <= 5) {
			iCharacterP1 = iVal;
			ImageView iv = (ImageView) findViewById(R.id.game_hud_p1_character);
			if (iv != null) {
				iv.setBackgroundResource(GetResourceFromCharacterNum(iCharacterP1));
				if (iv.getVisibility() != View.VISIBLE)
					iv.setVisibility(View.VISIBLE);
			}
		}

		// A score from 0 to 9999 is zero-padded to four digits, so 42 is shown as 0042.
		if ((iVal = emulator.getGameValue(3, 1)) != iScoreP1 && (iVal >= 0) && iVal <= 9999) {
			iScoreP1 = iVal;
			TextView tv = (TextView) findViewById(R.id.game_hud_p1_score);
			if (tv != null) {
				s = Integer.toString(iScoreP1);
				while (s.length() < 4)
					s = "0" + s;
				tv.setText(s);
				if (tv.getVisibility() != View.VISIBLE)
					tv.setVisibility(View.VISIBLE);
			}
		}

		// Energy from 0 to 10 selects the column of bmp_health_meter and the cached character
		// selects the row, so a character must already have been read in range. Energy 0 shows the
		// empty meter.
		if ((iVal = emulator.getGameValue(4, 1)) != iEnergyP1 && (iVal >= 0) && iVal <= 10) {
			iEnergyP1 = iVal;
			ImageView iv = (ImageView) findViewById(R.id.game_hud_p1_energy);
			if (iv != null) {
				iv.setImageBitmap(bmp_health_meter[iCharacterP1][iEnergyP1]);
				if (iv.getVisibility() != View.VISIBLE)
					iv.setVisibility(View.VISIBLE);
			}
		}
		
		// Lives are padded to two digits and shown after the label from resources: 3 shows as 03,
		// while 120 stays 120.
		if ((iVal = emulator.getGameValue(2, 1)) != iLivesP1 && (iVal >= 0) && iVal <= 9999) {
			iLivesP1 = iVal;
			TextView tv = (TextView) findViewById(R.id.game_hud_p1_lives);
			if (tv != null) {
				s = Integer.toString(iLivesP1);
				while (s.length() < 2)
					s = "0" + s;
				tv.setText(getString(R.string.ingame_lives) + " " + s);
				if (tv.getVisibility() != View.VISIBLE)
					tv.setVisibility(View.VISIBLE);
			}
		}
		
		// Mutant power from 0 to 9 lights pip k when the value is at least k, across six pips. A
		// value of 3 lights pips 1 to 3 and hides 4 to 6, and any value from 6 to 9 lights all
		// six.
		if ((iVal = emulator.getGameValue(5, 1)) != iMutantPowerP1 && (iVal >= 0) && iVal <= 9) {
			iMutantPowerP1 = iVal;

			View vTmp;
			vTmp = findViewById(R.id.game_hud_p1_mutant_power_1);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP1 >= 1 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p1_mutant_power_2);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP1 >= 2 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p1_mutant_power_3);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP1 >= 3 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p1_mutant_power_4);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP1 >= 4 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p1_mutant_power_5);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP1 >= 5 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p1_mutant_power_6);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP1 >= 6 ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * Same logic as updateHudP1, reading player 2's values (second argument 2) into the P2 cache
	 * and widgets.
	 */
	private final void updateHudP2() {
		int iVal;
		String s;

		if ((iVal = emulator.getGameValue(1, 2)) != iCharacterP2 && (iVal >= 0) && iVal <= 5) {
			iCharacterP2 = iVal;
			ImageView iv = (ImageView) findViewById(R.id.game_hud_p2_character);
			if (iv != null) {
				iv.setBackgroundResource(GetResourceFromCharacterNum(iCharacterP2));
				if (iv.getVisibility() != View.VISIBLE)
					iv.setVisibility(View.VISIBLE);
			}
		}

		if ((iVal = emulator.getGameValue(3, 2)) != iScoreP2 && (iVal >= 0) && iVal <= 9999) {
			iScoreP2 = iVal;
			TextView tv = (TextView) findViewById(R.id.game_hud_p2_score);
			if (tv != null) {
				s = Integer.toString(iScoreP2);
				while (s.length() < 4)
					s = "0" + s;
				tv.setText(s);
				if (tv.getVisibility() != View.VISIBLE)
					tv.setVisibility(View.VISIBLE);
			}
		}

		// As for player 1, the row comes from iCharacterP2, so player 2's character must have been
		// read first.
		if ((iVal = emulator.getGameValue(4, 2)) != iEnergyP2 && (iVal >= 0) && iVal <= 10) {
			iEnergyP2 = iVal;
			ImageView iv = (ImageView) findViewById(R.id.game_hud_p2_energy);
			if (iv != null) {
				iv.setImageBitmap(bmp_health_meter[iCharacterP2][iEnergyP2]);
				if (iv.getVisibility() != View.VISIBLE)
					iv.setVisibility(View.VISIBLE);
			}
		}
		
		if ((iVal = emulator.getGameValue(2, 2)) != iLivesP2 && (iVal >= 0) && iVal <= 9999) {
			iLivesP2 = iVal;
			TextView tv = (TextView) findViewById(R.id.game_hud_p2_lives);
			if (tv != null) {
				s = Integer.toString(iLivesP2);
				while (s.length() < 2)
					s = "0" + s;
				tv.setText(getString(R.string.ingame_lives) + " " + s);
				if (tv.getVisibility() != View.VISIBLE)
					tv.setVisibility(View.VISIBLE);
			}
		}
		
		if ((iVal = emulator.getGameValue(5, 2)) != iMutantPowerP2 && (iVal >= 0) && iVal <= 9) {
			iMutantPowerP2 = iVal;

			View vTmp;
			vTmp = findViewById(R.id.game_hud_p2_mutant_power_1);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP2 >= 1 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p2_mutant_power_2);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP2 >= 2 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p2_mutant_power_3);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP2 >= 3 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p2_mutant_power_4);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP2 >= 4 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p2_mutant_power_5);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP2 >= 5 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p2_mutant_power_6);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP2 >= 6 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Same logic for player 3, with second argument 3 and the P3 cache and widgets.
	 */
	private final void updateHudP3() {		
		int iVal;
		String s;

		if ((iVal = emulator.getGameValue(1, 3)) != iCharacterP3 && (iVal >= 0) && iVal <= 5) {
			iCharacterP3 = iVal;
			ImageView iv = (ImageView) findViewById(R.id.game_hud_p3_character);
			if (iv != null) {
				iv.setBackgroundResource(GetResourceFromCharacterNum(iCharacterP3));
				if (iv.getVisibility() != View.VISIBLE)
					iv.setVisibility(View.VISIBLE);
			}
		}

		if ((iVal = emulator.getGameValue(3, 3)) != iScoreP3 && (iVal >= 0) && iVal <= 9999) {
			iScoreP3 = iVal;
			TextView tv = (TextView) findViewById(R.id.game_hud_p3_score);
			if (tv != null) {
				s = Integer.toString(iScoreP3);
				while (s.length() < 4)
					s = "0" + s;
				tv.setText(s);
				if (tv.getVisibility() != View.VISIBLE)
					tv.setVisibility(View.VISIBLE);
			}
		}

		if ((iVal = emulator.getGameValue(4, 3)) != iEnergyP3 && (iVal >= 0) && iVal <= 10) {
			iEnergyP3 = iVal;
			ImageView iv = (ImageView) findViewById(R.id.game_hud_p3_energy);
			if (iv != null) {
				iv.setImageBitmap(bmp_health_meter[iCharacterP3][iEnergyP3]);
				if (iv.getVisibility() != View.VISIBLE)
					iv.setVisibility(View.VISIBLE);
			}
		}
		
		if ((iVal = emulator.getGameValue(2, 3)) != iLivesP3 && (iVal >= 0) && iVal <= 9999) {
			iLivesP3 = iVal;
			TextView tv = (TextView) findViewById(R.id.game_hud_p3_lives);
			if (tv != null) {
				s = Integer.toString(iLivesP3);
				while (s.length() < 2)
					s = "0" + s;
				tv.setText(getString(R.string.ingame_lives) + " " + s);
				if (tv.getVisibility() != View.VISIBLE)
					tv.setVisibility(View.VISIBLE);
			}
		}
		
		if ((iVal = emulator.getGameValue(5, 3)) != iMutantPowerP3 && (iVal >= 0) && iVal <= 9) {
			iMutantPowerP3 = iVal;

			View vTmp;
			vTmp = findViewById(R.id.game_hud_p3_mutant_power_1);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP3 >= 1 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p3_mutant_power_2);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP3 >= 2 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p3_mutant_power_3);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP3 >= 3 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p3_mutant_power_4);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP3 >= 4 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p3_mutant_power_5);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP3 >= 5 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p3_mutant_power_6);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP3 >= 6 ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * Same logic for player 4, with second argument 4 and the P4 cache and widgets.
	 */
	private final void updateHudP4() {

		int iVal;
		String s;

		if ((iVal = emulator.getGameValue(1, 4)) != iCharacterP4 && (iVal >= 0) && iVal <= 5) {
			iCharacterP4 = iVal;
			ImageView iv = (ImageView) findViewById(R.id.game_hud_p4_character);
			if (iv != null) {
				iv.setBackgroundResource(GetResourceFromCharacterNum(iCharacterP4));
				if (iv.getVisibility() != View.VISIBLE)
					iv.setVisibility(View.VISIBLE);
			}
		}

		if ((iVal = emulator.getGameValue(3, 4)) != iScoreP4 && (iVal >= 0) && iVal <= 9999) {
			iScoreP4 = iVal;
			TextView tv = (TextView) findViewById(R.id.game_hud_p4_score);
			if (tv != null) {
				s = Integer.toString(iScoreP4);
				while (s.length() < 4)
					s = "0" + s;
				tv.setText(s);
				if (tv.getVisibility() != View.VISIBLE)
					tv.setVisibility(View.VISIBLE);
			}
		}

		if ((iVal = emulator.getGameValue(4, 4)) != iEnergyP4 && (iVal >= 0) && iVal <= 10) {
			iEnergyP4 = iVal;
			ImageView iv = (ImageView) findViewById(R.id.game_hud_p4_energy);
			if (iv != null) {
				iv.setImageBitmap(bmp_health_meter[iCharacterP4][iEnergyP4]);
				if (iv.getVisibility() != View.VISIBLE)
					iv.setVisibility(View.VISIBLE);
			}
		}
		
		if ((iVal = emulator.getGameValue(2, 4)) != iLivesP4 && (iVal >= 0) && iVal <= 9999) {
			iLivesP4 = iVal;
			TextView tv = (TextView) findViewById(R.id.game_hud_p4_lives);
			if (tv != null) {
				s = Integer.toString(iLivesP4);
				while (s.length() < 2)
					s = "0" + s;
				tv.setText(getString(R.string.ingame_lives) + " " + s);
				if (tv.getVisibility() != View.VISIBLE)
					tv.setVisibility(View.VISIBLE);
			}
		}
		
		if ((iVal = emulator.getGameValue(5, 4)) != iMutantPowerP4 && (iVal >= 0) && iVal <= 9) {
			iMutantPowerP4 = iVal;

			View vTmp;
			vTmp = findViewById(R.id.game_hud_p4_mutant_power_1);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP4 >= 1 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p4_mutant_power_2);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP4 >= 2 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p4_mutant_power_3);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP4 >= 3 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p4_mutant_power_4);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP4 >= 4 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p4_mutant_power_5);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP4 >= 5 ? View.VISIBLE : View.INVISIBLE);
			
			vTmp = findViewById(R.id.game_hud_p4_mutant_power_6);
			if (vTmp != null)
				vTmp.setVisibility(iMutantPowerP4 >= 6 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Decodes the HUD bitmaps on each create: 12 portraits as [character][0 off, 1 on], and the 6
	 * by 11 health meters. Rows follow the same character order 0 to 5 used by
	 * GetResourceFromCharacterNum and setupSpecialButton.
	 */
	private final void loadHud() {
		Resources res = getResources();
		
		/* Portraits */
		bmp_portrait_character = new Bitmap[6][2];
		bmp_portrait_character[0][0] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_cyclops_off);
		bmp_portrait_character[0][1] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_cyclops_on);
		bmp_portrait_character[1][0] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_colossus_off);
		bmp_portrait_character[1][1] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_colossus_on);
		bmp_portrait_character[2][0] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_wolverine_off);
		bmp_portrait_character[2][1] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_wolverine_on);
		bmp_portrait_character[3][0] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_storm_off);
		bmp_portrait_character[3][1] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_storm_on);
		bmp_portrait_character[4][0] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_nightcrawler_off);
		bmp_portrait_character[4][1] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_nightcrawler_on);
		bmp_portrait_character[5][0] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_dazzler_off);
		bmp_portrait_character[5][1] = BitmapFactory.decodeResource(res, R.drawable.hud_portrait_dazzler_on);
		
		/* Energy */
		bmp_health_meter = new Bitmap[6][11];
		// Column 0 of each row gets its own decoding of the same empty meter, so every row covers
		// energies 0 to 10.
		for (int i = 0; i < 6; i++) {
			bmp_health_meter[i][0] = BitmapFactory.decodeResource(res, R.drawable.hud_health_empty);
		}
		
		// Columns 1 to 10 hold each character's meter images in ascending order, one per energy
		// value.
		bmp_health_meter[0][1] = BitmapFactory.decodeResource(res, R.drawable.hud_health_cyclops_01);
		bmp_health_meter[0][2] = BitmapFactory.decodeResource(res, R.drawable.hud_health_cyclops_02);
		bmp_health_meter[0][3] = BitmapFactory.decodeResource(res, R.drawable.hud_health_cyclops_03);
		bmp_health_meter[0][4] = BitmapFactory.decodeResource(res, R.drawable.hud_health_cyclops_04);
		bmp_health_meter[0][5] = BitmapFactory.decodeResource(res, R.drawable.hud_health_cyclops_05);
		bmp_health_meter[0][6] = BitmapFactory.decodeResource(res, R.drawable.hud_health_cyclops_06);
		bmp_health_meter[0][7] = BitmapFactory.decodeResource(res, R.drawable.hud_health_cyclops_07);
		bmp_health_meter[0][8] = BitmapFactory.decodeResource(res, R.drawable.hud_health_cyclops_08);
		bmp_health_meter[0][9] = BitmapFactory.decodeResource(res, R.drawable.hud_health_cyclops_09);
		bmp_health_meter[0][10] = BitmapFactory.decodeResource(res, R.drawable.hud_health_cyclops_10);
		
		bmp_health_meter[1][1] = BitmapFactory.decodeResource(res, R.drawable.hud_health_colossus_01);
		bmp_health_meter[1][2] = BitmapFactory.decodeResource(res, R.drawable.hud_health_colossus_02);
		bmp_health_meter[1][3] = BitmapFactory.decodeResource(res, R.drawable.hud_health_colossus_03);
		bmp_health_meter[1][4] = BitmapFactory.decodeResource(res, R.drawable.hud_health_colossus_04);
		bmp_health_meter[1][5] = BitmapFactory.decodeResource(res, R.drawable.hud_health_colossus_05);
		bmp_health_meter[1][6] = BitmapFactory.decodeResource(res, R.drawable.hud_health_colossus_06);
		bmp_health_meter[1][7] = BitmapFactory.decodeResource(res, R.drawable.hud_health_colossus_07);
		bmp_health_meter[1][8] = BitmapFactory.decodeResource(res, R.drawable.hud_health_colossus_08);
		bmp_health_meter[1][9] = BitmapFactory.decodeResource(res, R.drawable.hud_health_colossus_09);
		bmp_health_meter[1][10] = BitmapFactory.decodeResource(res, R.drawable.hud_health_colossus_10);
		
		bmp_health_meter[2][1] = BitmapFactory.decodeResource(res, R.drawable.hud_health_wolverine_01);
		bmp_health_meter[2][2] = BitmapFactory.decodeResource(res, R.drawable.hud_health_wolverine_02);
		bmp_health_meter[2][3] = BitmapFactory.decodeResource(res, R.drawable.hud_health_wolverine_03);
		bmp_health_meter[2][4] = BitmapFactory.decodeResource(res, R.drawable.hud_health_wolverine_04);
		bmp_health_meter[2][5] = BitmapFactory.decodeResource(res, R.drawable.hud_health_wolverine_05);
		bmp_health_meter[2][6] = BitmapFactory.decodeResource(res, R.drawable.hud_health_wolverine_06);
		bmp_health_meter[2][7] = BitmapFactory.decodeResource(res, R.drawable.hud_health_wolverine_07);
		bmp_health_meter[2][8] = BitmapFactory.decodeResource(res, R.drawable.hud_health_wolverine_08);
		bmp_health_meter[2][9] = BitmapFactory.decodeResource(res, R.drawable.hud_health_wolverine_09);
		bmp_health_meter[2][10] = BitmapFactory.decodeResource(res, R.drawable.hud_health_wolverine_10);
		
		bmp_health_meter[3][1] = BitmapFactory.decodeResource(res, R.drawable.hud_health_storm_01);
		bmp_health_meter[3][2] = BitmapFactory.decodeResource(res, R.drawable.hud_health_storm_02);
		bmp_health_meter[3][3] = BitmapFactory.decodeResource(res, R.drawable.hud_health_storm_03);
		bmp_health_meter[3][4] = BitmapFactory.decodeResource(res, R.drawable.hud_health_storm_04);
		bmp_health_meter[3][5] = BitmapFactory.decodeResource(res, R.drawable.hud_health_storm_05);
		bmp_health_meter[3][6] = BitmapFactory.decodeResource(res, R.drawable.hud_health_storm_06);
		bmp_health_meter[3][7] = BitmapFactory.decodeResource(res, R.drawable.hud_health_storm_07);
		bmp_health_meter[3][8] = BitmapFactory.decodeResource(res, R.drawable.hud_health_storm_08);
		bmp_health_meter[3][9] = BitmapFactory.decodeResource(res, R.drawable.hud_health_storm_09);
		bmp_health_meter[3][10] = BitmapFactory.decodeResource(res, R.drawable.hud_health_storm_10);
		
		bmp_health_meter[4][1] = BitmapFactory.decodeResource(res, R.drawable.hud_health_nightcrawler_01);
		bmp_health_meter[4][2] = BitmapFactory.decodeResource(res, R.drawable.hud_health_nightcrawler_02);
		bmp_health_meter[4][3] = BitmapFactory.decodeResource(res, R.drawable.hud_health_nightcrawler_03);
		bmp_health_meter[4][4] = BitmapFactory.decodeResource(res, R.drawable.hud_health_nightcrawler_04);
		bmp_health_meter[4][5] = BitmapFactory.decodeResource(res, R.drawable.hud_health_nightcrawler_05);
		bmp_health_meter[4][6] = BitmapFactory.decodeResource(res, R.drawable.hud_health_nightcrawler_06);
		bmp_health_meter[4][7] = BitmapFactory.decodeResource(res, R.drawable.hud_health_nightcrawler_07);
		bmp_health_meter[4][8] = BitmapFactory.decodeResource(res, R.drawable.hud_health_nightcrawler_08);
		bmp_health_meter[4][9] = BitmapFactory.decodeResource(res, R.drawable.hud_health_nightcrawler_09);
		bmp_health_meter[4][10] = BitmapFactory.decodeResource(res, R.drawable.hud_health_nightcrawler_10);
		
		bmp_health_meter[5][1] = BitmapFactory.decodeResource(res, R.drawable.hud_health_dazzler_01);
		bmp_health_meter[5][2] = BitmapFactory.decodeResource(res, R.drawable.hud_health_dazzler_02);
		bmp_health_meter[5][3] = BitmapFactory.decodeResource(res, R.drawable.hud_health_dazzler_03);
		bmp_health_meter[5][4] = BitmapFactory.decodeResource(res, R.drawable.hud_health_dazzler_04);
		bmp_health_meter[5][5] = BitmapFactory.decodeResource(res, R.drawable.hud_health_dazzler_05);
		bmp_health_meter[5][6] = BitmapFactory.decodeResource(res, R.drawable.hud_health_dazzler_06);
		bmp_health_meter[5][7] = BitmapFactory.decodeResource(res, R.drawable.hud_health_dazzler_07);
		bmp_health_meter[5][8] = BitmapFactory.decodeResource(res, R.drawable.hud_health_dazzler_08);
		bmp_health_meter[5][9] = BitmapFactory.decodeResource(res, R.drawable.hud_health_dazzler_09);
		bmp_health_meter[5][10] = BitmapFactory.decodeResource(res, R.drawable.hud_health_dazzler_10);
	}
	
	
	/*
	 * Handler passed to the NetPlay manager
	 */
	private Handler netPlayHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	// Each teardown path sets npManager to null, so messages that arrive after a
	    	// disconnect are dropped.
	    	if( npManager == null )
	    		return;
	    	
	        switch (msg.what) {
	        	// Another player's connection closed: the link is down, and onEmuUpdate leaves.
	        	case NetPlayManager.MESSAGE_DISCONNECTED:
	        		emulator.KillGGPO();
	        		break;
	        }
	    }
	};
}
