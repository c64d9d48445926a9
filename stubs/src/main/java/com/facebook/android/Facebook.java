package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * STAND-IN for the Facebook SDK's session (a sign-in service, not rebuilt). Signing in gives the
 * one local user a token "uid|secret"; a valid session is a held token. Requests answer from the
 * signed-in user, who has no friends here; the feed dialog keeps the story it is given.
 */
public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private final String appId;
	private String accessToken = null;
	private final List<Bundle> stories = new ArrayList<Bundle>();

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * There is no sign-in screen here: the local user signs in at once.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Random random = new Random();
		long uid = 100000000L + random.nextInt(900000000);
		accessToken = uid + "|" + Long.toHexString(random.nextLong());
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * Sign-in ends in authorize(); no result is waited for.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) {
		accessToken = null;
		return "true";
	}

	/**
	 * Graph requests: the signed-in user's friends, none here.
	 */
	public String request(String graphPath) throws MalformedURLException, IOException {
		if (!isSessionValid())
			return error("no session");
		return "{\"data\":[]}";
	}

	/**
	 * FQL queries of uids: the signed-in user is the one row.
	 */
	public String request(Bundle params) throws MalformedURLException, IOException {
		if (!isSessionValid() || !accessToken.equals(params.getString("access_token")))
			return error("invalid token");
		if (!params.getString("query", "").contains("uid"))
			return "[]";
		return "[{\"uid\":\"" + accessToken.substring(0, accessToken.indexOf('|')) + "\"}]";
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!"feed".equals(action)) {
			listener.onError(new DialogError("no dialog " + action));
			return;
		}
		stories.add(parameters);
		Bundle values = new Bundle();
		values.putString("post_id", appId + "_" + stories.size());
		listener.onComplete(values);
	}

	/** The stories posted with the feed dialog, oldest first. */
	public List<Bundle> getStories() {
		return stories;
	}

	private static String error(String message) {
		return "{\"error\":{\"message\":\"" + message + "\"}}";
	}
}
