package com.obririx.xmen;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.openfeint.api.OpenFeint;

/**
 * Application state every screen reads: the music, sound effect and aspect ratio settings (kept in
 * preferences), the activity in front, the Facebook session, OpenFeint, the Wi-Fi lock for net
 * play and the net play mode.
 */
public class XMenApplication extends Application {

	private static final String		FACEBOOK_APP_ID		= "YOUR_FACEBOOK_APP_ID";
	private static final String[]	FACEBOOK_PERMISSIONS	= { "publish_stream" };

	private SharedPreferences		prefsSettings		= null;
	private Activity				activity			= null;
	private Facebook				facebook			= null;
	private WifiManager.WifiLock	wifiLock			= null;
	private int						netplayMode			= 0;

	@Override
	public void onCreate() {
		super.onCreate();
		prefsSettings = getSharedPreferences("settings", MODE_PRIVATE);
		initOpenFeint(false);
		// Takes back a session kept from an earlier start.
		initFacebook(null, false);
	}

	public boolean isMusicEnabled() { return prefsSettings.getBoolean("music", true); }
	public void setMusicEnabled(boolean bEnabled) { prefsSettings.edit().putBoolean("music", bEnabled).commit(); }
	public boolean isSfxEnabled() { return prefsSettings.getBoolean("sfx", true); }
	public void setSfxEnabled(boolean bEnabled) { prefsSettings.edit().putBoolean("sfx", bEnabled).commit(); }

	/**
	 * 1 is 4:3, 2 is 16:9.
	 */
	public int getAspectRatio() { return prefsSettings.getInt("aspectRatio", 1); }
	public void setAspectRatio(int ratio) { prefsSettings.edit().putInt("aspectRatio", ratio).commit(); }

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	/**
	 * Creates the session, takes back the token kept in preferences "facebook" and, when asked to
	 * log in without a valid session, signs in and keeps the new token there.
	 */
	public void initFacebook(Activity activity, boolean bLogin) {
		if (facebook == null)
			facebook = new Facebook(FACEBOOK_APP_ID);
		final SharedPreferences prefsFacebook = getSharedPreferences("facebook", MODE_PRIVATE);
		String token = prefsFacebook.getString("facebookToken", null);
		if (token != null)
			facebook.setAccessToken(token);
		if (bLogin && !facebook.isSessionValid()) {
			facebook.authorize(activity != null ? activity : this.activity, FACEBOOK_PERMISSIONS, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					prefsFacebook.edit().putString("facebookToken", facebook.getAccessToken()).commit();
				}

				@Override
				public void onFacebookError(FacebookError e) {
				}

				@Override
				public void onError(DialogError e) {
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}

	/**
	 * Sets up OpenFeint for the app; bLogin also logs the user in when the network is there.
	 */
	public void initOpenFeint(boolean bLogin) {
		OpenFeint.initialize(this);
		if (bLogin && OpenFeint.isNetworkConnected())
			OpenFeint.login();
	}

	/**
	 * Takes the Wi-Fi lock net play needs; answers whether it is held.
	 */
	public boolean lockWifi(WifiManager wifiManager) {
		if (wifiManager == null)
			return false;
		if (wifiLock == null)
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "netplay");
		if (!wifiLock.isHeld())
			wifiLock.acquire();
		return wifiLock.isHeld();
	}

	/**
	 * 0 solo, 1 net.
	 */
	public void setNetplayMode(int mode) {
		netplayMode = mode;
	}
}
