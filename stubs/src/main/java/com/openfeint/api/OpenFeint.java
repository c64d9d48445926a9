package com.openfeint.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.openfeint.api.resource.CurrentUser;

/**
 * STAND-IN for the OpenFeint game network (a defunct service, not rebuilt). The network state comes
 * from Android's ConnectivityManager; logging in, or approving, gives a current user.
 */
public class OpenFeint {
	private static Context context = null;
	private static CurrentUser currentUser = null;

	public static void initialize(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static boolean isNetworkConnected() {
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isUserLoggedIn() {
		return currentUser != null;
	}

	public static CurrentUser getCurrentUser() {
		return currentUser;
	}

	public static void login() {
		if (isNetworkConnected())
			currentUser = new CurrentUser();
	}

	public static void userApprovedFeint() {
		login();
	}

	public static void userDeclinedFeint() {
		currentUser = null;
	}
}
