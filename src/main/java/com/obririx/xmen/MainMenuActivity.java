/*
 * Main menu of the game: four buttons open the solo, multiplayer, scores and awards, and help and
 * settings menus, and each one finishes this screen after starting the next. The multiplayer
 * button goes ahead only while Wi-Fi is enabled; otherwise it shows a one-button notice dialog. On
 * first creation the screen offers Facebook login once, tracked by a flag in the SOCIAL_BIS
 * preferences, and logs in to OpenFeint when that is available. Menu music follows the lifecycle
 * through the shared SoundManager: it is played on start, resumed and paused with the activity,
 * and stopped and released only when the user leaves with the back key.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.evsavex.core.SocialManager;
import com.evsavex.core.SoundManager;
import com.facebook.android.Facebook;

public class MainMenuActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Dialog id passed to showDialog and matched again in onCreateDialog.
     */
    private final static int DIALOG_ENABLE_WIFI = 1;

    private Button button_solo_game;
    private Button button_multi_game;
    private Button button_scores_awards;
    private Button button_help_settings;

    /**
     * Set only by the back key. It tells onDestroy that the app is being left rather than swapped
     * for another menu, so only then is the music stopped and the sound manager destroyed.
     */
    private boolean bQuitButton = false;

    // wifi manager
    private WifiManager wifiManager;

    // application
    private XMenApplication app;

    // prefs
    private SharedPreferences prefsSettingsSocialBis = null;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //hide battery
        // fullscreen
        WindowManager.LayoutParams attrs = super.getWindow().getAttributes();
        // Keeps the screen on and hides the status bar; the flags are OR-ed in so flags already
        // set on the window stay set.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        super.getWindow().setAttributes(attrs);

        setContentView(R.layout.main_menu);


        // solo game button
        button_solo_game = (Button) findViewById(R.id.button_solo_game);
        // Every button sends clicks to onClick and touches to onTouch, and those shared handlers
        // tell the buttons apart by comparing the view with these fields. The buttons are not
        // focusable, so key navigation never lands on them.
        button_solo_game.setOnClickListener(this);
        button_solo_game.setOnTouchListener(this);
        button_solo_game.setFocusable(false);

        // multi game button
        button_multi_game = (Button) findViewById(R.id.button_multi_game);
        button_multi_game.setOnClickListener(this);
        button_multi_game.setOnTouchListener(this);
        button_multi_game.setFocusable(false);

        // scores awards button
        button_scores_awards = (Button) findViewById(R.id.button_scores_awards);
        button_scores_awards.setOnClickListener(this);
        button_scores_awards.setOnTouchListener(this);
        button_scores_awards.setFocusable(false);

        // help settings button
        button_help_settings = (Button) findViewById(R.id.button_help_settings);
        button_help_settings.setOnClickListener(this);
        button_help_settings.setOnTouchListener(this);
        button_help_settings.setFocusable(false);


        // get wifimanager
        wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

        // get application
        app = (XMenApplication)getApplication();

        // Init facebook only the first time
        SocialManager sm = SocialManager.getInstance(this);
        if(sm.isFacebookAvailable()){
            // getNotCheckedFB returns 0 until saveCheckedFB has written 1, so the offer runs on
            // the first creation only. The flag is saved before initFacebook runs, so a failed or
            // refused login is not offered again.
            if(getNotCheckedFB() == 0){
                saveCheckedFB();
                // Setup is skipped when the application already holds a Facebook object with a
                // valid session.
                if ((app.getFacebook() == null) || !app.getFacebook().isSessionValid()) { 
                    // Create application fb auth
                    app.initFacebook(this,true);
                }
            }
        }

        // Init Feint
        if(sm.isOpenFeintAvailable()){
            sm.loginFeint();
        }

    }

    // Check if the facebook login has already been offered
    public int getNotCheckedFB(){
        // Reads the "fb" flag from the private SOCIAL_BIS preferences; a missing key gives 0,
        // meaning the login has not been offered yet.
        prefsSettingsSocialBis = getSharedPreferences("SOCIAL_BIS", Context.MODE_PRIVATE);
        int nb = prefsSettingsSocialBis.getInt("fb", 0);
        return (nb);
    }

    public void saveCheckedFB(){
        // Writes 1 under "fb" using commit, which stores the value synchronously before returning.
        prefsSettingsSocialBis = getSharedPreferences("SOCIAL_BIS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editPrefsSettingsSocialBis = prefsSettingsSocialBis.edit();
        editPrefsSettingsSocialBis.putInt("fb", 1);
        editPrefsSettingsSocialBis.commit();
    }

    @Override
    public void onStart(){
        super.onStart();

        //play music
        SoundManager.getInstance(this).playMenuMusic();
    }

    @Override
    public void onResume() {
        super.onResume();

        // resume music
        SoundManager.getInstance(this).ResumeMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // pause music
        SoundManager.getInstance(this).PauseMusic();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // returning false passes the key event on to the system
        boolean bKeyFilter = true;

        // let volume keys through
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            bKeyFilter = false;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK){
            // Back sets bQuitButton before finishing, so onDestroy releases the music.
            bQuitButton = true;
            finish();
        }

        // Every key other than volume is consumed by returning true, so the system does not act on
        // it.
        return bKeyFilter;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        // let volume keys through
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            return false;
        }

        // Consumes every key release except volume.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // consume trackball events
        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        //stop music
        if(bQuitButton == true)
        {
            // Only a back-key exit stops and destroys the shared sound manager; finishing to open
            // another menu leaves the music running for the next screen.
            SoundManager soundManager = SoundManager.getInstance(this);
            soundManager.StopMusic();
            soundManager.destroy();
        }
    }


    @Override
    public void onClick(View v) {
        // solo game
        if (v == button_solo_game)
        {
            SoundManager.getInstance(this).playClicMusic();

            // Each menu button plays the click sound, starts its target activity and finishes this
            // one, so this menu is not left on the back stack behind the target.
            Intent i = new Intent(MainMenuActivity.this, GameSoloMenuActivity.class);
            startActivity(i);
            finish();
        }
        // multi game
        else if (v == button_multi_game)
        {
            // if wifi is on, launch activity
            if (wifiManager != null)
            {
                // If Wi-Fi is off, the dialog is shown instead. If no WifiManager was obtained,
                // the tap does nothing.
                if ( wifiManager.isWifiEnabled() ) {
                    SoundManager.getInstance(this).playClicMusic();

                    Intent i = new Intent(MainMenuActivity.this, MultiMenuActivity.class);
                    startActivity(i);
                    finish();
                }
                else
                    showDialog(DIALOG_ENABLE_WIFI);
            }
        }
        // score awards
        else if (v == button_scores_awards)
        {
            SoundManager.getInstance(this).playClicMusic();

            Intent i = new Intent(MainMenuActivity.this, ScoresAwardsMenuActivity.class);
            startActivity(i);
            finish();
        }
        // help settings
        else if (v == button_help_settings)
        {
            SoundManager.getInstance(this).playClicMusic();

            Intent i = new Intent(MainMenuActivity.this, HelpSettingsMenuActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Android calls this only the first time showDialog asks for a given id and reuses the
        // returned dialog afterwards; an unknown id yields null.
        switch(id)
        {
        case DIALOG_ENABLE_WIFI:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the back key does not close the dialog; only the OK button
            // dismisses it.
            builder.setMessage("Please enable Wi-Fi to start a multiplayer game")
                   .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                       }
                   });
            dialog = builder.create();
            break;
        default:
            dialog = null;
        break;
        }
        return dialog;
    }


    /**
     * Gives a pressed look: white shadow on press, back to the black shadow on release, outside or
     * cancel. Returns false so the click listener still receives the click.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v == button_solo_game || v == button_multi_game || v == button_scores_awards || v == button_help_settings)
        {
            Button b = (Button)v;
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                b.setShadowLayer(3, 3, 3, Color.WHITE);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL){
                b.setShadowLayer(2, 2, 2, Color.BLACK);
            }
        }
        return false;
    }

    // facebook login
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands every result to the application's Facebook object so it can complete
        // authorization; when there is no such object the result is ignored.
        Facebook fb = app.getFacebook();
        if(fb != null){
            fb.authorizeCallback(requestCode, resultCode, data);
        }
    }
}
