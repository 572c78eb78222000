package com.solberix.tracker.utils;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the DFP banner views of the lite screens.
 */
public class DFPAdViewHelper
{
	private static final String BANNER_AD_ID = "/solberix/lite_banner";
	private static final String CALENDAR_AD_ID = "/solberix/lite_calendar_banner";

	private static final String[] NATIVE_CUSTOM_AD_KEYS = {"ad_id", "ad_message", "ad_url", "ad_sponsor_url"};

	private static final DFPAdViewHelper sharedInstance = new DFPAdViewHelper();

	private Map<String, String> nativeCustomAd;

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
	 * The home page's custom ad is the one remote config names under "custom_home_" + each key
	 * ("custom_home_ad_id", ...); there is none while it names no id.
	 */
	public void loadNativeCustomAd()
	{
		Map<String, String> ad = new HashMap<String, String>();

		for (String key : NATIVE_CUSTOM_AD_KEYS)
			ad.put(key, ApplicationPeriodTrackerLite.mFirebaseRemoteConfig.getString("custom_home_" + key));

		nativeCustomAd = (ad.get("ad_id").length() > 0 ? ad : null);
	}

	public void unloadNativeCustomAd()
	{
		nativeCustomAd = null;
	}

	public Map<String, String> getNativeCustomAd()
	{
		return (nativeCustomAd);
	}
}
