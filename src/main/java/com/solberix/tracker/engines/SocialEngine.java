package com.solberix.tracker.engines;

public class SocialEngine
{
	// The social pages follow the user state through the engine's "UserState" broadcast.
	public static void receivedUserStateChange()
	{
	}
}
