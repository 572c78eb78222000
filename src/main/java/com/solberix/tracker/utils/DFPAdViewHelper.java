package com.solberix.tracker.utils;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * Builds the DFP banner views of the lite screens.
 */
public class DFPAdViewHelper
{
	private static final String BANNER_AD_ID = "/solberix/lite_banner";
	private static final String CALENDAR_AD_ID = "/solberix/lite_calendar_banner";

	private static final DFPAdViewHelper sharedInstance = new DFPAdViewHelper();

	public static DFPAdViewHelper getSharedInstance()
	{
		return (sharedInstance);
	}

	public String getAdID(boolean isCalendarAd)
	{
		return (isCalendarAd ? CALENDAR_AD_ID : BANNER_AD_ID);
	}

	public PublisherAdView getAdView(Context context, String adId)
	{
		PublisherAdView adView = new PublisherAdView(context);
		adView.setAdUnitId(adId);

		return (adView);
	}

	/**
	 * The home page's native custom ad has no ad SDK here (only the banner stand-in), so there is
	 * nothing to load or release while the app is in the foreground.
	 */
	public void loadNativeCustomAd()
	{
	}

	public void unloadNativeCustomAd()
	{
	}
}
