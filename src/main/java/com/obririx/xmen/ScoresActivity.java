/*
 * Shows a ten-row score table in one of three modes picked by buttons: local scores from
 * SocialManager, or friends' or global scores fetched over the network. Each row has a score text,
 * a user name view and a user picture view, held in three parallel arrays indexed 0 to 9; local
 * mode hides the name and picture. iDisplayMode decides which drawing method updateDisplay calls.
 * onStart resets it to local, so each start of the screen shows local scores. The network modes
 * set the mode first, fetch on a background thread, then redraw on the UI thread.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsavex.core.SocialManager;
import com.evsavex.core.SoundManager;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

public class ScoresActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{
    private Button button_local;
    private Button button_friends;
    private Button button_global;
    private Button button_back_to_menu;

    /**
     * Rows 0 to 9 of the table, filled from score01 to score10 and their matching ids in onCreate.
     * The three arrays share one index.
     */
    private TextView[] textviews_scores = new TextView[10] ;
    private TextView[] textviews_fb_username = new TextView[10] ;
    private ImageView[] imageviews_fb_userimg = new ImageView[10] ;

    /**
     * One of the DISPLAY_MODE_ constants. updateDisplay reads it at the moment it runs, not when a
     * fetch began.
     */
    private int iDisplayMode;

    private static final int DISPLAY_MODE_LOCAL = 1;
    private static final int DISPLAY_MODE_FRIENDS = 2;
    private static final int DISPLAY_MODE_GLOBAL = 3;

    private SoundManager soundManager;
    private SocialManager socialManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Add fullscreen flag to window
        WindowManager.LayoutParams windowLayoutParams = super.getWindow().getAttributes();
        windowLayoutParams.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.getWindow().setAttributes(windowLayoutParams);

        setContentView(R.layout.scores_screen);

        button_local = (Button) findViewById(R.id.button_local) ;
        button_local.setOnClickListener(this);
        button_local.setOnTouchListener(this);
        button_local.setFocusable(false);

        button_friends = (Button) findViewById(R.id.button_friends) ;
        button_friends.setOnClickListener(this);
        button_friends.setOnTouchListener(this);
        button_friends.setFocusable(false);

        button_global = (Button) findViewById(R.id.button_global) ;
        button_global.setOnClickListener(this);
        button_global.setOnTouchListener(this);
        button_global.setFocusable(false);

        button_back_to_menu = (Button) findViewById(R.id.button_back_to_menu) ;
        button_back_to_menu.setOnClickListener(this);
        button_back_to_menu.setOnTouchListener(this);
        button_back_to_menu.setFocusable(false);

        textviews_scores[0] = (TextView) findViewById(R.id.score01) ;
        textviews_scores[1] = (TextView) findViewById(R.id.score02) ;
        textviews_scores[2] = (TextView) findViewById(R.id.score03) ;
        textviews_scores[3] = (TextView) findViewById(R.id.score04) ;
        textviews_scores[4] = (TextView) findViewById(R.id.score05) ;
        textviews_scores[5] = (TextView) findViewById(R.id.score06) ;
        textviews_scores[6] = (TextView) findViewById(R.id.score07) ;
        textviews_scores[7] = (TextView) findViewById(R.id.score08) ;
        textviews_scores[8] = (TextView) findViewById(R.id.score09) ;
        textviews_scores[9] = (TextView) findViewById(R.id.score10) ;

        textviews_fb_username[0] = (TextView) findViewById(R.id.username01) ;
        textviews_fb_username[1] = (TextView) findViewById(R.id.username02) ;
        textviews_fb_username[2] = (TextView) findViewById(R.id.username03) ;
        textviews_fb_username[3] = (TextView) findViewById(R.id.username04) ;
        textviews_fb_username[4] = (TextView) findViewById(R.id.username05) ;
        textviews_fb_username[5] = (TextView) findViewById(R.id.username06) ;
        textviews_fb_username[6] = (TextView) findViewById(R.id.username07) ;
        textviews_fb_username[7] = (TextView) findViewById(R.id.username08) ;
        textviews_fb_username[8] = (TextView) findViewById(R.id.username09) ;
        textviews_fb_username[9] = (TextView) findViewById(R.id.username10) ;

        imageviews_fb_userimg[0] = (ImageView) findViewById(R.id.userImg01) ;
        imageviews_fb_userimg[1] = (ImageView) findViewById(R.id.userImg02) ;
        imageviews_fb_userimg[2] = (ImageView) findViewById(R.id.userImg03) ;
        imageviews_fb_userimg[3] = (ImageView) findViewById(R.id.userImg04) ;
        imageviews_fb_userimg[4] = (ImageView) findViewById(R.id.userImg05) ;
        imageviews_fb_userimg[5] = (ImageView) findViewById(R.id.userImg06) ;
        imageviews_fb_userimg[6] = (ImageView) findViewById(R.id.userImg07) ;
        imageviews_fb_userimg[7] = (ImageView) findViewById(R.id.userImg08) ;
        imageviews_fb_userimg[8] = (ImageView) findViewById(R.id.userImg09) ;
        imageviews_fb_userimg[9] = (ImageView) findViewById(R.id.userImg10) ;

        // Fills the table once here, using SocialManager directly because the fields are not set
        // until onStart; onResume then redraws through updateDisplay.
        ShowLocalMode();

    }

    /** Update the display when in local mode **/
    private void ShowLocalMode()
    {
        for (int i=0;i<10;i++)
        {
            String diff = SocialManager.getInstance(this).GetScoreDifficultyAtIdx(i);
            int s = SocialManager.getInstance(this).GetScoreAtIdx(i);
            String finalText = "    " ;
            // A score of -1 marks an empty slot and keeps four spaces, so the row stays blank. Any
            // other score is zero-padded to four digits, so 42 becomes "0042". A non-empty
            // difficulty is added in brackets, as in "0042 (X)". Five-digit scores print in full.
            if (s != -1)
            {
                 finalText = String.format("%04d", s);
                if (diff.equals("") == false)
                    finalText = finalText + " (" + diff + ")";
            }

            if ( textviews_scores[i] != null)
            {
                textviews_scores[i].setText(finalText);
                textviews_scores[i].setVisibility(View.VISIBLE);
            }
            else
            {
                textviews_scores[i].setText("0000");
                textviews_scores[i].setVisibility(View.INVISIBLE);
            }

            // Local scores have no names or pictures, so those views are collapsed.
            if ( textviews_fb_username[i] != null)
                textviews_fb_username[i].setVisibility(View.GONE);

            if ( imageviews_fb_userimg[i] != null)
                imageviews_fb_userimg[i].setVisibility(View.GONE);
        }
    }

    /** Update the display when in friends mode **/
    private void ShowFriendsMode()
    {
        // Draws each row from the friend data last fetched. diff stays empty, so no difficulty
        // suffix is added. A score of -1 collapses the whole row.
        for (int i=0;i<10;i++)
        {
            String diff = "";
            int s = SocialManager.getInstance(this).GetFriendScore(i);
            if (s != -1)
            {
                String finalText =String.format("%04d",s);
                if (diff.equals("") == false)
                    finalText = finalText + " (" + diff + ")";
                if ( textviews_scores[i] != null)
                {
                    textviews_scores[i].setText(finalText);
                    textviews_scores[i].setVisibility(View.VISIBLE);
                }
                if ( textviews_fb_username[i] != null)
                {
                    textviews_fb_username[i].setText(SocialManager.getInstance(this).GetFriendName(i));
                    textviews_fb_username[i].setVisibility(View.VISIBLE);
                }
                if ( imageviews_fb_userimg[i] != null)
                {
                    // An empty URL hides the picture. Otherwise one download thread starts per row
                    // on every redraw in this mode.
                    String picUrl = SocialManager.getInstance(this).GetFriendPicUrl(i);
                    try
                    {
                        if (picUrl.equals(""))
                            imageviews_fb_userimg[i].setVisibility(View.GONE);
                        else
                        {
                            final URL url = new URL(picUrl);
                            final ImageView userImg = imageviews_fb_userimg[i];
                            // The earlier picture is cleared, and the download runs off the UI
                            // thread; the picture is set on the UI thread when it arrives. A
                            // failed download is only logged and leaves the row without one.
                            userImg.setBackgroundDrawable(null);
                            userImg.setVisibility(View.VISIBLE);
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        InputStream in = (InputStream) url.getContent();
                                        final Drawable d = Drawable.createFromStream(in, "src");
                                        in.close();
                                        // post queues the update on the view's UI thread, because
                                        // the download thread must not change the view itself.
                                        userImg.post(new Runnable() {
                                            public void run() {
                                                userImg.setBackgroundDrawable(d);
                                            }
                                        });
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }
                    }
                    catch (MalformedURLException e)
                    {

                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {

                        e.printStackTrace();
                    }
                }
            }
            else
            {
                textviews_scores[i].setVisibility(View.GONE);
                textviews_fb_username[i].setVisibility(View.GONE);
                imageviews_fb_userimg[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        soundManager.PauseMusic();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Reset on every start, so leaving the screen and coming back always shows local scores.
        iDisplayMode = DISPLAY_MODE_LOCAL;
        // Assigned here rather than in onCreate. onResume and onPause use these fields, and the
        // lifecycle always runs onStart before either of them.
        soundManager = SoundManager.getInstance(this);
        socialManager = SocialManager.getInstance(this);
        soundManager.playMenuMusic();
    }

    @Override
    public void onResume(){
        super.onResume();
        soundManager.ResumeMusic();
        // After a start this draws local mode. After a pause without a stop the mode is kept, so
        // friends or global data is redrawn from what was last fetched.
        updateDisplay();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Do not handle volume keys
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return false;

        // Every key but volume is consumed. Back goes to ScoresAwardsMenuActivity and finishes
        // this activity.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            Intent i1 = new Intent(this, ScoresAwardsMenuActivity.class);
            startActivity(i1);
            finish();
            return true;

        default:
            return true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            return false;
        }
        return true;
    }

    /**
     * Global mode also draws through ShowFriendsMode, so both network fetches are shown from
     * GetFriendScore, GetFriendName and GetFriendPicUrl. An unknown mode draws nothing.
     */
    private final void updateDisplay(){
        switch(iDisplayMode){
            case DISPLAY_MODE_LOCAL ://LOCAL
                ShowLocalMode();
                break;

            case DISPLAY_MODE_FRIENDS: //FRIEND
                ShowFriendsMode();
                break;

            case DISPLAY_MODE_GLOBAL: //GLOBAL
                ShowFriendsMode();
                break;
            default :
                break;
        }
    }

    /**
     * Fetches the friends' or the global scores off the UI thread, then redraws on it. Even if the
     * API fails to start or throws, the display still redraws with whatever GetFriendScore now
     * returns. The fetches hold socialManager, so they take its HTTP client one at a time.
     */
    private void fetchScores(final boolean bGlobal) {
        new Thread() {
            @Override
            public void run() {
                synchronized (socialManager) {
                    try
                    {
                        // A false return posts the error toast and skips both fetches.
                        if(!socialManager.startAPIKonami())
                            runOnUiThread(showFacebookError);
                        else if(bGlobal)
                            socialManager.getFriendsScoreGlobalFromKonamiAPI();
                        else
                            socialManager.getFriendsScoreFromKonamiAPI();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    catch (FacebookError e)
                    {
                        e.printStackTrace();
                    }
                }
                // Posted after the lock is released. Because updateDisplay reads iDisplayMode when
                // it runs, a button pressed in the meantime wins, and its mode is drawn rather
                // than the one that started this fetch.
                runOnUiThread(redraw);
            }
        }.start();
    }

    /**
     * Posted to the UI thread by fetchScores.
     */
    private final Runnable redraw = new Runnable() {
        public void run() {
            updateDisplay();
        }
    };
    /**
     * Posted by fetchScores when startAPIKonami returns false.
     */
    private final Runnable showFacebookError = new Runnable() {
        public void run() {
            Toast.makeText(ScoresActivity.this, R.string.facebook_error, 5).show();
        }
    };

    /**
     * Local redraws at once from local data. Friends and global return at once and redraw when
     * their fetch ends. Each press of friends or global starts another thread, which waits on
     * socialManager while an earlier fetch still holds it.
     */
    public void onClick(View v)
    {
        if (v == button_local)
        {
            SoundManager.getInstance(this).playClicMusic();
            iDisplayMode = DISPLAY_MODE_LOCAL;
            updateDisplay();
        }
        else if (v == button_friends)
        {
            SoundManager.getInstance(this).playClicMusic();
            iDisplayMode = DISPLAY_MODE_FRIENDS;
            // The mode is switched before fetching.
            fetchScores(false);
        }
        else if (v == button_global)
        {
            SoundManager.getInstance(this).playClicMusic();
            iDisplayMode = DISPLAY_MODE_GLOBAL;
            fetchScores(true);
        }
        else if (v == button_back_to_menu)
        {
            SoundManager.getInstance(this).playClicMusic();
            Intent i1 = new Intent(this, ScoresAwardsMenuActivity.class);
            startActivity(i1);
            finish();
        }
    }

    /**
     * A pressed button gets a white shadow, set back to black on release, outside or cancel.
     * Returning false lets onClick still run.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        if (v == button_local || v == button_friends ||
            v == button_global|| v == button_back_to_menu)
        {
            Button b = (Button) v;

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                b.setShadowLayer(3.0f, 3.0f, 3.0f, Color.WHITE);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                b.setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK);
            }
        }
        return false;
    }
}
