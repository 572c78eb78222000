// Stand-in for the Google Mobile Ads SDK (not served here): a banner that shows a plain "Ad" box
// once an ad request is loaded, and tells its listener that the ad loaded.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;

public class PublisherAdView extends FrameLayout
{
	private AdListener adListener;
	private boolean destroyed;

	public PublisherAdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void loadAd(PublisherAdRequest request)
	{
		if (destroyed || request == null)
			return;
		removeAllViews();
		TextView box = new TextView(getContext());
		box.setText("Ad");
		box.setGravity(Gravity.CENTER);
		box.setTextColor(Color.DKGRAY);
		box.setBackgroundColor(Color.LTGRAY);
		// The banner size: 320 x 50 dp
		float density = getResources().getDisplayMetrics().density;
		addView(box, new LayoutParams((int) (320 * density), (int) (50 * density), Gravity.CENTER_HORIZONTAL));
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (adListener != null && !destroyed)
					adListener.onAdLoaded();
			}
		});
	}

	public void resume()
	{
	}

	public void pause()
	{
	}

	public void destroy()
	{
		destroyed = true;
		removeAllViews();
	}
}
