/*
 * Shows the settings screen, where two check boxes turn menu music and sound effects on or off and
 * a button toggles the stored aspect ratio between 4:3 and 16:9. All three values live in
 * XMenApplication. onResume reads them into the fields and widgets, and onCheckedChanged and
 * onClick write changes back at once. Music is stopped, resumed or restarted to match, through the
 * SoundManager taken in onCreate. Back, by key or by button, goes to HelpSettingsMenuActivity and
 * finishes this one.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evsavex.core.SoundManager;

public class SettingsMenuActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    private Button button_aspect_ratio = null;
    private Button button_back_to_menu = null;

    private CheckBox chk_enable_music = null;
    private CheckBox chk_enable_sfx = null;

    // Settings
    private int iAspectRatio;
    /**
     * Cached copies of the stored flags, refreshed in onResume. iAspectRatio holds 2 for 16:9, and
     * any other value is shown and treated as 4:3.
     */
    private boolean bEnableMusic = false;
    private boolean bEnableSfx = false;

    private XMenApplication app = null;

    private SoundManager soundManager = null;

    /**
     * Constructor
     */
    public SettingsMenuActivity() {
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
        final WindowManager.LayoutParams attrs = super.getWindow()
                .getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        super.getWindow().setAttributes(attrs);

        // Set menu
        setContentView(R.layout.settings_screen);

        // Taken in onCreate, before onStart and onResume need it for music control.
        this.soundManager = SoundManager.getInstance(this);

        // Init buttons
        // --- Set listener & focus
        this.chk_enable_music = (CheckBox) findViewById(R.id.chk_enable_music);
        // The check boxes also get the click listener, but onClick has no branch for them, so
        // their real handling is in onCheckedChanged.
        this.chk_enable_music.setOnClickListener(this);
        this.chk_enable_music.setOnTouchListener(this);
        this.chk_enable_music.setOnCheckedChangeListener(this);
        this.chk_enable_music.setFocusable(false);
        this.chk_enable_sfx = (CheckBox) findViewById(R.id.chk_enable_sfx);
        this.chk_enable_sfx.setOnClickListener(this);
        this.chk_enable_sfx.setOnTouchListener(this);
        this.chk_enable_sfx.setOnCheckedChangeListener(this);
        this.chk_enable_sfx.setFocusable(false);
        this.button_aspect_ratio = (Button) findViewById(R.id.button_aspect_ratio);
        this.button_aspect_ratio.setOnClickListener(this);
        this.button_aspect_ratio.setOnTouchListener(this);
        this.button_aspect_ratio.setFocusable(false);
        this.button_back_to_menu = (Button) findViewById(R.id.button_back_to_menu);
        this.button_back_to_menu.setOnClickListener(this);
        this.button_back_to_menu.setOnTouchListener(this);
        this.button_back_to_menu.setFocusable(false);

        // The application reference is set here so the preference reads in onStart and onResume
        // have it, since onCreate runs before both.
        this.app = (XMenApplication) getApplication();
    }

    @Override
    public void onStart() {

        super.onStart();
        // Menu music starts only when the stored preference allows it.
        this.app.setActivity(this);

        // Get preferences
        this.bEnableMusic = this.app.isMusicEnabled();
        // Play main music
        if (this.bEnableMusic)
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
        // Preferences are read again on every resume, so values changed elsewhere show up when the
        // screen comes back.
        this.bEnableMusic = this.app.isMusicEnabled();
        this.bEnableSfx = this.app.isSfxEnabled();
        // The aspect ratio label follows the stored value: 2 shows 16:9, while a stored 1 or 0
        // shows 4:3.
        this.iAspectRatio = this.app.getAspectRatio();

        // Aspect ratio button
        if (this.iAspectRatio == 2)
            this.button_aspect_ratio.setText("ASPECT RATIO  16:9");
        else
            this.button_aspect_ratio.setText("ASPECT RATIO  4:3");

        // Check boxes
        this.chk_enable_music.setChecked(this.bEnableMusic);
        // setChecked calls onCheckedChanged only when a box's state actually changes. A box that
        // flips here therefore writes the same value back to the application and, for music, calls
        // playMenuMusic.
        this.chk_enable_sfx.setChecked(this.bEnableSfx);

        // Manage music
        if (!this.bEnableMusic) {
            // With music disabled it is stopped rather than paused. When music is enabled, the
            // music paused in onPause is resumed.
            this.soundManager.StopMusic();
        }
        if (this.bEnableMusic)
            this.soundManager.ResumeMusic();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Do not handle some keys
        boolean bHandled = false;

        // Volume keys pass through to the system. Back returns to HelpSettingsMenuActivity, and
        // all other keys are swallowed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            bHandled = false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back button, return to HelpSettingsMenuActivity
            Intent i = new Intent(SettingsMenuActivity.this,
                    HelpSettingsMenuActivity.class);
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

    /**
     * The aspect ratio button toggles from the stored value, not from the label. A stored 2
     * becomes 1 with the 4:3 label, and any other value, such as 1, becomes 2 with the 16:9 label.
     */
    @Override
    public void onClick(View v) {
        // ---------------- Aspect Ratio button ----------------
        if (v == this.button_aspect_ratio) {
            // Get preference
            this.iAspectRatio = app.getAspectRatio();

            // Set it
            if (this.iAspectRatio == 2) {
                // Play sound
                SoundManager.getInstance(this).playClicMusic();

                // Update button
                button_aspect_ratio.setText(R.string.aspect_ratio_4_3);
                // Save as preference
                app.setAspectRatio(1);
            } else {
                // Play sound
                SoundManager.getInstance(this).playClicMusic();

                // Update button
                button_aspect_ratio.setText(R.string.aspect_ratio_16_9);
                // Save as preference
                app.setAspectRatio(2);
            }
        }
        // ---------------- Back button ----------------
        else if (v == button_back_to_menu) {
            // Play sound
            SoundManager.getInstance(this).playClicMusic();

            // Return to HelpSettingsMenuActivity
            Intent i = new Intent(SettingsMenuActivity.this,
                    HelpSettingsMenuActivity.class);
            // Finishing after starting the help and settings menu keeps only one of the two
            // screens open.
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean bChecked) {
        // Enable music CheckBox
        if (button == this.chk_enable_music) {
            // Unchecking stops the music before the flag is saved. Checking saves the flag first
            // and then starts menu music, so playback follows the new setting.
            if (!bChecked) {
                this.soundManager.StopMusic();
            }
            this.bEnableMusic = bChecked;
            app.setMusicEnabled(this.bEnableMusic);
            if (this.bEnableMusic)
                this.soundManager.playMenuMusic();
        }
        // Enable SFX CheckBox
        else if (button == this.chk_enable_sfx) {
            // For sound effects only the flag is stored; nothing is played or stopped here.
            this.bEnableSfx = bChecked;
            app.setSfxEnabled(this.bEnableSfx);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == this.chk_enable_music || v == this.chk_enable_sfx
                || v == this.button_aspect_ratio
                || v == this.button_back_to_menu) {
            // CheckBox is a subclass of Button, so this cast holds for all four views matched
            // above.
            Button button = (Button) v;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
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
