/*
 * Tracks whether the app is in the foreground by counting started activities in
 * ApplicationPeriodTrackerLite, and keeps which activity is on top.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

/**
 * Counts the started activities: the first one to start after none were (or at launch) resumes
 * the app, the last one to stop sends it to the background.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks
{
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		// The activity is counted first, then the resume work runs only when the app reports it
		// came back from the background.
		ApplicationPeriodTrackerLite.increaseOpenActivities();

		if (ApplicationPeriodTrackerLite.isFromBackground())
			ApplicationPeriodTrackerLite.performResumeOperation();
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		ApplicationPeriodTrackerLite.setAppTopMostActivity(activity);
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		ApplicationPeriodTrackerLite.decreaseOpenActivities();

		// When the last started activity stops, the count going from 1 to 0, the pause time is
		// stored and the background work runs.
		if (ApplicationPeriodTrackerLite.getOpenActivities() == 0)
		{
			ApplicationPeriodTrackerLite.setAppPaused(System.currentTimeMillis());
			ApplicationPeriodTrackerLite.performToBackgroundOperation();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		// Cleared only when the destroyed activity is still the stored one, so a newer top
		// activity is kept.
		if (ApplicationPeriodTrackerLite.getAppTopMostActivity() == activity)
			ApplicationPeriodTrackerLite.setAppTopMostActivity(null);
	}
}
