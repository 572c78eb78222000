package com.solberix.tracker.ttc.other;

import android.content.Context;
import android.util.AttributeSet;

import com.solberix.tracker.charts.activity.ChartWebView;

/**
 * The web view of the TTC chart. It takes no chart events: the page's answers that it needs (the
 * share images) come back through its "Android" interface as local broadcasts.
 */
public class TTCWebView extends ChartWebView
{
	public TTCWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void startupWebView(String url)
	{
		startupWebView(url, null);
	}
}
