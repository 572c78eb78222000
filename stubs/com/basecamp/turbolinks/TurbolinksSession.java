// Stand-in for Turbolinks Android (not served here): one shared WebView that visits URLs with
// full page loads inside the TurbolinksView last given, and reports the WebView's own events to
// the adapter last given. A link the page follows is proposed to the adapter as "advance".
package com.basecamp.turbolinks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TurbolinksSession
{
	private static TurbolinksSession defaultSession;

	private final WebView webView;
	private TurbolinksAdapter adapter;
	private boolean restoreWithCachedSnapshot;
	private boolean coldBoot = true;
	private boolean visitFailed;

	private TurbolinksSession(Context context)
	{
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				visitProposedToLocationWithAction(url, "advance");
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				visitFailed = false;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				if (adapter != null)
				{
					adapter.onPageFinished();
					if (!visitFailed)
					{
						adapter.visitCompleted();
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				visitFailed = true;
				if (adapter != null)
				{
					adapter.onReceivedError(errorCode);
				}
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
			{
				if (request.isForMainFrame())
				{
					visitFailed = true;
					if (adapter != null)
					{
						adapter.requestFailedWithStatusCode(errorResponse.getStatusCode());
					}
				}
			}
		});
	}

	public static TurbolinksSession getDefault(Context context)
	{
		if (defaultSession == null)
		{
			defaultSession = new TurbolinksSession(context);
		}
		return defaultSession;
	}

	public static void resetDefault()
	{
		defaultSession = null;
	}

	// The WebView reports on the main thread already, so the activity is not needed here.
	public TurbolinksSession activity(Activity activity)
	{
		return this;
	}

	public TurbolinksSession adapter(TurbolinksAdapter turbolinksAdapter)
	{
		adapter = turbolinksAdapter;
		return this;
	}

	public TurbolinksSession view(TurbolinksView turbolinksView)
	{
		if (webView.getParent() != turbolinksView)
		{
			if (webView.getParent() != null)
			{
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			turbolinksView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return this;
	}

	// The next visit keeps the page on show if it is already at that location.
	public TurbolinksSession restoreWithCachedSnapshot(boolean restore)
	{
		restoreWithCachedSnapshot = restore;
		return this;
	}

	public void visit(String location)
	{
		boolean restore = restoreWithCachedSnapshot && !coldBoot && location != null && location.equals(webView.getUrl());
		restoreWithCachedSnapshot = false;
		coldBoot = false;
		if (restore)
		{
			if (adapter != null)
			{
				adapter.visitCompleted();
			}
		}
		else
		{
			webView.loadUrl(location);
		}
	}

	public void visitProposedToLocationWithAction(String location, String action)
	{
		if (adapter != null)
		{
			adapter.visitProposedToLocationWithAction(location, action);
		}
	}

	public WebView getWebView()
	{
		return webView;
	}

	// The next visit loads its page again, snapshot or not.
	public void resetToColdBoot()
	{
		coldBoot = true;
	}
}
