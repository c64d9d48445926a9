package com.torroza.android;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Keeps the cookies the ad pages get; there are none until an ad server gives some.
 */
public class TorrozaAdManager
{
	private static TorrozaAdManager _sharedInstance = null;
	private final List<Cookie> _cookies = new ArrayList<Cookie>();

	public static synchronized TorrozaAdManager sharedInstance()
	{
		if (_sharedInstance == null)
			_sharedInstance = new TorrozaAdManager();
		return _sharedInstance;
	}

	public List<Cookie> getCookies()
	{
		return _cookies;
	}
}
