/*
 * Shows the social menu, where one button connects OpenFeint, one logs in to or out of Facebook
 * and one returns to ScoresAwardsMenuActivity. Both social actions go through XMenApplication,
 * which holds the Facebook object and the init calls, and SocialManager records the OpenFeint
 * approval. onActivityResult passes results on to the Facebook object so a login can complete.
 * onStart registers the activity and starts menu music, which onPause and onResume pause and
 * resume. Touch only restyles the buttons.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.evsavex.core.SocialManager;
import com.evsavex.core.SoundManager;
import com.facebook.android.Facebook;
import com.openfeint.api.OpenFeint;

public class SocialMenuActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener {

    /**
     * onClick and onTouch compare these fields by reference to tell which button fired.
     */
    private Button button_openfeint = null;
    private Button button_facebook = null;
    private Button button_back_to_main_menu = null;

    private XMenApplication application = null;

    private SoundManager soundManager = null;

    /**
     * Constructor
     */
    public SocialMenuActivity() {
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
        setContentView(R.layout.social_menu);

        // Buttons
        this.button_openfeint = (Button) findViewById(R.id.button_openfeint);
        this.button_facebook = (Button) findViewById(R.id.button_facebook);
        this.button_back_to_main_menu = (Button) findViewById(R.id.button_back_to_main_menu);
        // Each button gets click and touch listeners and loses focus, so input comes from touch
        // rather than from a focus highlight.
        this.button_openfeint.setOnClickListener(this);
        this.button_facebook.setOnClickListener(this);
        this.button_back_to_main_menu.setOnClickListener(this);
        this.button_openfeint.setOnTouchListener(this);
        this.button_facebook.setOnTouchListener(this);
        this.button_back_to_main_menu.setOnTouchListener(this);
        this.button_openfeint.setFocusable(false);
        this.button_facebook.setFocusable(false);
        this.button_back_to_main_menu.setFocusable(false);
    }

    @Override
    public void onStart() {

        super.onStart();

        // application is set here and used by onClick and onActivityResult; onStart runs before
        // the activity can receive either.
        this.application = (XMenApplication) getApplication();
        this.application.setActivity(this);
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

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Do not handle some keys
        boolean bHandled = false;

        // Volume keys go to the system. Back returns to ScoresAwardsMenuActivity, and every other
        // key is consumed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            bHandled = false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back button, return to ScoresAwardsMenuActivity
            Intent i = new Intent(SocialMenuActivity.this,
                    ScoresAwardsMenuActivity.class);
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
     * Open an URL in the default browser.
     *
     * @param inURL URL to open
     */
    public void openWebURL(String inURL) {
        // Uri.parse does not check the string, and startActivity throws ActivityNotFoundException
        // if no installed app can view it.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));
        startActivity(browse);
    }

    /**
     * The OpenFeint branch acts only when OpenFeint reports a network connection. It then plays
     * the click sound, shows a toast, initialises OpenFeint through the application and records
     * the approval.
     */
    @Override
    public void onClick(View v) {
        // OpenFeint button
        if (v == this.button_openfeint) {
            // Connected
            if (OpenFeint.isNetworkConnected()) {
                // Play sound
                SoundManager.getInstance(this).playClicMusic();
                // Log
                Toast.makeText(this, "Connecting to OpenFeint", 5).show();
                // Init OF
                this.application.initOpenFeint(true);
                SocialManager.getInstance(this).approveOpenFeint(false);
            }
            // Not connected
            else {
                // Without a connection only a toast is shown; no sound is played and nothing is
                // initialised.
                Toast.makeText(this, "Cannot connect to OpenFeint", 10).show();
            }
        }
        // Facebook button
        else if (v == this.button_facebook) {
            // Facebook object
            if (this.application.getFacebook() != null) {
                // A valid session means the player is logged in, so the button logs out. Otherwise
                // it starts a new login through the application.
                if (this.application.getFacebook().isSessionValid()) {
                    try {
                        // Logout from Facebook
                        this.application.getFacebook().logout(
                                SocialMenuActivity.this);
                        // Clear the stored Facebook token
                        SharedPreferences prefsSocial = getSharedPreferences(
                                "facebook", MODE_PRIVATE);
                        SharedPreferences.Editor fbPrefsEditor = prefsSocial
                                .edit();
                        // Putting null into a SharedPreferences editor removes the key, so the
                        // saved facebookToken is gone once commit returns.
                        fbPrefsEditor.putString("facebookToken", null);
                        fbPrefsEditor.commit();
                        // Log
                        Toast.makeText(this, "Logging out from Facebook", 5)
                                .show();
                        // Play sound
                        SoundManager.getInstance(this).playClicMusic();
                    } catch (Exception e) {
                        // If logout or the preference write throws, the toast and click sound
                        // after it are skipped and the error is only printed.
                        e.printStackTrace();
                    }
                }
                // Not logged in
                else {
                    // Play sound
                    SoundManager.getInstance(this).playClicMusic();
                    this.application.initFacebook(this, true);
                }
            } else {
                // With no Facebook object yet, initFacebook is called directly. Unlike the
                // not-logged-in case, no click sound is played.
                this.application.initFacebook(this, true);
            }
        }
        // Back button
        else if (v == this.button_back_to_main_menu) {
            // Play sound
            SoundManager.getInstance(this).playClicMusic();

            // Return to ScoresAwardsMenuActivity
            Intent i = new Intent(SocialMenuActivity.this,
                    ScoresAwardsMenuActivity.class);
            // The Back button mirrors the Back key: it returns to ScoresAwardsMenuActivity and
            // finishes this screen.
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to the Facebook object when one exists, whatever the request
        // code, so it can finish an authorization delivered to this activity.
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook
        Facebook fb = this.application.getFacebook();
        if (fb != null)
            fb.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the tap go on to onClick after the shadow changes. The shadow is
        // white 3,3,3 while pressed and black 2,2,2 after release or cancel.
        if (v == this.button_openfeint || v == this.button_facebook
                || v == this.button_back_to_main_menu) {
            Button button = (Button) v;
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                button.setShadowLayer(3, 3, 3, Color.WHITE);
            else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)
                button.setShadowLayer(2, 2, 2, Color.BLACK);
        }
        // Not consumed
        return false;
    }

}
