package com.solberix.tracker;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The home screen widget: today's cycle day or days left, or the pregnancy week and day.
 */
public class MyWidgetProvider extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		ApplicationPeriodTrackerLite.updateWidget(context);
	}
}
