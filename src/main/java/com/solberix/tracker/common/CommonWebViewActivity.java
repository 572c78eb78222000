/*
 * Loads the URL from the "external_url" extra into a WebView with JavaScript enabled and puts each
 * finished page's title in the title bar; skin backgrounds are applied in onResume, so a skin
 * changed while away shows on return.
 */
package com.solberix.tracker.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * Shows a page from outside the app's sites ("external_url"); its links open in the same view.
 */
public class CommonWebViewActivity extends SuperActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_common_web_view);

		WebView webView = findViewById(R.id.webview_common);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			// Runs after every page load, followed links included, so the title tracks the page
			// shown.
			@Override
			public void onPageFinished(WebView view, String url)
			{
				((TextView) findViewById(R.id.textview_common_web_view_title)).setText(view.getTitle());
			}
		});
		webView.loadUrl(getIntent().getStringExtra("external_url"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	public void backClick(View v)
	{
		// Acts like the system back key.
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_common_web_view_titlebar);
		setBackgroundById(R.id.button_common_web_view_back);
	}
}
