/*
 * Shows the current count on the home screen and routes to the other screens. updateDayCount
 * rebuilds the count on every resume and on each local "UpdateCDHomepage" broadcast, using
 * pregnancy state, the cycle day and the widget's update info. onCreate and onDestroy set and
 * clear the application's home-created flag and register and unregister the receiver as pairs.
 * Lite builds set up ad requests once, and each resume redraws the custom ad bubble.
 */
package com.solberix.tracker.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.custom_homepage_ad.ActivityCustomHomeAd;
import com.solberix.tracker.custom_homepage_ad.CHABubbleRelativeLayout;
import com.solberix.tracker.custom_homepage_ad.CHAEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.ttc.chart.ActivityTTCChart;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.Map;

/**
 * The home screen: today's period day or the days to the next period (the days to the baby in
 * pregnancy mode), and the way to the top-level screens.
 */
public class ActivityHome extends SuperActivity
{
	private final BroadcastReceiver updateCDReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateDayCount();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);

		// Cleared again in onDestroy, so the flag is true only while this screen exists.
		ApplicationPeriodTrackerLite.setIsHomePageCreated(true);
		LocalBroadcastManager.getInstance(this).registerReceiver(updateCDReceiver, new IntentFilter("UpdateCDHomepage"));

		if (ApplicationPeriodTrackerLite.isLite())
			createAdRequests();
	}

	/** The lite banners' requests: the consent form asks in the EEA until the user has chosen, later starts reuse the choice. */
	private void createAdRequests()
	{
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);

		// The custom form is shown when the stored flag asks for consent or when the location is
		// known to be outside the EEA. Otherwise the requests are built from the consent status
		// already stored.
		if (ApplicationPeriodTrackerLite.getAdsNeedsToGetConsent() || !consentInformation.isRequestLocationInEeaOrUnknown())
			showCustomConsentForm();
		else
		{
			// Any status other than PERSONALIZED, including UNKNOWN, makes both requests
			// non-personalized.
			boolean isNotPersonalized = (consentInformation.getConsentStatus() != ConsentStatus.PERSONALIZED);

			ApplicationPeriodTrackerLite.setEEAConsentForMediationSDKs(this);
			ApplicationPeriodTrackerLite.createAdRequestForEUWithConsent(isNotPersonalized);
			ApplicationPeriodTrackerLite.createCalendarAdRequestForEUWithConsent(isNotPersonalized);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
		updateDayCount();
		updateCustomHomeAd();

		// GONE rather than INVISIBLE, so a hidden button takes no space; both checks rerun on
		// every resume.
		findViewById(R.id.button_home_social).setVisibility(CommonUtils.canShowSocial() ? View.VISIBLE : View.GONE);
		findViewById(R.id.button_home_ttc_chart).setVisibility(TTCManager.isTTCModeEnabled() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateCDReceiver);
		ApplicationPeriodTrackerLite.setIsHomePageCreated(false);
		super.onDestroy();
	}

	private void updateDayCount()
	{
		TextView dayCount = findViewById(R.id.textview_home_day_count);
		TextView dayLabel = findViewById(R.id.textview_home_day_label);
		TextView cycleDay = findViewById(R.id.textview_home_cycle_day);
		int cycleDayNumber = PeriodUtils.getCycleDayNumber();

		// Reset on every call so the late-period colour set below does not persist after the count
		// changes.
		dayCount.setTextColor(0xFF3D0E00);

		// Pregnancy mode is checked first and overrides the cycle; a cycle day of 0 blanks the
		// count and shows the no-period label.
		if (PregnancyModeManager.isPregnancyMode())
		{
			dayCount.setText(String.valueOf(PregnancyModeManager.getDaysToBaby()));
			dayLabel.setText(R.string.activity_home_days_to_baby);
		}
		else if (cycleDayNumber == 0)
		{
			dayCount.setText("");
			dayLabel.setText(R.string.activity_home_no_period);
		}
		else
		{
			Map<String, Object> updateInfo = ApplicationPeriodTrackerLite.getWidgetUpdateInfo();
			// The widget info supplies the count and whether it is a period day; for example,
			// day_count −2 with is_period_status false reads as days left and turns red.
			int days = (Integer) updateInfo.get("day_count");

			dayCount.setText(String.valueOf(days));
			dayLabel.setText((Boolean) updateInfo.get("is_period_status") ? R.string.activity_home_period_day : R.string.activity_home_days_left);

			// A late period (negative days left) is shown in red, as on the widget.
			if (days < 0)
				dayCount.setTextColor(0xFFA3010D);
		}

		cycleDay.setText(getString(R.string.activity_home_cycle_day, cycleDayNumber));
		// Needs both the home setting and a cycle day above 0, so with no logged period the line
		// stays hidden even in pregnancy mode.
		cycleDay.setVisibility((ApplicationPeriodTrackerLite.getShowDayCycleHomePage() && cycleDayNumber > 0) ? View.VISIBLE : View.GONE);
	}

	/** The teaser of the remote-config custom ad, until it is tapped. */
	private void updateCustomHomeAd()
	{
		Map<String, String> ad = DFPAdViewHelper.getSharedInstance().getNativeCustomAd();
		CHABubbleRelativeLayout bubble = findViewById(R.id.layout_home_cha_bubble);

		// The bubble appears only for a loaded ad whose ad_id has not been tapped yet.
		if (ad != null && !CHAEngine.getInstance().isAdClicked(ad.get("ad_id")))
		{
			bubble.setParameters(ad.get("ad_message"), "#FFFFFFFF", 14, 10, "#FF4A8000");
			bubble.setVisibility(View.VISIBLE);
		}
		else
			bubble.setVisibility(View.GONE);
	}

	public void customHomeAdClick(View v)
	{
		Map<String, String> ad = DFPAdViewHelper.getSharedInstance().getNativeCustomAd();

		// Marked before leaving, so updateCustomHomeAd keeps the bubble hidden on return; the view
		// is also hidden at once.
		CHAEngine.getInstance().setAdAsClicked(ad.get("ad_id"));
		v.setVisibility(View.GONE);
		startActivity(new Intent(this, ActivityCustomHomeAd.class).putExtra("ad_url", ad.get("ad_url")).putExtra("ad_sponsor_url", ad.get("ad_sponsor_url")));
	}

	public void calendarClick(View v)
	{
		startActivity(new Intent(this, ActivityCalendar.class));
	}

	public void periodSummaryClick(View v)
	{
		startActivity(new Intent(this, ActivityPeriodSummary.class));
	}

	public void settingsClick(View v)
	{
		startActivity(new Intent(this, ActivitySettings.class));
	}

	public void socialClick(View v)
	{
		startActivity(new Intent(this, TurboLinksSocialActivity.class));
	}

	public void ttcChartClick(View v)
	{
		startActivity(new Intent(this, ActivityTTCChart.class));
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_home_titlebar);
		setBackgroundById(R.id.button_home_calendar);
		setBackgroundById(R.id.button_home_period_summary);
		setBackgroundById(R.id.button_home_settings);
		setBackgroundById(R.id.button_home_social);
		setBackgroundById(R.id.button_home_ttc_chart);
	}
}
