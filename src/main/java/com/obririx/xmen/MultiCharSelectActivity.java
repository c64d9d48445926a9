/*
 * Runs the multiplayer character-select lobby, in which each connected player picks one of six
 * characters and then marks it ready. Taps on the character images go to onClickCharacterServer on
 * the host, which writes player 1's entry in the shared NetGameSession and broadcasts it. On a
 * client they go to onClickCharacterClient, which only sends a request and waits. Network messages
 * reach netPlayHandler, which either redraws the lobby on the UI thread through updateLobby or,
 * once the local player's state reaches 3, launches GameActivity. Every way out of the lobby calls
 * onClickDisconnected while npManager is still set, then disconnects, nulls npManager and returns
 * to MainMenuActivity.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsavex.core.Emulator;
import com.evsavex.core.SocialManager;
import com.evsavex.core.SoundManager;
import com.evsavex.net.NetGameSession;
import com.evsavex.net.NetPlayManager;
import com.evsavex.net.NetPlayerInfo;

public class MultiCharSelectActivity extends Activity implements View.OnClickListener, Runnable {
	/**
	 * Index into char_names, char_img and drawable_ready, or -1 while nothing is chosen. It is set
	 * by onClickCharacterServer, and by updateLobby when the session reports a different character
	 * for the local player.
	 */
	private int 			iCharSelected 				= -1;
	private Button 			btn_disconnect;
	private Button 			btn_start_game;
    /**
     * Fetched in onStart and set to null on every disconnect path. The handler and the click
     * helpers test it for null, so nothing is sent after a disconnect.
     */
    private NetPlayManager 	npManager;
    private NetGameSession 	ngSession;
    /**
     * Once true, later network messages no longer redraw the lobby or launch the game a second
     * time.
     */
    private boolean			bIsStarting;
    
    private SoundManager    soundManager                = null;
    
    private WifiManager		wifiManager;
    /**
     * Uses the same index order as char_img and drawable_ready, so one index names, draws and
     * marks a character.
     */
    private final String[]	char_names = { "CYCLOPS", "COLOSSUS", "WOLVERINE", "STORM", "NIGHTCRAWLER", "DAZZLER" };
    
    /**
     * Holds one image per character, six in all, and each image is also the click target for
     * choosing that character.
     */
    private ImageView[]                         char_img;
    private int[]                               drawable_ready;

    private int portServer;
    private String ipAddrServer;
    private TextView textview_ip_text;
    private TextView textview_port_text;
    private TextView textview_ip_value;
    private TextView textview_port_value;
    private TextView char_select_name_text;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView below, because Android rejects window feature requests
        // once content has been set.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        
        WindowManager.LayoutParams lp = super.getWindow().getAttributes();
        // ORs the flags into the existing attributes, so flags already set on the window are kept.
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        super.getWindow().setAttributes(lp);
        // Activity setup
        setContentView(R.layout.multi_char_select);
        soundManager = SoundManager.getInstance(this);
        
        wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        // Setup character buttons
        char_img		    = new ImageView[6];
        drawable_ready      = new int[6];
        
        char_img[0] = (ImageView) findViewById(R.id.btn_cyclops);
        char_img[1] = (ImageView) findViewById(R.id.btn_colossus);
        char_img[2] = (ImageView) findViewById(R.id.btn_wolverine);
        char_img[3] = (ImageView) findViewById(R.id.btn_storm);
        char_img[4] = (ImageView) findViewById(R.id.btn_nightcrawler);
        char_img[5] = (ImageView) findViewById(R.id.btn_dazzler);	
        
        for ( int i = 0; i < 6; i++ ) {
        	char_img[i].setOnClickListener(this);
        	char_img[i].setFocusable(false);
        }
        
        drawable_ready[0] = R.drawable.charsel_cyclops_ready;
        drawable_ready[1] = R.drawable.charsel_colossus_ready;
        drawable_ready[2] = R.drawable.charsel_wolverine_ready;
        drawable_ready[3] = R.drawable.charsel_storm_ready;
        drawable_ready[4] = R.drawable.charsel_nightcrawler_ready;
        drawable_ready[5] = R.drawable.charsel_dazzler_ready;
        
        btn_disconnect      = (Button) findViewById(R.id.btn_back_main_menu);
        
        btn_disconnect.setText("Disconnect");
        btn_disconnect.setOnClickListener(this);
        btn_disconnect.setFocusable(false);
        
        btn_start_game      = (Button) findViewById(R.id.btn_start_game);
        btn_start_game.setOnClickListener(this);
        // Stays disabled until the local player holds a character. onClickCharacterServer or
        // updateLobby enable it.
        btn_start_game.setEnabled(false);
        btn_start_game.setFocusable(false);
        
        textview_ip_text    = (TextView)findViewById(R.id.char_select_multi_ip_text);
        textview_port_text  = (TextView)findViewById(R.id.char_select_multi_port_text);
        textview_ip_value   = (TextView)findViewById(R.id.char_select_multi_ip_value);
        textview_port_value = (TextView)findViewById(R.id.char_select_multi_port_value);
        
        // When the launching intent carries extras, the server address is shown. Bundle.getInt
        // returns 0 if "port" is absent, so the port label would read "0".
        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            int port = b.getInt("port");
            String ip = b.getString("ip");
            UpdateMultiplayerServerInfos(ip, String.valueOf(port));
        }
        else
        {
            ShowMultiplayerServerInfos(false);
        }
        
        
        char_select_name_text = (TextView)findViewById(R.id.char_select_name_text);
        
        bIsStarting 		= false;
        
    }
    
    private final void ShowMultiplayerServerInfos(boolean bVisible)
    {
        // INVISIBLE hides the labels but keeps their layout space, so the rest of the screen does
        // not shift.
        int value = (bVisible)?View.VISIBLE:View.INVISIBLE;
        
        if (textview_ip_text != null)
            textview_ip_text.setVisibility(value);
        if (textview_port_text != null)
            textview_port_text.setVisibility(value);
        if (textview_ip_value != null)
            textview_ip_value.setVisibility(value);
        if (textview_port_value != null)
            textview_port_value.setVisibility(value);
        
        
    }
    
    private final void UpdateMultiplayerServerInfos(String ip, String port)
    {
        // Makes the labels visible before filling them. Unlike ShowMultiplayerServerInfos, the
        // value views are not null-checked here.
        ShowMultiplayerServerInfos(true);
        
        textview_ip_value.setText(ip);
        textview_port_value.setText(port);
    }
    
    /**
     * Start function of the activity. It gets the network managers, starts the music and makes an initial
     * character selection before updating the lobby.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // Registers netPlayHandler, so session messages received from now on reach this activity.
        npManager = NetPlayManager.getInstance(this, netPlayHandler);
        ngSession = NetGameSession.getInstance();
        
        soundManager.playMarshallingMusic();
        
        // Picks a starting character once another player is connected: the first index j from 0
        // to 4 that no other connected player holds. Index 5 is never tried. Player numbers run
        // from 1 to getConnectedPlayers().
        if (npManager.isServer()) {
            int iPlayerNum = ngSession.getLocalPlayerNum();
            
            nextCharacter:
            for (int j = 0; j < 5 && ngSession.getConnectedPlayers() > 1; j++)
            {
                for (int i = 1; i <= ngSession.getConnectedPlayers(); i++)
                {
                    NetPlayerInfo tmp = ngSession.getPlayerInfo(i);
                    // The local player's own entry is ignored, so a character it already holds can
                    // be picked again. For example, with three players where players 2 and 3 hold
                    // 0 and 2 and the local player is 1, j=0 is skipped and j=1 is chosen.
                    if (tmp.getCharacter() == j && i != iPlayerNum)
                    {
                        continue nextCharacter;
                    }
                }
                // On the host the choice is applied at once and broadcast inside
                // onClickCharacterServer.
                onClickCharacterServer(j);
                updateLobby();
                return;
            }
        }
        else
        {
            int iPlayerNum = ngSession.getLocalPlayerNum();
            
            nextCharacter:
            for (int j = 0; j < 5 && ngSession.getConnectedPlayers() > 1; j++)
            {
                for (int i = 1; i <= ngSession.getConnectedPlayers(); i++)
                {
                    NetPlayerInfo tmp = ngSession.getPlayerInfo(i);
                    if (tmp.getCharacter() == j && i != iPlayerNum)
                    {
                        continue nextCharacter;
                    }
                }
                // A client only sends a request here. Its character is adopted later, when
                // updateLobby sees it in the session.
                onClickCharacterClient(j);
                updateLobby();
                return;
            }
        }
    }
    
    /**
     * Called upon pause of the activity. It pauses the music.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        
        soundManager.PauseMusic();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        soundManager.ResumeMusic();
        
        // When Wi-Fi is off on return, the lobby is torn down as the Disconnect button does, plus
        // a toast. onClickDisconnected runs first because it needs npManager to send the state
        // change.
        if ( wifiManager != null && !wifiManager.isWifiEnabled() ) {
    	  
    		onClickDisconnected();
        	
            if (npManager != null)
            {
                npManager.disconnect();
                npManager = null;
            }
    	  
    	  	SoundManager.getInstance(this).playClicMusic();
    	  	Intent i = new Intent(this, MainMenuActivity.class);
    	  	startActivity(i);
    	  	finish();
    		  
    	  	Toast.makeText(this, R.string.wifi_not_available, 15).show();
        }
    }
    
    /**
     * Handle the back key. It disconnects the network game session.
     * 
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
	  // Returning true consumes the key. Volume keys return false so the system still changes the
	  // volume.
	  boolean bHandled = true;
	  
	  switch( keyCode ) {
	  
	  	case KeyEvent.KEYCODE_VOLUME_DOWN:
	  	case KeyEvent.KEYCODE_VOLUME_UP:
	  		bHandled = false;
	  		break;
	  		
	  	case KeyEvent.KEYCODE_BACK:
	  		
	  		// Back does the same teardown as the Disconnect button, but without the click sound.
	  		onClickDisconnected();
	        
	        if (npManager != null)
	        {
	            npManager.disconnect();
	            npManager = null;
	        }
	        
	        Intent i = new Intent(this, MainMenuActivity.class);
	        startActivity(i);
	        finish();
	  		
	  		break;
	  		
	  	default:
	  		break;
	  }
		
	  return bHandled;
	}
    
    /**
     * Lets volume key releases through and consumes all other key releases.
     * 
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
    	boolean bHandled = true;
		
	  switch( keyCode ) {
	  
	  	case KeyEvent.KEYCODE_VOLUME_DOWN:
	  	case KeyEvent.KEYCODE_VOLUME_UP:
	  		bHandled = false;
	  		break;
	  		
	  	default:
	  		break;
	  }
	    
        return bHandled;
    }
	
    @Override
    public boolean onTrackballEvent( MotionEvent event ) {
    	// Consumes every trackball event, so trackball movement has no effect on this screen.
    	return true;
    }
    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Applies a host tap for player 1. If player 1 is already at state 2, it only redraws the
     * ready image. If the tap is on a different character, it claims the character when no
     * connected player holds it at state 1 or 2, then broadcasts and redraws even when the claim
     * failed. Tapping the character already held does nothing.
     */
    private final void onClickCharacterServer( int iCharacter ) {
    	
    	if ( ngSession != null ) {
    	
	  	  	int 				iState;
	    	iState = ngSession.getPlayerInfo(1).getState();
	    	
			if (iState == 2 && iCharSelected >= 0)
			{
				// already ready
				char_img[iCharSelected].setImageResource(drawable_ready[iCharSelected]);
				char_img[iCharSelected].invalidate();
    		}
		    else if (iCharSelected != iCharacter)
	    	{
	    		boolean bSelected = false;
	    		
	    		for (int i = 1; i <= ngSession.getConnectedPlayers(); i++)
	    		{
	    			NetPlayerInfo npInfo = ngSession.getPlayerInfo(i); 
	    			iState = npInfo.getState();
	    	        // Players at state 0 do not block a character, and the check includes player 1
	    	        // itself.
	    	        if (npInfo.getCharacter() == iCharacter && (iState == 1 || iState == 2))
	    	        {
	    	        	bSelected = true;
	    	        }
	        	}
	        	
	        	if (!bSelected)
	        	{
	    			iCharSelected = iCharacter;
	        		ngSession.getPlayerInfo(1).setCharacter(iCharacter);
	    			// The sound index is the character index plus one, so STORM at index 3 plays
	    			// sound 4.
	    			soundManager.PlaySound( iCharSelected+1 );
	    			char_select_name_text.setText(char_names[iCharacter]);
	    			Emulator.setCharacter(iCharSelected);
	    			btn_start_game.setEnabled(true);
	    		}
	    		
	    		npManager.sendUpdatedData();
	    		updateLobby();
	    	}
    	}
	}
    
    private final void onClickCharacterClient( int iCharacter ) {
    	
		// Ignores taps on the character already held, and does nothing at all once npManager has
		// been cleared.
		if ( iCharSelected != iCharacter && npManager != null) {
			int iPlayerNum	= ngSession.getLocalPlayerNum();
			NetPlayerInfo npInfo = ngSession.getPlayerInfo(iPlayerNum); 
			
			// No request is sent once the local player is at state 2. A missing player entry also
			// sends nothing.
			if (npInfo != null && npInfo.getState() != 2)
			{
				npManager.sendRequestCharacter( iCharacter );
			}
		}
    }
    
    private final void onClickStartGame() {
    	
    	if ( npManager != null ) {
    		
    		// Only a move from state 1 with a character chosen is allowed. The host sets state 2
    		// itself and broadcasts it, while a client sends a change-state request and waits for
    		// the session update.
    		if ( npManager.isServer() ) {
    			
	    		int iState      = ngSession.getPlayerInfo(1).getState();
		        int iCharacter  = ngSession.getPlayerInfo(1).getCharacter();
	            
		        if ( iState == 1 && iCharacter >= 0 ) {
		    			
		          ngSession.getPlayerInfo(1).setState(2);
		          npManager.sendUpdatedData();
		          updateLobby();
		        }
    		}
		    else {
		    			
		        // A client reads its own entry by its local player number, whereas the host always
		        // uses entry 1.
		        int iPlayerNum	   = ngSession.getLocalPlayerNum();
	            int iState	       = ngSession.getPlayerInfo(iPlayerNum).getState();
		        int iCharacter     = ngSession.getPlayerInfo(iPlayerNum).getCharacter();
		        
		        if ( iState == 1 && iCharacter >= 0 ) {
		    			
		          npManager.sendRequestChangeState();
	            }
    		}
    	}
    }
    
    private final void onClickDisconnected() {
    	
    	if ( npManager != null ) {
    		
    		if ( npManager.isServer() ) {
    			
	    		int iState      = ngSession.getPlayerInfo(1).getState();
		        int iCharacter  = ngSession.getPlayerInfo(1).getCharacter();
	            
		        // Only a player at state 1 or 2 that holds a character is reset to state 0, so
		        // repeated calls send nothing more.
		        if ( (iState == 1 || iState == 2) && iCharacter >= 0 ) {
		    			
		          ngSession.getPlayerInfo(1).setState(0);
		          npManager.sendUpdatedData();
		          updateLobby();
		        }
    		}
		    else {
		    			
		        int iPlayerNum	   = ngSession.getLocalPlayerNum();
	            int iState	       = ngSession.getPlayerInfo(iPlayerNum).getState();
		        int iCharacter     = ngSession.getPlayerInfo(iPlayerNum).getCharacter();
		        
		        if ( (iState == 1 || iState == 2) && iCharacter >= 0 ) {
	            
			        // The client resets its local copy before sending the request, so its own view
			        // shows state 0 at once.
			        ngSession.getPlayerInfo(iPlayerNum).setState(0);
		            npManager.sendRequestChangeState();
	            }
    		}
    	}
    }
    
	public void onClick( View v ) {
		
		if ( v == char_img[0] ||
			 v == char_img[1] ||
			 v == char_img[2] ||
			 v == char_img[3] ||
			 v == char_img[4] ||
			 v == char_img[5] ) {
			
			for ( int i = 0; i < 6; i++ ) {
				
				if ( v == char_img[i] ) {
					
					// If wifiManager is null, the tap is ignored. Otherwise Wi-Fi is checked again
					// on each tap before anything is sent.
					if ( wifiManager != null ) {
						
						if ( !wifiManager.isWifiEnabled() ) {
							
				    		onClickDisconnected();
				        	
				            if (npManager != null)
				            {
				                npManager.disconnect();
				                npManager = null;
				            }
				            
				    	  	SoundManager.getInstance(this).playClicMusic();
				    	  	Intent j = new Intent(this, MainMenuActivity.class);
				    	  	startActivity(j);
				    	  	finish();
				            
				    	  	Toast.makeText(this, R.string.wifi_not_available, 15).show();
						}
						else if ( npManager.isServer() ) {
							onClickCharacterServer(i);
						}
						else {
							onClickCharacterClient(i);
						}
					
					}
					
					// Stops at the first matching image, because each view matches at most one
					// index.
					break;
				}
			}
		}
		else if ( v == btn_disconnect ) {
			
        	// Keeps the order onClickDisconnected, then disconnect, then null. Reversing it would
        	// leave no manager to send state 0 with.
        	onClickDisconnected();
        	
            if (npManager != null)
            {
                npManager.disconnect();
                npManager = null;
            }
            
            SoundManager.getInstance(this).playClicMusic();
            
            Intent i = new Intent(this, MainMenuActivity.class);
            startActivity(i);
            finish();
		}
		else if ( v == btn_start_game ) {
			
			// The start request goes through only while Wi-Fi is on. If wifiManager is null, the
			// button does nothing.
			if ( wifiManager != null ) {
				
				if ( !wifiManager.isWifiEnabled() ) {
					
		    		onClickDisconnected();
		        	
		            if (npManager != null)
		            {
		                npManager.disconnect();
		                npManager = null;
		            }
		            
		    	  	SoundManager.getInstance(this).playClicMusic();
		    	  	Intent i = new Intent(this, MainMenuActivity.class);
		    	  	startActivity(i);
		    	  	finish();
		            
		    	  	Toast.makeText(this, R.string.wifi_not_available, 15).show();
				}
				else {
					
					SoundManager.getInstance(this).playClicMusic();
					onClickStartGame();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the lobby view from the session. Only the selected flags are cleared here, so ready
	 * images and disabled images set by earlier calls stay as they are.
	 */
	private final void updateLobby() {
		
		if (ngSession != null) {
            
	        // clear each character's selected state
	        for ( int i = 0; i < 6; i++ ) {
	        	char_img[i].setSelected(false);
	        }
	        
	        int         iState      = 0;
	        int         iCharacter  = 0;
	        NetPlayerInfo npInfo;
	        
	        // update each player's information
	        for ( int i = 1; i <= ngSession.getConnectedPlayers(); i++ ) {
	        	
	        	npInfo		= ngSession.getPlayerInfo(i);
		        iState		= npInfo.getState();
		        iCharacter	= npInfo.getCharacter();
		        
		        // Players without a valid character, such as -1 before a pick, are skipped
		        // entirely, including the state switch below.
		        if ( iCharacter < 0 || iCharacter >= 6 ) continue;
		        
		        // A client learns that its character request was granted here: the session reports
		        // the new character and the local fields follow it.
		        if ( i == ngSession.getLocalPlayerNum() && iCharSelected != iCharacter ) {
			        		
			    	iCharSelected = iCharacter;
			    	Emulator.setCharacter(iCharacter);
					soundManager.PlaySound( iCharacter+1 );
					char_select_name_text.setText(char_names[iCharacter]);
					btn_start_game.setEnabled(true);
	            }
	        	
	        	ImageView iv    = char_img[iCharacter];
	            
		        switch (iState) {
		        
		          // Any connected player seen at state 0 with a valid character ends the lobby on
		          // this device. After teardown it returns at once so no further views are
		          // touched.
		          case 0:
		        	  Log.d("MULTI CHAR MENU", "connected players at this point ?:" + ngSession.getConnectedPlayers());
		            onClickDisconnected();
		        	
		            if (npManager != null)
		            {
		                npManager.disconnect();
		                npManager = null;
		            }
		            Intent j = new Intent(this, MainMenuActivity.class);
		            startActivity(j);
		            finish();
		            return;
		            
		          case 1:
		            iv.setSelected(true);
		            break;
		            
		          // Marks the character as ready and disables its image so it can no longer be
		          // picked.
		          case 2:
		            iv.setImageResource(drawable_ready[iCharacter]);
			        iv.invalidate();
		  			iv.setEnabled(false);
		  			
		  			// disable local selection if we're ready
		  			if (ngSession.getLocalPlayerNum() == i)
		  			{
		  				btn_start_game.setEnabled(false);
		  				btn_disconnect.setEnabled(false);
		            }
		            break;
		        }
	        }
	        
	        // Checked on every redraw, so the change-state request is sent again on each update
	        // for as long as everyone stays ready.
	        if ( ngSession.isEverybodyReady() ) {
	        	  
        	  npManager.sendRequestChangeState();
          }
		}
	}
	
	private final void updateLobbyUi() {
        // Posts this activity as a Runnable, so run, and through it updateLobby, executes on the
        // UI thread.
        runOnUiThread(this);
    }
    
    public final void run() {
        updateLobby();
    }
    
    private final boolean isGameStarting() {
    	boolean bStarting = false;
    	
        // State 3 for the local player launches the game. Any other state leaves the lobby in
        // place and returns false.
        if (ngSession.getPlayerInfo(ngSession.getLocalPlayerNum()).getState() == 3)
        {
        	// The achievement is recorded only when exactly four players are connected.
        	if ( ngSession.getConnectedPlayers() == 4 ) {
        		SocialManager.getInstance(this).setAchievementPercentComplete(3, 100);
        	}
        	
    		bIsStarting = true;
        	
        	// Difficulty and level are copied from the session into Emulator before GameActivity
        	// is started.
        	Emulator.setDifficulty(ngSession.getDifficulty());
        	Emulator.setLevel(ngSession.getLevel());
        	
            Intent i = new Intent(this, GameActivity.class);
            startActivity(i);
            finish();
            bStarting = true;
        }
        
        return bStarting;
    }
    
    /**
     * Handler for messages received through the network game session. On a data update message, unless the game
     * is starting, the handler updates the lobby on the UI thread.
     */
    private Handler netPlayHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// Every disconnect path nulls npManager, so messages arriving after it are dropped.
        	if (npManager == null)
        		return;
        	
            switch (msg.what) {
              case 3:
                // Short-circuits on bIsStarting, so isGameStarting cannot start GameActivity
                // twice. When it starts the game, the lobby is not redrawn.
                if (bIsStarting || isGameStarting())
                {
                	break;
                }
                updateLobbyUi();
                break;
            }
        }
    };
}
