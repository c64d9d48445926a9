/*
 * Shows a logo for three seconds, then opens MarvelVideoActivity and finishes. onResume starts a
 * worker thread running run(), which sleeps in ten steps and checks the volatile bInterrupted flag
 * after each one. onPause and the Back key set that flag, so the countdown stops without
 * navigating, and onStop joins the thread. onCreate also resets the "fb" value in the SOCIAL_BIS
 * preferences to 0 each time the activity is created.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public class XMenActivity extends Activity implements Runnable {

    /**
     * Total wait before leaving. run() splits it into ten 300 ms sleeps so a pause is noticed
     * within one step.
     */
    private static final int KONAMI_LOGO_DELAY_MS = 3000;
    private Thread thread = null;
    /**
     * Written on the UI thread and read by the worker thread, hence volatile.
     */
    private volatile boolean bInterrupted = false;
    private XMenApplication app = null;
    private SharedPreferences prefsSettingsSocialBis = null; // OF and FB

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.bInterrupted = false;
        super.onCreate(savedInstanceState);
        // Fullscreen
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final WindowManager.LayoutParams attrs = super.getWindow()
                .getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        super.getWindow().setAttributes(attrs);

        // Set konami logo
        setContentView(R.layout.konami_logo);

        // Preferences
        prefsSettingsSocialBis = getSharedPreferences("SOCIAL_BIS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editPrefsSettingsSocialBis = prefsSettingsSocialBis
                .edit();
        editPrefsSettingsSocialBis.putInt("fb", 0);
        editPrefsSettingsSocialBis.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set activity
        this.app = (XMenApplication) getApplication();
        this.app.setActivity(this);

        // Create thread
        if (this.thread != null) {
            // A thread left over from an earlier resume is interrupted, waited on for at most 10
            // ms and dropped before a new one starts.
            this.thread.interrupt();
            try {
                this.thread.join(10);
            } catch (Exception e) {
            }
            this.thread = null;
        }
        if (this.thread == null) {
            // The flag is cleared before the new thread starts, so a resume after a pause restarts
            // the full wait. For example, pausing at 2 s and resuming gives another 3 s.
            this.bInterrupted = false;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.bInterrupted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Kill thread
        try {
            // join waits for run() to return. onPause has already set the flag, so this takes
            // about one 300 ms step at most.
            this.thread.join();
            this.thread = null;
            this.app = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    @Override
    public void run() {
        try {
            for (int iWait = 0; iWait < 10; iWait++) {
                Thread.sleep(KONAMI_LOGO_DELAY_MS / 10);
                if (this.bInterrupted)
                    return;
            }

            // The flag is checked again after the loop, so a pause during the last step skips the
            // video, though the activity still finishes.
            if (!this.bInterrupted) {
                // Start MarvelVideoActivity
                final Intent i = new Intent(XMenActivity.this,
                        MarvelVideoActivity.class);
                startActivity(i);
            }
            // Finish
            finish();
        } catch (Exception e) {
            // An interrupt during sleep throws InterruptedException and lands here, so neither the
            // video start nor finish runs.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Do not handle some keys
        boolean bHandled = false;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            bHandled = false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On back
            this.bInterrupted = true;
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
    public boolean onTrackballEvent(MotionEvent event) {

        return true;
    }

}
