/*
 * Robolectric tests of behaviour beyond a single screen. They cover the home screen refreshing
 * when data changes, the account engine stopping in the background and restarting in the
 * foreground against a local server, and the widget's cycle and pregnancy text. A daily custom
 * alarm that posts its notification is also tested. State is reset before each test and periods
 * are inserted straight into the database.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.text;
import static com.solberix.tracker.AppState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solberix.standin.StandInServer;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NotificationsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RunningAppTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so each test reads today's date once, when its
	 * instance is built.
	 */
	private final int today = CommonUtils.getTodayYyyyMmDd();

	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
	}

	private static void addPeriodStart(int yyyymmdd)
	{
		// Type 0 with equal start and end dates marks a single period-start day.
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, yyyymmdd, yyyymmdd));
	}

	@Test
	public void homeRefreshesWhenAPeriodStartIsAdded()
	{
		// A start 15 days ago puts home in countdown mode, shown by its label.
		addPeriodStart(CalendarViewUtils.addDays(today, -15));
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		assertEquals("Days until your next period", text(home, R.id.textview_home_day_label));

		// The activity is not recreated: idling the looper lets home pick up the new row, and
		// today now counts as period day 1.
		addPeriodStart(today);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", text(home, R.id.textview_home_day_count));
		assertEquals("Period day", text(home, R.id.textview_home_day_label));
	}

	@Test
	public void backgroundStopsAndForegroundStartsTheEngines() throws Exception
	{
		// The server is stopped in finally so a failed assertion doesn't leave it running.
		final StandInServer server = StandInServer.start();
		try
		{
			// Directing the development server type to this server and saving backup credentials
			// makes the home screen's start send one sign-in request.
			CommonUtils.developmentServer = server.getBaseUrl();
			ApplicationPeriodTrackerLite.serverType = "Development";
			ApplicationPeriodTrackerLite.saveEmailForBackup("ann@mail.example");
			ApplicationPeriodTrackerLite.savePasswordForBackup("secret");
			ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
			// waitFor polls until the engine reports invalid status, which happens after exactly
			// one logged request.
			waitFor(() -> UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_INVALID);
			assertEquals(1, server.getRequestLog().size());

			// Pausing and stopping the activity resets the engine status to unknown.
			home.pause().stop();
			assertEquals(User_Status.PTSGENGINE_USER_STATUS_UNKNOWN, UserAccountEngine.getStatus());

			home.start().resume();
			// Resuming sends a second request. Its first 18 characters, "POST sessions.json", are
			// compared.
			waitFor(() -> server.getRequestLog().size() == 2);
			assertEquals("POST sessions.json", server.getRequestLog().get(1).substring(0, 18));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void widgetShowsTheCycleDayAndInPregnancyTheWeekAndDay()
	{
		// A start two days ago makes today cycle day 3 (day 1, day 2, today).
		addPeriodStart(CalendarViewUtils.addDays(today, -2));
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int widgetId = shadowOf(manager).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		assertEquals("3", widgetText(widgetId, R.id.textview_widget_day));

		// A due date 270 days ahead is 10 days into a 280-day term, shown as week 1, day 3.
		PregnancyModeManager.addPregnancyPeriodToDb(CalendarViewUtils.addDays(today, 270));
		PregnancyModeManager.setPregnancyMode(true);
		// The widget is not redrawn on its own here; updateWidget refreshes it before the text is
		// read.
		ApplicationPeriodTrackerLite.updateWidget(app);
		assertEquals("W1", widgetText(widgetId, R.id.textview_widget_pregnancy_weeks));
		assertEquals("D3", widgetText(widgetId, R.id.textview_widget_pregnancy_days));
	}

	private String widgetText(int widgetId, int viewId)
	{
		// Reads the view Robolectric inflated for the widget id and returns the text of one of its
		// TextViews.
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
		return ((TextView) widget.findViewById(viewId)).getText().toString();
	}

	@Test
	public void customDailyAlarmFiresAlarmReceiverWhichPostsItsNotification() throws Exception
	{
		// Schedules the custom alert with its message text; the check below confirms it repeats
		// once a day.
		NotificationsUtils.dailyCustomAlert(7, 11, 59, Calendar.PM, "Take the pill", app);
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

		// Sending the alarm's PendingIntent by hand runs its receiver, and idling lets the
		// notification be posted before its title and text are read from the extras.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Daily Alarm", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Take the pill", notification.extras.getString(Notification.EXTRA_TEXT));
	}
}
