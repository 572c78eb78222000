package com.solberix.tracker.engines;

// Starts and stops the engines that run while the app is in the foreground.
public class PTModulesEngine
{
	public static void startEnginges()
	{
		UserAccountEngine.start();
	}

	public static void stopEngines()
	{
		UserAccountEngine.stop();
	}
}
