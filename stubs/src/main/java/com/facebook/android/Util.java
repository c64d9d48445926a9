package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the Facebook SDK's helpers: parseJson hands on to org.json.
 */
public final class Util {
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error"))
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		return json;
	}
}
