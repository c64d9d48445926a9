package com.torroza.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * One ad: its HTML, whether it is an expandable (mm4rm) ad, and the browser its links open in.
 */
public class TorrozaAd
{
	public boolean mm4rm;
	private final String _html;
	private final Context _context;

	public TorrozaAd(Context context, String html, boolean mm4rm)
	{
		this._context = context;
		this._html = html;
		this.mm4rm = mm4rm;
	}

	public String getHtml()
	{
		return _html;
	}

	public void lauchBrowser(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(intent);
	}
}
