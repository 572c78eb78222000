package com.solberix.tracker.engines;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

public class SocialEngine
{
	// Keeps the user state, which the next start reads to decide whether to log in again.
	public static void receivedUserStateChange()
	{
		ApplicationPeriodTrackerLite.saveSocialState();
	}
}
