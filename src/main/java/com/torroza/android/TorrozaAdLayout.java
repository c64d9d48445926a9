/*
 * Shows an ad's HTML in a WebView inside this layout and lets the ad page expand it to a
 * window-sized popup and collapse it back. init copies the shared cookies into the WebView cookie
 * store, loads the ad HTML and installs a WebViewClient whose page and resource callbacks pass
 * URLs to MM4RM when the ad's mm4rm flag is set. An "mm4rm=expand" URL saves the view's bounds and
 * posts expandAd, which puts a placeholder in the WebView's place and shows the WebView in a
 * PopupWindow. An "mm4rm=collapse" URL or the BACK key posts a dismiss, and the WebView's
 * onDetachedFromWindow then posts restoreAdView. The m_Expanding, m_Closing and m_Expanded fields,
 * checked under this layout's monitor, stop repeated requests from overlapping.
 */
package com.torroza.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class TorrozaAdLayout extends RelativeLayout
{
	private static final int FP = LayoutParams.FILL_PARENT;
	private static final int WC = LayoutParams.WRAP_CONTENT;
	private static final int WEBVIEW_MARGIN = 0;
	private TorrozaAd _ad;
	private ADView _webView;
	/**
	 * Bounds of the WebView captured at the first expand and reused on every collapse;
	 * originalRight still at -1 means they have not been captured yet.
	 */
	private short originalLeft = -1, originalTop = -1, originalRight = -1, originalBottom = -1, originalHeight = -1;
	/**
	 * m_Finished is true from onPageFinished until the next onPageStarted; m_FixedHeight records
	 * that the height has already been pinned once.
	 */
	private boolean m_FixedHeight, m_Finished;
	/**
	 * Distance from the window top to the client area, worked out on the first expand and kept
	 * afterwards; -1 means not yet computed.
	 */
	private short  m_ClientAreaTop = -1;
	/**
	 * Set while an expand or collapse is posted but not yet done, so that duplicate requests
	 * arriving meanwhile are ignored.
	 */
	private boolean m_Expanding, m_Closing;
	/**
	 * Popup holding the WebView while expanded, null while collapsed; it is read outside the
	 * synchronized blocks, for instance by the key and size handlers.
	 */
	volatile private PopupWindow m_Expanded = null;
	private View m_PlaceHolder = null;
	/**
	 * Webview Background color:i.e. color of layer which show behind the AD webview.
	 */
	private int _webviewBgColor = Color.TRANSPARENT;
	
	/**
	 * Set background color for Webview Layer.
	 * @param aBGcolor Background color for AD Layer.
	 **/
	public void setWebviewColor(int aBGcolor)
	{
		_webviewBgColor=aBGcolor;
		// expandAd replaces the WebView background with black, so restoreAdView reapplies the
		// stored color after a collapse.
		_webView.setBackgroundColor(aBGcolor);
	}
	/**
	 * Get background color for Webview Layer.
	 * @return aBGcolor Background color for AD Layer.
	 **/
	public int getWebviewColor()
	{
		return _webviewBgColor;
	}

	public void setTorrozaAd(TorrozaAd aAd)
	{
		this._ad = aAd;
	}

	public TorrozaAd getTorrozaAd()
	{
		return _ad;
	}

	public TorrozaAdLayout(TorrozaAd aAd,Context context, AttributeSet attrs)
	{
		this(aAd,context, attrs, 0);
	}
	public TorrozaAdLayout(TorrozaAd aAd,Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(aAd,context, attrs, defStyle,Color.TRANSPARENT);
	}
	public TorrozaAdLayout(TorrozaAd aAd,Context context, int bgColor)
	{
		super(context);
		init(aAd,context, null, 0,bgColor);
	}

	private void init(TorrozaAd aAd,Context context, AttributeSet attrs, int defStyle,int bgColor)
	{
		this._ad = aAd;
		_webviewBgColor = bgColor;

		_webView = new ADView(context);
		_webView.setBackgroundColor(_webviewBgColor);
		m_PlaceHolder = new View(context);

        // Cookies with a domain are joined into one string; for example, a=1 and b=2 give
        // "a=1;b=2; domain=d", where d is the domain of the last such cookie.
        List<Cookie> cookies = TorrozaAdManager.sharedInstance().getCookies();
        CookieSyncManager.createInstance(context);
        final CookieManager cookieManager = CookieManager.getInstance();
        if (cookies != null && !cookies.isEmpty())
        {
        	cookieManager.removeSessionCookie();
        	String domain = null;
        	String result = "";
        	
        	for (int i = 0; i < cookies.size(); ++i)
        	{
        		Cookie cookie = cookies.get(i);
        		final String separator = result.length() > 0 ? ";" : "";
        		if (cookie.getDomain() != null)
        		{
        			result += (separator + cookie.getName() + "=" + cookie.getValue());
        			domain = cookie.getDomain();
        		}
        	}
        	
        	result += ("; domain=" + domain);
        	
            // The string is stored only if at least one cookie had a domain.
            if (domain != null)
            {
            	cookieManager.setCookie(domain, result);
            	CookieSyncManager.getInstance().sync();
            }
        }
		// Starts at full parent width with a height that wraps the content.
		setLayoutParams(_webView, WC);

		_webView.setVerticalScrollBarEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);

		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true); 

		_webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onLoadResource(WebView view, String url)
			{
				Log.d("AdLayout",url);
				super.onLoadResource(view, url);
				// After a page has finished, resource loads are also checked, so an ad script can
				// still request expand or collapse after loading.
				if(m_Finished && _ad.mm4rm)MM4RM(view, url);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// For ads without mm4rm, the first navigation after a finished page pins the
				// current height so the layout keeps its size.
				if(m_Finished && !_ad.mm4rm && !m_FixedHeight)
				{
					m_FixedHeight = true;    // set window height to prevent Relayout when content is resized
					setLayoutParams(_webView, view.getHeight());
				}
				super.onPageStarted(view, url, favicon);
				// Cleared so that resources loaded by the new page are not passed to MM4RM before
				// it finishes.
				m_Finished = false;
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				final CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
				cookieSyncManager.sync();

				// Every link is handed to the ad's browser launcher; returning true keeps the
				// WebView from loading it itself.
				_ad.lauchBrowser(url);
				Log.d("AdLayout","Launch Browser: " + url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{  
				super.onPageFinished(view, url);
				m_Finished = true;
				if(_ad.mm4rm)MM4RM(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Log.d("AdLayout",description+" errorCode="+errorCode+" URL='"+failingUrl+"'");  
			}
		});  

		// A fixed base URL lets relative links in the ad HTML resolve.
		_webView.loadDataWithBaseURL("http://admax.torroza.com", _ad.getHtml(), "text/html", "utf-8",null);

		this.setFocusable(true);
		this.setClickable(true);
		this.addView(_webView);
	}

	/**
	 * Runs on the UI thread, posted by MM4RM; it needs m_Expanding set and no popup yet, otherwise
	 * it clears m_Expanding and returns.
	 */
	private synchronized void expandAd()
	{
		if (m_Expanded != null || ! m_Expanding)
		{
			Log.d("AdLayout","Expand: already expanded");
			m_Expanding = false;
			return;
		}
		
		removeView(_webView);
		addView(m_PlaceHolder);

		// Walks up the View ancestors, keeping the top of each one whose top is non-zero, so the
		// outermost one wins; for example, parent top 0 and grandparent top 50 give 50.
		if (m_ClientAreaTop == -1)
		{
			// find the top offset of the client area from the view hierarchy
			ViewParent parent = getParent();
			View      v       = (View)parent;
			
			for (; parent != null; parent = v.getParent())
			{
				v = (View)parent;
				int top = v.getTop();
				if (top != 0)
				{
					m_ClientAreaTop = (short)top;
				}
				ViewParent vp = v.getParent();
				if ( ! (vp instanceof View))
				{
					break;
				}
			}
			// No ancestor with a non-zero top: the client area starts at the top.
			if (m_ClientAreaTop == -1)
				m_ClientAreaTop = 0;
		}
		
		View root = getRootView();
		// The popup fills the window below the client top; a root 480 wide and 800 high with top
		// 50 gives a 480 by 750 popup shown at y = 50.
		int h = root.getHeight() - m_ClientAreaTop; 
		int w = root.getWidth();
		setLayoutParams(_webView, h);
		
		Drawable bg = new ColorDrawable(Color.BLACK);
		bg.setAlpha(0xFF);
		bg.setBounds(0, 0, w, h);
		_webView.setBackgroundDrawable(bg);
		
		// The popup is focusable, so the WebView inside it receives key events such as BACK.
		m_Expanded = new PopupWindow(_webView, w, h, true);
		m_Expanded.showAtLocation(root, Gravity.NO_GRAVITY, 0, m_ClientAreaTop);
		TorrozaAdView.mm4rmExpanded();
		Log.d("AdLayout","Expand: expanded = " + TorrozaAdView.m_MM4RM_Expanded);
		m_Expanding = false;
	}
	
	/**
	 * Uses the bounds saved by MM4RM, so it is only meaningful after one expand.
	 */
	private void restoreSize(View v)
	{
		v.layout(originalLeft, originalTop, originalRight, originalBottom);
		setLayoutParams(v, originalHeight);
	}
	/**
	 * Acts only while a popup is recorded: it puts the WebView back in place of the placeholder
	 * with its saved size and color, then clears m_Closing.
	 */
	private void restoreAdView()
	{
		if (m_Expanded != null)
		{
			m_Expanded = null;
			removeView(m_PlaceHolder);
			restoreSize(_webView);
			_webView.setBackgroundColor(_webviewBgColor);
			addView(_webView);
			forceLayout();
			TorrozaAdView.mm4rmRestored();
			Log.d("AdLayout","Collapse: expanded = " + TorrozaAdView.m_MM4RM_Expanded);
			m_Closing = false;
		}
	}
	/**
	 * Always full parent width with the given height, which may be WC or a pixel count; all
	 * margins end up zero.
	 */
	private void setLayoutParams(View view, int height)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
		params.leftMargin = WEBVIEW_MARGIN;
		params.topMargin = WEBVIEW_MARGIN;
		params.setMargins(0, 0, 0, 0);

		view.setLayoutParams(params);
	}

	private void MM4RM(WebView view, String url)
	{
		// Matches only when the marker appears after the first character of the URL.
		if (url.indexOf("mm4rm=expand") > 0)
		{
			// The checks and the flag are set under one lock so that only one expand can be
			// pending at a time.
			synchronized (this)
			{
				if (m_Expanding)
				{
					Log.d("AdLayout","Expand: already expanding");
					return;
				}
				if (m_Expanded != null)
				{
					Log.d("AdLayout","Expand: already expanded -- ignore");
					return;
				}
				m_Expanding = true;
			}
			Log.d("AdLayout","Expand");
			// Bounds are captured only once, and the placeholder takes them so the layout keeps
			// its size while the WebView is in the popup.
			if (originalRight == -1)
			{
				// save original coordinates for collapse
				originalLeft   = (short)view.getLeft();
				originalTop    = (short)view.getTop();
				originalRight  = (short)view.getRight();
				originalBottom = (short)view.getBottom();
				originalHeight = (short)view.getHeight();

				// the Place Holder takes on the original size and location of the ADView
				restoreSize(m_PlaceHolder);
			}
			// Posted to the UI thread, which then sleeps 250 ms before expanding.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(250);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					expandAd();
				}
			});
		}
		else if (url.indexOf("mm4rm=collapse") > 0)
		{
			mm4rmCollapse();
		}
	}
	
	/**
	 * Guarded like an expand; the dismiss is posted after 250 ms, and the restore happens in
	 * onDetachedFromWindow, which clears m_Closing through restoreAdView.
	 */
	private void mm4rmCollapse()
	{
		synchronized (this)
		{
			if (m_Closing)
			{
				Log.d("AdLayout","Collapse: already closing");
				return;
			}
			if (m_Expanded == null)
			{
				Log.d("AdLayout","Collapse: already closed -- ignore");
				return;
			}
			m_Closing = true;
		}
		Log.d("AdLayout","Collapse");
		post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(250);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				if (m_Expanded != null)m_Expanded.dismiss();
			}
		});
	}

	class ADView extends WebView
	{
		public ADView(Context context)
		{
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// BACK while expanded starts a collapse, and the event is still passed on to the
			// WebView.
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
				{
					if (m_Expanded != null)
					{
						Log.d("AdLayout","BACK key closes Popup WebView");
						mm4rmCollapse();
					}
				}
					break;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// When the WebView grows while expanded, the popup is resized to the root's width and
			// height at the client top.
			if (m_Expanded != null && h > oldh)
			{
				TorrozaAdLayout.this.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (m_Expanded != null)
						{
							View root = getRootView();
							m_Expanded.update(0, m_ClientAreaTop, root.getWidth(), root.getHeight(), true);
						}
					}
				});
			}
		}

		/*
		 * Restores the ADView into the layout when the expanded popup
		 * is detached, e.g. after the BACK key closed it.
		 */
		@Override
		protected void onDetachedFromWindow()
		{
			super.onDetachedFromWindow();
			synchronized (TorrozaAdLayout.this)
			{
				// expandAd's removeView detaches the WebView while m_Expanding is still set, and
				// this check skips that case.
				if (m_Expanding || m_Expanded == null)return;
				if (!m_Closing)
				{
					m_Closing = true;
					Log.d("AdLayout","BACK Key");
				}
			}
			TorrozaAdLayout.this.post(new Runnable()
			{
				@Override
				public void run()
				{
					restoreAdView();
				}
			});
		}
	}
}
