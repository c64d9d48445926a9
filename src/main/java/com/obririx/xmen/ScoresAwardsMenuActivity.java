/*
 * Shows a full-screen menu with four buttons that lead to the scores, awards and social settings
 * screens or back to the main menu. onCreate builds the window and sets this activity as both
 * click and touch listener on every button. onTouch swaps a button's text shadow while a finger is
 * down, and onClick plays a click sound, starts the chosen activity and finishes this one. onStart
 * registers the activity with XMenApplication and starts menu music through the shared
 * SoundManager, which onPause and onResume then pause and resume, so onStart must run before
 * either of them.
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

import com.evsavex.core.SoundManager;

public class ScoresAwardsMenuActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    /**
     * onClick and onTouch match each button by reference to find which one fired the event.
     */
    private Button button_scores = null;
    private Button button_awards = null;
    private Button button_settings = null;
    private Button button_back_to_main_menu = null;

    private XMenApplication app = null;

    private SoundManager soundManager = null;

    /**
     * Constructor
     */
    public ScoresAwardsMenuActivity() {
        super();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fullscreen
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature is requested before setContentView because Android refuses feature
        // requests once content is set. These flags then hide the status bar and keep the screen
        // on.
        final WindowManager.LayoutParams attrs = super.getWindow()
                .getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        super.getWindow().setAttributes(attrs);
        // Set menu
        setContentView(R.layout.scores_awards_menu);

        // Buttons
        this.button_scores = (Button) findViewById(R.id.button_scores);
        // Focus is disabled on every button so keys and the trackball cannot move a highlight
        // between them, and selection comes from touch.
        this.button_scores.setOnClickListener(this);
        this.button_scores.setOnTouchListener(this);
        this.button_scores.setFocusable(false);
        this.button_awards = (Button) findViewById(R.id.button_awards);
        this.button_awards.setOnClickListener(this);
        this.button_awards.setOnTouchListener(this);
        this.button_awards.setFocusable(false);
        this.button_settings = (Button) findViewById(R.id.button_social_settings);
        this.button_settings.setOnClickListener(this);
        this.button_settings.setOnTouchListener(this);
        this.button_settings.setFocusable(false);
        this.button_back_to_main_menu = (Button) findViewById(R.id.button_back_to_main_menu);
        this.button_back_to_main_menu.setOnClickListener(this);
        this.button_back_to_main_menu.setOnTouchListener(this);
        this.button_back_to_main_menu.setFocusable(false);
    }

    @Override
    public void onStart() {

        super.onStart();

        this.app = (XMenApplication) getApplication();
        this.app.setActivity(this);
        // SoundManager.getInstance is called again on each start, and the field set here is what
        // onPause and onResume use afterwards.
        this.soundManager = SoundManager.getInstance(this);
        this.soundManager.playMenuMusic();
    }

    @Override
    public void onPause() {

        super.onPause();
        this.soundManager.PauseMusic();
    }

    @Override
    public void onResume() {

        super.onResume();
        this.soundManager.ResumeMusic();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {

        // Trackball events are always consumed so they never reach the buttons.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Do not handle some keys
        boolean bHandled = false;

        // Volume keys return false so the system still changes the volume. Every other key is
        // consumed, and Back also navigates.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            bHandled = false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back button, return to MainMenuActivity
            Intent i = new Intent(ScoresAwardsMenuActivity.this,
                    MainMenuActivity.class);
            // Starting the main menu explicitly and finishing this activity replaces it, rather
            // than returning through the back stack.
            startActivity(i);
            finish();
            bHandled = true;
        } else {
            bHandled = true;
        }
        return bHandled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // Do not handle some keys
        return !(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP);
    }

    @Override
    public void onClick(View v) {
        // Scores button
        if (v == this.button_scores) {
            // Play sound
            SoundManager.getInstance(this).playClicMusic();

            // Go to ScoresActivity
            Intent i = new Intent(ScoresAwardsMenuActivity.this,
                    ScoresActivity.class);
            startActivity(i);
            finish();
        }
        // Awards button
        else if (v == this.button_awards) {
            // Play sound
            SoundManager.getInstance(this).playClicMusic();

            // Go to AwardsActivity
            Intent i = new Intent(ScoresAwardsMenuActivity.this,
                    AwardsActivity.class);
            startActivity(i);
            finish();
        }
        // Social Settings button
        else if (v == this.button_settings) {
            // Play sound
            SoundManager.getInstance(this).playClicMusic();

            // Go to SocialMenuActivity
            Intent i = new Intent(ScoresAwardsMenuActivity.this,
                    SocialMenuActivity.class);
            startActivity(i);
            finish();
        }
        // Back Button
        else if (v == this.button_back_to_main_menu) {
            // Play sound
            SoundManager.getInstance(this).playClicMusic();

            // Return to MainMenuActivity
            Intent i = new Intent(ScoresAwardsMenuActivity.this,
                    MainMenuActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // onTouch only restyles the four known buttons and returns false, so the same tap still
        // reaches onClick.
        if (v == this.button_scores || v == this.button_awards
                || v == this.button_settings
                || v == this.button_back_to_main_menu) {
            Button button = (Button) v;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // While pressed, the button gets a white shadow with radius 3 and offset 3,3. On
                // release, on leaving the button or on a cancelled gesture, the black 2,2,2 shadow
                // is restored.
                button.setShadowLayer(3, 3, 3, Color.WHITE);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
                button.setShadowLayer(2, 2, 2, Color.BLACK);
            }
        }
        // Not consumed
        return false;
    }

}
