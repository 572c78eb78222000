/*
 * Refreshes the app widgets once for each start request, then stops itself; binding is not
 * supported.
 */
package com.solberix.tracker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Refreshes the widgets once, then stops.
 */
public class UpdateWidgetService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		ApplicationPeriodTrackerLite.updateWidget(this);
		// Stopping by startId leaves the service running if a newer start request has arrived
		// since this one.
		stopSelf(startId);

		return (START_NOT_STICKY);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return (null);
	}
}
