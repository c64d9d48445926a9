/*
 * End-of-game screen that shows the last score, uploads it through SocialManager and offers a
 * Facebook feed post. onStart formats the score and tries the upload, and onResume asks
 * SocialManager to send its pending data. The Facebook button builds a post from level,
 * difficulty, score and any unsent achievements, then opens the feed dialog. Only the OK button or
 * a completed post leads to the main menu. The Back key and onBackPressed only reset
 * Emulator.lastLevelEntered.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evsavex.core.Emulator;
import com.evsavex.core.SocialManager;
import com.evsavex.core.SoundManager;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONException;

public class GameOverActivity
		extends Activity
		implements View.OnClickListener {
	
	/**
	 * Static reference set just before the feed dialog opens; the listener callbacks use it to
	 * reach the activity that opened the dialog.
	 */
	private static GameOverActivity myAct;
	private Button button_ok = null;
	private Button button_fb = null;
	private TextView ScoreLabel = null;
	private XMenApplication app = null;
	private String achFBToSend = null;
	private String scoreFBToSend = null;
	private boolean bIsPosting = false;
	private Toast t = null;
	private SharedPreferences prefsSettingsDiff = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams layoutParams =
				super.getWindow().getAttributes();
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		super.getWindow().setAttributes(layoutParams);

		setContentView(R.layout.game_over);
		
		app = (XMenApplication) getApplication();
		
		button_ok = (Button) findViewById(R.id.button_ok);
		button_ok.setOnClickListener(this);
		button_ok.setFocusable(false);
		
		button_fb = (Button) findViewById(R.id.btn_facebook);
		button_fb.setOnClickListener(this);
		button_fb.setFocusable(false);
		
		// The score label also uses this activity as click listener, but onClick acts only on the
		// two buttons, so taps on it do nothing.
		ScoreLabel = (TextView) findViewById(R.id.txt_score);
		ScoreLabel.setOnClickListener(this);
		ScoreLabel.setFocusable(false);
	}
	
	public void onStart() {
		super.onStart();
		
		int score = Emulator.getInstance(this).getLastScore();
		
		// pad the score to at least 4 digits
		String result = String.valueOf(score);
	    // Zeros are prepended until the text has four characters: 42 becomes 0042, while 12345
	    // stays as it is.
	    while (result.length() < 4) {
	    	result = "0"+result;
	    }
	    
	    String sCurrentScore = this.getString(R.string.gameover_yourscore);
	    sCurrentScore += " ";
	    sCurrentScore += result;
	    
	    this.ScoreLabel.setText(sCurrentScore);
	    bIsPosting = false;
	    
	    try
	    {
	    	// The score is posted only when SocialManager reports that its score API started. JSON
	    	// and Facebook errors are printed, and the screen still shows.
	    	if (SocialManager.getInstance(this).startAPIKonami())
		    {
		    	SocialManager.getInstance(this).postScoreToKonamiAPI(score);
		    }
	    }
	    catch(JSONException e)
	    {
	    	e.printStackTrace();
	    }
	    catch(FacebookError e)
	    {
	    	e.printStackTrace();
	    }
	    
	}
	
	public void onPause() {
		super.onPause();
	}
	public void onResume() {
		super.onResume();
		// Runs on every resume, so pending social data is sent again each time the screen comes
		// back.
		SocialManager.getInstance(app.getApplicationContext()).sendAllData();
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
			return false;
		
		// Back is consumed on key down and key up, so the framework never finishes the activity
		// from it; only lastLevelEntered is reset.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			bIsPosting = false;
			Log.d("back button","back button pressed"); 
			Emulator.lastLevelEntered = 0;
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
			return false;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			bIsPosting = false;
			Emulator.lastLevelEntered = 0;
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * super is not called, so the default finish on Back does not run from here either.
	 */
	public void onBackPressed() {
		Log.d("back button","back button pressed"); 
		Emulator.lastLevelEntered = 0;
	}
	
	public boolean onTrackballEvent(MotionEvent event) {
		return true;
	}
    
    public void onClick(View v) {
    	if(v == button_ok) {
    		// Cleared before leaving, as the Back handlers and the completed-post callback also
    		// do.
    		Emulator.lastLevelEntered = 0;
	    	SoundManager.getInstance(this).playClicMusic();
	    	Intent i = new Intent(this, MainMenuActivity.class);
	    	startActivity(i);
        finish();
    	} else if (v == button_fb) {
			Facebook fb = app.getFacebook();
			// With no Facebook object from the application, the button does nothing.
			if (fb != null) {
					bIsPosting = true;
					scoreFBToSend = Integer.toString(Emulator.getInstance(this).getLastScore());
					int lvlFBToSend;
					// The selected level is named when it equals lastLevelEntered; otherwise the
					// level before it is used. For example, selected 2 and last entered 3 gives 2.
					if (Emulator.iSelectedLevel == Emulator.lastLevelEntered)
					{
						lvlFBToSend = Emulator.lastLevelEntered;
					}
					else {
						lvlFBToSend = Emulator.lastLevelEntered - 1;
					}
					// Difficulty is read from the SOLO_DIFF preference file, key num_diff.
					int diffFBToSend = getDiffSettings();
					String postFB = "";
					postFB += this.getString(R.string.fb_post_1);
					postFB += " ";
					postFB += getFBLevel(lvlFBToSend);
					postFB += " ";
					postFB += getString(R.string.fb_post_2);
					postFB += " ";
					postFB += getFBDifficulty(diffFBToSend);
					postFB += " ";
					postFB += getString(R.string.fb_post_3);
					postFB += " ";
					postFB += scoreFBToSend;
					// Unsent achievements, when SocialManager has any, are added right after the
					// fb_post_4 text.
					if (SocialManager.getInstance(app.getApplicationContext()).hasAchievementsToSendOnFB()) {
						achFBToSend = SocialManager.getInstance(app.getApplicationContext()).getAchievementsNotSentOnFB();
						postFB += getString(R.string.fb_post_4);
						postFB += achFBToSend;
					}

					Bundle params = new Bundle();
					params.putString("app_id", "YOUR_FACEBOOK_APP_ID");
					params.putString("link", "http://www.publisher.example/");
					params.putString("picture", "http://api.publisher.example/resource/175/XMEN.png");
					params.putString("caption", getString(R.string.fb_caption));
					params.putString("description", " ");
					params.putString("name", postFB + " " + getString(R.string.fb_post_5));
					myAct = this;
	                // The dialog reports through fbScoreDialogListener; only onComplete leaves
	                // this screen.
	                fb.dialog(this, "feed", params, fbScoreDialogListener);
			}
    	}
    }

    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data); 
    	Facebook fb = app.getFacebook();
		if (fb != null) {
			// Passes the result to the Facebook object so that an authorization started from this
			// activity can complete.
			fb.authorizeCallback(requestCode, resultCode, data);
		}
	} 
    
	private Facebook.DialogListener fbScoreDialogListener = new Facebook.DialogListener() {

		@Override
		public void onComplete(Bundle values) {
			// Uses the static myAct, the activity that opened the dialog, to start the main menu
			// and finish it.
			final GameOverActivity a = myAct;
			bIsPosting = false;
			a.runOnUiThread(new Runnable(){
				public final void run(){
				}
			});
			Intent i = new Intent(a, MainMenuActivity.class);
	    	a.startActivity(i);
	        a.finish();
	        Emulator.lastLevelEntered = 0;
		}

		@Override
		public void onFacebookError(FacebookError e) {
			final GameOverActivity a = myAct;
			String errStr = "Facebook error:" + e.getMessage();
			Log.d("Facebook post score onFacebookError",errStr);
			bIsPosting = false;
			a.runOnUiThread(new Runnable(){
				public final void run(){
				}
			});
		}

		@Override
		public void onCancel() {
			Log.d("Facebook_authorize","ON_CANCEL_GAMEOVER"); 
			bIsPosting = false;
		}

		@Override
		public void onError(DialogError e) {
			final GameOverActivity a = myAct;
			String errStr = "Dialog error:" + e.getMessage();
			Log.d("Facebook post score onError",errStr);
			bIsPosting = false;
			a.runOnUiThread(new Runnable(){
				public final void run(){
				}
			});
		}
		
	};

	/**
	 * Maps a 0-based level to its name. Any other value falls back to the first level's name; for
	 * example, -1 comes from lastLevelEntered 0 with a different selected level.
	 */
	private String getFBLevel(int lvl) {
    	String lvlStr = "";
        switch (lvl) {
        case 0:
        	lvlStr = getString(R.string.lvl1_name);
        	break;
        case 1:
        	lvlStr = getString(R.string.lvl2_name);
        	break;
        case 2:
            lvlStr = getString(R.string.lvl3_name);
            break;
        case 3:
        	lvlStr = getString(R.string.lvl4_name);
        	break;
        case 4:
        	lvlStr = getString(R.string.lvl5_name);
        	break;
        case 5:
        	lvlStr = getString(R.string.lvl6_name);
        	break;
        case 6:
        	lvlStr = getString(R.string.lvl7_name);
        	break;
        case 7:
        	lvlStr = getString(R.string.lvl8_name);
        	break;
         default:
        	lvlStr = getString(R.string.lvl1_name);
             break;
        }

        return lvlStr;
    }
	
	 public int getDiffSettings() 
	    {    
	    	int nb;
	    	
	        // Mode 0 is Context.MODE_PRIVATE; a missing key gives 0, which maps to easy.
	        prefsSettingsDiff = getSharedPreferences("SOLO_DIFF", 0);
	        nb = prefsSettingsDiff.getInt("num_diff", 0);
	        
	        return nb;
	    }
    
	 /**
	  * Maps 0 to 3 to the difficulty labels; any other stored value is shown as easy.
	  */
	 private String getFBDifficulty(int diff) {
	    	String diffStr = "";
	        switch (diff) {
	        case 0:
	        	diffStr = getString(R.string.difficulty_easy);
	        	break;
	        case 1:
	        	diffStr = getString(R.string.difficulty_normal);
	        	break;
	        case 2:
	        	diffStr = getString(R.string.difficulty_hard);
	            break;
	        case 3:
	        	diffStr = getString(R.string.difficulty_expert);
	        	break;
	         default:
	        	diffStr = getString(R.string.difficulty_easy);
	             break;
	        }

	        return diffStr;
	    }

}
