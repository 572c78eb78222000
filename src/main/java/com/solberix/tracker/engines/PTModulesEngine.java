package com.solberix.tracker.engines;

import com.solberix.tracker.custom_homepage_ad.CHAEngine;

// Starts and stops the engines that run while the app is in the foreground.
public class PTModulesEngine
{
	public static void startEnginges()
	{
		UserAccountEngine.start();
		CHAEngine.getInstance().start();
	}

	public static void stopEngines()
	{
		UserAccountEngine.stop();
		CHAEngine.getInstance().stop();
	}
}
