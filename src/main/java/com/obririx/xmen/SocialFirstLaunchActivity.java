/*
 * Shows a choice screen where the player ticks OpenFeint and Facebook check boxes, then presses OK
 * or Later. onCheckedChanged only records the two ticks in fields. OK hands them to SocialManager,
 * marking first launch done and approving or declining each service, while Later records nothing.
 * Both buttons play a click sound, start MainMenuActivity and finish this screen. Back is
 * swallowed, so one of the two buttons must be pressed.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evsavex.core.SocialManager;
import com.evsavex.core.SoundManager;

public class SocialFirstLaunchActivity extends Activity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button button_ok = null;
    private Button button_later = null;
    private CheckBox chk_openfeint = null;
    private CheckBox chk_facebook = null;
    private XMenApplication app = null;

    /**
     * Both flags start false in onCreate, so pressing OK without ticking anything declines both
     * services.
     */
    private boolean bOpenFeintChecked;
    private boolean bFacebookChecked;

    /** Called when the activity is first created. */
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
        setContentView(R.layout.social_first);

        this.bFacebookChecked = false;
        this.bOpenFeintChecked = false;

        // Init buttons
        // --- Set listener & focus
        this.button_ok = (Button) findViewById(R.id.button_ok);
        // The buttons get only a click listener, so there is no touch listener or shadow effect on
        // this screen.
        this.button_ok.setOnClickListener(this);
        this.button_ok.setFocusable(false);
        this.button_later = (Button) findViewById(R.id.button_later);
        this.button_later.setOnClickListener(this);
        this.button_later.setFocusable(false);
        this.chk_openfeint = (CheckBox) findViewById(R.id.chk_of);
        // The check boxes report only through onCheckedChanged, which keeps their state until OK
        // is pressed.
        this.chk_openfeint.setOnCheckedChangeListener(this);
        this.chk_openfeint.setFocusable(false);
        this.chk_facebook = (CheckBox) findViewById(R.id.chk_fb);
        this.chk_facebook.setOnCheckedChangeListener(this);
        this.chk_facebook.setFocusable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set activity
        app = (XMenApplication) getApplication();
        // The application reference is taken on each resume, and this screen is registered as its
        // current activity.
        app.setActivity(this);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back is consumed without navigating, so the screen can only be left through OK or Later.
        // Volume keys still pass to the system.
        boolean bRet = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            bRet = false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Do not handle
            bRet = true;
        } else {
            bRet = true;
        }

        return bRet;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        // Do not handle some keys
        return !(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {

        // Trackball input is consumed and ignored.
        return true;
    }

    @Override
    public void onClick(View v) {
        // OK
        if (v == this.button_ok) {
            // First launch registered
            SocialManager sm = SocialManager.getInstance(this);
            // First launch is marked done before the choices are applied, so it is recorded
            // whichever boxes are ticked.
            sm.setFirstLaunchDone();
            // OF checked ?
            if (bOpenFeintChecked)
                sm.approveOpenFeint(false);
            else
                sm.declineOpenFeint();
            // FB checked ?
            if (bFacebookChecked)
                sm.approveFacebook();
            else
                sm.declineFacebook();

            // Play sound
            SoundManager.getInstance(this).playClicMusic();

            // Return to MainMenuActivity
            Intent i = new Intent(SocialFirstLaunchActivity.this,
                    MainMenuActivity.class);
            startActivity(i);
            finish();
        }
        // Later
        else if (v == this.button_later) {
            // Play sound
            SoundManager.getInstance(this).playClicMusic();

            // Return to MainMenuActivity
            Intent i = new Intent(SocialFirstLaunchActivity.this,
                    MainMenuActivity.class);
            // Later leaves without calling setFirstLaunchDone or any approve or decline method, so
            // the stored social state stays as it was.
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean bChecked) {
        // Any other button is ignored; only the two known check boxes update a flag.
        if (button == chk_openfeint)
            bOpenFeintChecked = bChecked;
        else if (button == chk_facebook)
            bFacebookChecked = bChecked;
    }

}
