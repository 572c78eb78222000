package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;

/**
 * Base of the app's screens: skin, logs, the common dialogs and the ads consent form.
 */
public class SuperActivity extends FragmentActivity
{
	protected String skinName = ApplicationPeriodTrackerLite.THEME_DEFAULT;
	protected boolean showLogs = false;

	private BroadcastReceiver companionAlertNotificationReceiver;

	public void displayLogs(String message)
	{
		DisplayLogger.instance().debugLog(showLogs, getClass().getSimpleName(), message);
	}

	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
	}

	/**
	 * Gives the view the skin's button background if it is a button, else the skin's title bar
	 * background.
	 */
	public void setBackgroundById(int viewId)
	{
		View view = findViewById(viewId);

		if (view != null)
		{
			boolean isButton = (view instanceof Button || view instanceof ImageButton);
			Object background = SkinHelper.getAssets(skinName + (isButton ? "button" : "titlebar"));

			if (background != null)
				view.setBackgroundResource((Integer) background);
		}
	}

	public AlertDialog getDialogNeutral(String title, String message, String button, DialogInterface.OnClickListener listener)
	{
		return (new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton(button, listener)
				.create());
	}

	/**
	 * One instance, so that the screens can unregister what they registered. Shows the alert that
	 * the broadcast carries ("title", "message").
	 */
	public BroadcastReceiver getCompanionAlertNotificationReceiver()
	{
		if (companionAlertNotificationReceiver == null)
		{
			companionAlertNotificationReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					getDialogNeutral(intent.getStringExtra("title"), intent.getStringExtra("message"), getString(android.R.string.ok), null).show();
				}
			};
		}

		return (companionAlertNotificationReceiver);
	}

	public void jumpToGetStarted()
	{
		Intent intent = new Intent(this, ActivityGetStarted.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Outside the EEA the ads need no consent. Inside it (or where unknown) the user picks
	 * personalised or non-personalised ads, and the ad requests and mediation SDKs follow.
	 */
	public void showCustomConsentForm()
	{
		final ConsentInformation consentInformation = ConsentInformation.getInstance(this);

		if (!consentInformation.isRequestLocationInEeaOrUnknown())
		{
			ApplicationPeriodTrackerLite.setNotEEAConsentForMediationSDKs(this);
			ApplicationPeriodTrackerLite.createAdRequest();
			ApplicationPeriodTrackerLite.createCalendarAdRequest();
			ApplicationPeriodTrackerLite.setAdsNeedsToGetConsent(false);
		}
		else
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					boolean isNotPersonalized = (which != DialogInterface.BUTTON_POSITIVE);

					consentInformation.setConsentStatus(isNotPersonalized ? ConsentStatus.NON_PERSONALIZED : ConsentStatus.PERSONALIZED);
					ApplicationPeriodTrackerLite.setEEAConsentForMediationSDKs(SuperActivity.this);
					ApplicationPeriodTrackerLite.createAdRequestForEUWithConsent(isNotPersonalized);
					ApplicationPeriodTrackerLite.createCalendarAdRequestForEUWithConsent(isNotPersonalized);
					ApplicationPeriodTrackerLite.setAdsNeedsToGetConsent(false);
				}
			};

			new AlertDialog.Builder(this)
					.setTitle(R.string.consent_title)
					.setMessage(R.string.consent_message)
					.setPositiveButton(R.string.consent_personalized, listener)
					.setNegativeButton(R.string.consent_non_personalized, listener)
					.setCancelable(false)
					.show();
		}
	}
}
