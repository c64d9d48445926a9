/*
 * Shows the phone how-to-play page as a local HTML asset in a WebView, chosen by the device
 * language, with a single button back to the help menu. onCreate picks the file, checks that it
 * exists and loads it. Both the Back key and the button return to HelpSettingsMenuActivity and
 * finish this screen. Music is only resumed and paused here, never started.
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
import android.webkit.WebView;
import android.widget.Button;

import com.evsavex.core.SoundManager;

import java.io.IOException;
import java.util.Locale;

public class HowToPlayPhoneActivity extends Activity implements View.OnClickListener
{	
	private WebView webview_htp_html;
	private Button button_back = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Full screen, keep the screen on
		WindowManager.LayoutParams l = super.getWindow().getAttributes();
		l.flags|=WindowManager.LayoutParams.FLAG_FULLSCREEN |
                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		super.getWindow().setAttributes(l);		

    	setContentView(R.layout.htp_phone);
        
        button_back = (Button)findViewById(R.id.button_back_menu);
        button_back.setOnClickListener(this);
        // Only the back button is given this listener, so onClick does not need to check which
        // view was clicked.
        button_back.setFocusable(false);
    	
		// The file name comes from the language code, with English when there is no page for
		// it. For example, fr gives how_to_play_fr.html.
		Locale loc = Locale.getDefault();
		String language = loc.getLanguage();

		// Spanish outside Spain uses the Latin American page
		if (language.equals("es"))
		{
			String c = loc.getCountry();
			if (!c.equals("ES"))
			{
				language = "es_lat";
			}
		}
        
		// Opening and at once closing the asset only tests that it exists. A missing page throws
		// IOException and the English page is used instead; for example, de with no
		// how_to_play_de.html loads how_to_play_en.html.
		try {
			getAssets().open("how_to_play_" + language + ".html").close();
		} catch (IOException e) {
			language = "en";
		}
    	String szHtmlFile = "file:///android_asset/" + "how_to_play_"+language + ".html";
        
    	webview_htp_html = (WebView) findViewById(R.id.html_htp);
    	webview_htp_html.loadUrl(szHtmlFile);
    	// A transparent WebView background lets the layout behind the page show through.
    	webview_htp_html.setBackgroundColor(Color.TRANSPARENT);     
    }
    
	@Override
	public void onResume()
	{
		super.onResume();

		// Resume menu music
		SoundManager.getInstance(this).ResumeMusic();
	}
		
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Pause menu music
		SoundManager.getInstance(this).PauseMusic();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
    	// Volume stays with the system, Back returns to the help menu, and all other keys are
    	// consumed.
    	switch (keyCode)
		{
			// Ignore the VOLUME_UP and VOLUME_DOWN button
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				return false;

			case KeyEvent.KEYCODE_BACK:
				Intent intent = new Intent(HowToPlayPhoneActivity.this, HelpSettingsMenuActivity.class);
				startActivity(intent);
				finish();
				return true;
		}

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// Ignore the VOLUME_UP and VOLUME_DOWN button
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
			return false;
		return true;
	}

	@Override
	public void onClick(View v)
	{
		SoundManager.getInstance(this).playClicMusic();
		Intent intent = new Intent(HowToPlayPhoneActivity.this, HelpSettingsMenuActivity.class);
		startActivity(intent);
		finish();
	}
}
