/*
 * Shared logger writing debug lines to logcat only when enabled; String.valueOf turns a null
 * message into "null".
 */
package com.solberix.tracker.utils;

import android.util.Log;

public class DisplayLogger
{
	private static final DisplayLogger logger = new DisplayLogger();

	public static DisplayLogger instance()
	{
		return (logger);
	}

	public void debugLog(boolean enabled, String tag, String message)
	{
		if (enabled)
			Log.d(tag, String.valueOf(message));
	}
}
