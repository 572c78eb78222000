package com.solberix.tracker.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solberix.tracker.AlarmReceiver;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.PeriodUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The period, fertility and ovulation alarms. Each kind has 6 slots (ApplicationPeriodTrackerLite
 * get/setAlarmPeriod|Fertility|Ovulation): slot n rings n days before the predicted day, at the
 * time it holds ("HH:mm", 24 hours); an empty slot is off.
 */
public class ActivityAlert
{
	private static final int PERIOD = 0;
	private static final int FERTILITY = 1;
	private static final int OVULATION = 2;
	private static final int SLOTS = 6;

	private static final int[] TITLES = { R.string.alarm_period_title, R.string.alarm_fertility_title, R.string.alarm_ovulation_title };
	private static final int[] TEXTS = { R.string.alarm_period_text, R.string.alarm_fertility_text, R.string.alarm_ovulation_text };

	public static void refreshAlarms(Context context)
	{
		refresh(context, PERIOD);
		refresh(context, FERTILITY);
		refresh(context, OVULATION);
	}

	public static void refreshPeriodAlarms()
	{
		refresh(ApplicationPeriodTrackerLite.getInstance(), PERIOD);
	}

	public static void refreshFertilityAlarms()
	{
		refresh(ApplicationPeriodTrackerLite.getInstance(), FERTILITY);
	}

	public static void refreshOvulationAlarms()
	{
		refresh(ApplicationPeriodTrackerLite.getInstance(), OVULATION);
	}

	public static String getSlot(int kind, int slot)
	{
		if (kind == PERIOD)
			return (ApplicationPeriodTrackerLite.getAlarmPeriod(slot));
		else if (kind == FERTILITY)
			return (ApplicationPeriodTrackerLite.getAlarmFertility(slot));
		else
			return (ApplicationPeriodTrackerLite.getAlarmOvulation(slot));
	}

	/**
	 * Each slot is set for the first of the predicted days (this cycle's, then the next one's)
	 * whose ring time is still ahead, and cancelled when it is off or none is.
	 */
	private static void refresh(Context context, int kind)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ArrayList<Calendar> predictedDays = getPredictedDays(kind);

		for (int slot = 0; slot < SLOTS; slot++)
		{
			String time = getSlot(kind, slot);
			Intent intent = new Intent(context, AlarmReceiver.class);
			long fireTime = 0;

			if (time.length() > 0)
			{
				String[] hourMinute = time.split(":");

				for (Calendar day : predictedDays)
				{
					Calendar fireDate = (Calendar) day.clone();
					fireDate.add(Calendar.DATE, -slot);
					fireDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
					fireDate.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
					fireDate.set(Calendar.SECOND, 0);
					fireDate.set(Calendar.MILLISECOND, 0);

					if (fireDate.getTimeInMillis() > System.currentTimeMillis())
					{
						fireTime = fireDate.getTimeInMillis();
						intent.putExtra("title", context.getString(TITLES[kind]));
						intent.putExtra("text", context.getString(TEXTS[kind], DateFormat.getDateInstance(DateFormat.LONG).format(day.getTime())));
						intent.putExtra("not_id", 5545 + kind * 1000);
						intent.putExtra("type", "1");
						break;
					}
				}
			}

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 5000 + kind * 100 + slot, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (fireTime > 0)
				alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent);
			else
				alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * The predicted days of this cycle and the next: none before the first period start, nor in
	 * pregnancy (the last start is then of type 3).
	 */
	private static ArrayList<Calendar> getPredictedDays(int kind)
	{
		ArrayList<Calendar> days = new ArrayList<Calendar>();
		Periods lastStart = PeriodUtils.getCurrentCycleStart();

		if (lastStart != null)
		{
			Calendar nextStart = PeriodUtils.getProjectedPeriodDateAfterPeriod(lastStart.getYyyymmdd());
			int nextStartYmd = CalendarViewUtils.getYyyymmddFromCalendar(nextStart);

			if (kind == PERIOD)
			{
				days.add(nextStart);
				days.add(PeriodUtils.getProjectedPeriodDateAfterPeriod(nextStartYmd));
			}
			else
			{
				boolean isTTC = TTCManager.isTTCModeEnabled();

				days.add(CalendarViewUtils.getCalendarFromYyyymmdd(PeriodUtils.getOvulationYyyymmddForPeriod(lastStart.getYyyymmdd(), isTTC)));
				days.add(CalendarViewUtils.getCalendarFromYyyymmdd(PeriodUtils.getOvulationYyyymmddForPeriod(nextStartYmd, isTTC)));

				// The fertile window opens 5 days before ovulation (as isFertileDay counts it)
				if (kind == FERTILITY)
				{
					for (Calendar day : days)
						day.add(Calendar.DATE, -5);
				}
			}
		}

		return (days);
	}
}
