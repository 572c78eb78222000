/*
 * Tests alarm reminders against Robolectric's ShadowAlarmManager and ShadowNotificationManager.
 * The add helper fills the notifications screen's kind spinner, time picker, number picker and
 * text, then presses add; row reads back a listed entry's text. One test adds a period alarm and a
 * weekly alarm, checks their trigger time and list text, deletes the weekly one and fires the
 * period one to get a notification. The other calls NotificationsUtils.weeklyCustomAlert directly
 * to check that a weekday already past this week moves to the next week.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solberix.tracker.activity.ActivityNotifications;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NotificationsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the app's AlarmManager; alarms set by the code under test are read back from it.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
	}

	private static void add(ActivityNotifications screen, int kind, int number, String text)
	{
		((Spinner) screen.findViewById(R.id.spinner_notifications_kind)).setSelection(kind);
		// Idling the main looper delivers the spinner's selection to its listener before the other
		// fields are filled, so the kind is chosen first.
		shadowOf(Looper.getMainLooper()).idle();
		((TimePicker) screen.findViewById(R.id.timepicker_notifications)).setCurrentHour(8);
		((TimePicker) screen.findViewById(R.id.timepicker_notifications)).setCurrentMinute(30);
		((NumberPicker) screen.findViewById(R.id.numberpicker_notifications)).setValue(number);
		((TextView) screen.findViewById(R.id.edittext_notifications_text)).setText(text);
		// Every alarm added here uses 08:30, so the trigger time and row texts below end in 08:30.
		screen.findViewById(R.id.button_notifications_add).performClick();
	}

	private static String row(ActivityNotifications screen, int index)
	{
		return ((TextView) ((ViewGroup) screen.findViewById(R.id.layout_notifications_list)).getChildAt(index).findViewById(R.id.textview_date)).getText().toString();
	}

	@Test
	public void periodAndWeeklyAlarmsAreSetListedDeletableAndFire() throws Exception
	{
		int today = CommonUtils.getTodayYyyyMmDd();
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, today, CalendarViewUtils.addDays(today, -10)));
		ActivityNotifications screen = Robolectric.buildActivity(ActivityNotifications.class).setup().get();

		add(screen, 0, 2, "");
		Calendar ring = CalendarViewUtils.getCalendarFromYyyymmdd(CalendarViewUtils.addDays(today, 16));
		ring.set(Calendar.HOUR_OF_DAY, 8);
		ring.set(Calendar.MINUTE, 30);
		// The period alarm for 2 days before must ring 16 days after today at 08:30, matched to
		// the millisecond.
		assertEquals(ring.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
		// Kind 4 with number 2 is listed as Monday, matching Calendar.MONDAY being 2; the comma in
		// the text shows as a space in the row.
		add(screen, 4, 2, "Pill, blue");
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals("Period, Days before 2, 08:30", row(screen, 0));
		assertEquals("Weekly, On Monday, 08:30, Pill  blue", row(screen, 1));

		((ViewGroup) screen.findViewById(R.id.layout_notifications_list)).getChildAt(1).findViewById(R.id.textview_cycle).performClick();
		// Tapping the weekly row's cycle view deletes it, leaving no custom alarms in preferences
		// and one scheduled alarm, the period one.
		assertNull(NotificationsUtils.getCustomAlarmsFromPreferences());
		ScheduledAlarm periodAlarm = alarms.peekNextScheduledAlarm();
		assertEquals(1, alarms.getScheduledAlarms().size());

		// Sending the alarm's PendingIntent and idling the looper posts a notification titled
		// Period alarm.
		periodAlarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Period alarm", notification.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void weeklyAlarmForADayPastThisWeekRingsNextWeek()
	{
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// Yesterday's weekday has already passed this week, so the alarm lands seven days after
		// yesterday; for example, yesterday Tuesday gives next Tuesday, six days from today.
		NotificationsUtils.weeklyCustomAlert(9, yesterday.get(Calendar.DAY_OF_WEEK), 0, 0, Calendar.AM, "Pill");

		Calendar ring = Calendar.getInstance();
		ring.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(CalendarViewUtils.addDays(CalendarViewUtils.getYyyymmddFromCalendar(yesterday), 7), CalendarViewUtils.getYyyymmddFromCalendar(ring));
	}
}
