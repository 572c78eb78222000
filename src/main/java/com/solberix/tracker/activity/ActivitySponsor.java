/*
 * Hands the whole database as XML to the deluxe edition, or opens its store page when that edition
 * is not installed.
 */
package com.solberix.tracker.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

/**
 * Moves the data to the deluxe edition: its start screen gets the database as XML (extras
 * "deluxe_export" and "export", which it imports). Without the deluxe edition its store page
 * opens.
 */
public class ActivitySponsor extends SuperActivity
{
	private static final String DELUXE_PACKAGE = "com.solberix.tracker.deluxe";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sponsor);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	public void exportClick(View v)
	{
		// getLaunchIntentForPackage returns null when no launchable activity of that package is
		// installed.
		Intent intent = getPackageManager().getLaunchIntentForPackage(DELUXE_PACKAGE);

		try
		{
			if (intent == null)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DELUXE_PACKAGE)));
			}
			else
			{
				// The flag marks the launch as an export and "export" carries the XML text.
				intent.putExtra(ApplicationPeriodTrackerLite.DELUXE_EXPORT, true);
				intent.putExtra("export", ApplicationPeriodTrackerLite.getDatabaseUtilities().databaseToXml());
				startActivity(intent);
			}
		}
		catch (ActivityNotFoundException e)
		{
			// No app for the market link, or a failing deluxe launch, only logs the error; the
			// user sees nothing.
			e.printStackTrace();
		}
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_sponsor_titlebar);
		setBackgroundById(R.id.button_sponsor_back);
		setBackgroundById(R.id.button_sponsor_export);
	}
}
