package com.solberix.tracker.lifestyle;

public class FitbitWebServiceEngine
{
	private static final FitbitWebServiceEngine instance = new FitbitWebServiceEngine();

	public static FitbitWebServiceEngine getInstance()
	{
		return (instance);
	}

	// No Fitbit account is linked in this edition, so a user state change has nothing to refresh.
	public void processUserStateChange()
	{
	}
}
