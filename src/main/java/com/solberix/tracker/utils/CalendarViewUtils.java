package com.solberix.tracker.utils;

import android.text.format.DateUtils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers, and the data of the month the calendar shows: its notes, the logged period starts
 * and ends around it, the projected starts and each cycle's ovulation.
 */
public class CalendarViewUtils
{
	private static final HashMap<Integer, Ptnotes2> notes = new HashMap<Integer, Ptnotes2>();
	private static int notesStart;
	private static int notesEnd;

	// Logged starts (types 0 and 3), ascending, from the last one before the range on.
	private static final ArrayList<Periods> periodStarts = new ArrayList<Periods>();
	private static final ArrayList<Periods> periodEnds = new ArrayList<Periods>();
	private static final ArrayList<Integer> projectedStarts = new ArrayList<Integer>();
	// Cycle start -> ovulation yyyymmdd
	private static final HashMap<Integer, Integer> ovulations = new HashMap<Integer, Integer>();

	public static Calendar getCalendarFromYyyymmdd(int yyyymmdd)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(yyyymmdd / 10000, (yyyymmdd / 100) % 100 - 1, yyyymmdd % 100);

		return (calendar);
	}

	public static int getYyyymmddFromCalendar(Calendar calendar)
	{
		return (calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE));
	}

	private static long getDayNumber(Calendar calendar)
	{
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

		return (utc.getTimeInMillis() / DateUtils.DAY_IN_MILLIS);
	}

	// Calendar days from second to first: positive when first is later. Times of day are ignored.
	public static int getDifferenceInDaysWithoutAbs(Calendar first, Calendar second)
	{
		return ((int) (getDayNumber(first) - getDayNumber(second)));
	}

	public static int getDifferenceInDays(Calendar first, Calendar second)
	{
		return (Math.abs(getDifferenceInDaysWithoutAbs(first, second)));
	}

	// yyyymmdd moved by a number of days
	public static int addDays(int yyyymmdd, int days)
	{
		Calendar calendar = getCalendarFromYyyymmdd(yyyymmdd);
		calendar.add(Calendar.DATE, days);

		return (getYyyymmddFromCalendar(calendar));
	}

	public static String getMonth(int month)
	{
		return (ApplicationPeriodTrackerLite.getMonthsList()[month]);
	}

	// e.g. "Mar 5, 2024", or "Mar 5" without the year
	public static String getDateString(int yyyymmdd, boolean withYear)
	{
		SimpleDateFormat format = new SimpleDateFormat(withYear ? "MMM d, yyyy" : "MMM d", Locale.getDefault());

		return (format.format(getCalendarFromYyyymmdd(yyyymmdd).getTime()));
	}

	// e.g. "Tue, Mar 5"
	public static String getDateStringWithDay(int yyyymmdd, boolean withYear)
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());

		return (format.format(getCalendarFromYyyymmdd(yyyymmdd).getTime()) + ", " + getDateString(yyyymmdd, withYear));
	}

	/**
	 * Starts the data of a new month: loads its notes and drops the period data of the last one,
	 * which is loaded again only while a period start exists.
	 */
	public static void getNotesForRange(int startYyyymmdd, int endYyyymmdd)
	{
		clearData();

		for (Ptnotes2 note : Ptnotes2.getPtnotes2Between(startYyyymmdd, endYyyymmdd))
			notes.put(note.getYyyymmdd(), note);

		notesStart = startYyyymmdd;
		notesEnd = endYyyymmdd;
	}

	public static Ptnotes2 getNoteForDate(int yyyymmdd)
	{
		if (yyyymmdd >= notesStart && yyyymmdd <= notesEnd)
			return (notes.get(yyyymmdd));

		return (Ptnotes2.getNotesForDay(yyyymmdd));
	}

	public static void clearData()
	{
		notes.clear();
		notesStart = 0;
		notesEnd = 0;
		periodStarts.clear();
		periodEnds.clear();
		projectedStarts.clear();
		ovulations.clear();
	}

	// Also keeps the last start before the range, whose period may run into it.
	public static void getPeriodStartsForRange(int startYyyymmdd, int endYyyymmdd)
	{
		periodStarts.clear();

		for (Periods period : ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc())
		{
			if (period.getYyyymmdd() <= endYyyymmdd)
			{
				periodStarts.add(0, period);

				if (period.getYyyymmdd() < startYyyymmdd)
					break;
			}
		}
	}

	public static void getPeriodEndsForRange(int startYyyymmdd, int endYyyymmdd)
	{
		periodEnds.clear();
		periodEnds.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodsOfTypeBetween(1, startYyyymmdd, endYyyymmdd));
	}

	public static List<Periods> getPeriodEndsForEvaluation()
	{
		return (periodEnds);
	}

	/**
	 * Projected starts follow the latest start when it is a period (not a pregnancy), one cycle
	 * after another, up to the end of the range.
	 */
	public static void computeProjectedPeriods(Calendar rangeStart, Calendar rangeEnd, int movement)
	{
		projectedStarts.clear();

		Periods lastStart = PeriodUtils.getCurrentCycleStart();

		if (lastStart != null)
		{
			int endYyyymmdd = getYyyymmddFromCalendar(rangeEnd);
			int cycleLength = Math.max(1, ApplicationPeriodTrackerLite.getAverageCycleLength());
			int projected = getYyyymmddFromCalendar(PeriodUtils.getProjectedPeriodDateAfterPeriod(lastStart.getYyyymmdd()));

			while (projected <= endYyyymmdd)
			{
				projectedStarts.add(projected);
				projected = addDays(projected, cycleLength);
			}
		}
	}

	public static void resetOvulationDates()
	{
		ovulations.clear();
	}

	/**
	 * {start, type} of the latest logged or projected start on or before the day, {0, 0} if
	 * none. Type 0 is a period (projected ones are always 0), 3 a pregnancy.
	 */
	public static int[] getPeriodForDate(int yyyymmdd)
	{
		int[] result = new int[] { 0, 0 };

		for (Periods period : periodStarts)
		{
			if (period.getYyyymmdd() <= yyyymmdd)
			{
				result[0] = period.getYyyymmdd();
				result[1] = period.getType();
			}
		}

		for (int projected : projectedStarts)
		{
			if (projected <= yyyymmdd && projected > result[0])
			{
				result[0] = projected;
				result[1] = 0;
			}
		}

		return (result);
	}

	// The day lies within the default period length of a projected start.
	public static boolean isProjectedPeriod(Calendar day, String startYyyymmdd)
	{
		int start = Integer.parseInt(startYyyymmdd);
		int dayOfPeriod = getDifferenceInDaysWithoutAbs(day, getCalendarFromYyyymmdd(start));

		return (projectedStarts.contains(start) && dayOfPeriod >= 0 && dayOfPeriod < ApplicationPeriodTrackerLite.getDefaultPeriodLength());
	}

	/**
	 * "manual" on a manual ovulation, otherwise for the cycle the day belongs to: "ov_master" or
	 * "ovulation" on its ovulation day, "fertile" from 5 days before to 1 day after it, else "".
	 */
	public static String fertilityStatus(Calendar day)
	{
		int yyyymmdd = getYyyymmddFromCalendar(day);

		if (ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(yyyymmdd, 4))
			return ("manual");

		int[] period = getPeriodForDate(yyyymmdd);

		if (period[0] == 0 || period[1] != 0)
			return ("");

		boolean isTTC = TTCManager.isTTCModeEnabled();
		Integer ovulation = ovulations.get(period[0]);

		if (ovulation == null)
		{
			ovulation = PeriodUtils.getOvulationYyyymmddForPeriod(period[0], isTTC);
			ovulations.put(period[0], ovulation);
		}

		int dayDiff = getDifferenceInDaysWithoutAbs(day, getCalendarFromYyyymmdd(ovulation));
		String status = "";

		if (dayDiff == 0)
			status = (isTTC && ovulation == TTCManager.getOvMasterForPeriod(period[0])) ? "ov_master" : "ovulation";
		else if (dayDiff >= -5 && dayDiff <= 1)
			status = "fertile";

		return (status);
	}

	// A pregnancy was logged after the last period start.
	public static boolean isFreshFromPregnancy(int lastStartYyyymmdd)
	{
		Periods lastStart = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastStartPregPeriod();

		return (lastStart != null && lastStart.getType() == 3 && lastStart.getYyyymmdd() > lastStartYyyymmdd);
	}

	/**
	 * The day lies in a logged period: up to its end, or, while it has none, within the default
	 * length, or within the extension days up to today.
	 */
	public static boolean isDayPeriodDay(int yyyymmdd)
	{
		Periods start = null;

		for (Periods period : ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc())
		{
			if (period.getYyyymmdd() <= yyyymmdd)
			{
				start = period;
				break;
			}
		}

		if (start == null || start.getType() != 0)
			return (false);

		Periods end = PeriodUtils.getPeriodEndForPeriodStart(start.getYyyymmdd());

		if (end != null)
			return (yyyymmdd <= end.getYyyymmdd());

		int dayOfPeriod = getDifferenceInDaysWithoutAbs(getCalendarFromYyyymmdd(yyyymmdd), getCalendarFromYyyymmdd(start.getYyyymmdd()));

		return (dayOfPeriod < ApplicationPeriodTrackerLite.getDefaultPeriodLength()
				|| (dayOfPeriod < ApplicationPeriodTrackerLite.getCurrentPeriodLengthLimit() && yyyymmdd <= CommonUtils.getTodayYyyyMmDd()));
	}
}
