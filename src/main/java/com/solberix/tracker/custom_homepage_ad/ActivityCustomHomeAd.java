/*
 * Shows the web page named by the "ad_url" intent extra in an in-app WebView with JavaScript and
 * DOM storage on. The left and right title-bar buttons step back and forward through the WebView's
 * history, and their clickability is recomputed after each page finishes loading. The back key
 * also walks that history before leaving the activity. Other handlers share the current page URL
 * as plain text or load the "ad_sponsor_url" extra in the same view.
 */
package com.solberix.tracker.custom_homepage_ad;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

public class ActivityCustomHomeAd extends SuperActivity
{
	private WebView adWebView;
	private String adUrl;
	private String adSponsorUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.activity_custom_home_ad);
    	
    	// Both buttons start unclickable because there is no history yet; onPageFinished turns
    	// them on as history grows.
    	findViewById(R.id.imagebutton_left).setClickable(false);
    	findViewById(R.id.imagebutton_right).setClickable(false);
    	
    	adWebView = (WebView)findViewById(R.id.webView_cha_ad);
        adWebView.getSettings().setJavaScriptEnabled(true);
        adWebView.getSettings().setDomStorageEnabled(true);
    	adWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				
			}
		});
    	adWebView.setWebViewClient(new WebViewClient()
		{
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String urlString)
    		{
    			// Returning false keeps link navigation inside this WebView instead of handing the
    			// URL to another app.
    			return false;
    		}
    		
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// The null checks let this run against a layout that lacks either button.
				View leftButton = findViewById(R.id.imagebutton_left);
				if(adWebView.canGoBack())
				{
					if(leftButton != null)
						leftButton.setClickable(true);
				}
				else
				{
					if(leftButton != null)
						leftButton.setClickable(false);
				}
				
				View rightButton = findViewById(R.id.imagebutton_right);
				if(adWebView.canGoForward())
				{
					if(rightButton != null)
						rightButton.setClickable(true);
				}
				else
				{
					if(rightButton != null)
						rightButton.setClickable(false);
				}
			}
		});
    	Bundle extras = getIntent().getExtras();
		// Without extras no page is loaded, and adUrl and adSponsorUrl stay null.
		if(extras != null)
		{
			adUrl = extras.getString("ad_url");
			adSponsorUrl = extras.getString("ad_sponsor_url");
			
    		adWebView.loadUrl(adUrl);
		}
	}
	
	@Override
	protected void onResume()
	{
		displayLogs("onResume");
		
		super.onResume();
		
		// Reads the current skin name and then applies it to the title bar and logo each time the
		// activity returns to the foreground.
		applySkin();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_cha_title_bar);
		
    	setBackgroundById(R.id.imageview_cha_title_logo);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Only when the WebView has no earlier page does the key fall through to the default
	    // handling, which leaves the activity.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && adWebView.canGoBack())
	    {
	    	adWebView.goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	public void homeClick(View button)
	{
		// This leaves the screen at once, whatever web history exists, because it bypasses
		// onKeyDown.
		onBackPressed();
	}
	
	public void onLeftClick(View button)
	{
		if(adWebView.canGoBack())
			adWebView.goBack();
	}
	public void onRightClick(View button)
	{
		if(adWebView.canGoForward())
			adWebView.goForward();
	}
	
	public void onShareClick(View button)
	{
		// The URL shared is the page shown now, which differs from adUrl once the user has
		// followed links.
		String urlPath = adWebView.getUrl();
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, urlPath);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Share via"));
	}
	public void onAdvertiserHereClick(View button)
	{
		// The sponsor page is added to the same history, so back returns to the previous page.
		adWebView.loadUrl(adSponsorUrl);
	}
}
