package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Cycle rules. The next period is due an average cycle after a start, or, in TTC mode with
 * luteal prediction, the luteal days (the ovulation setting) after the cycle's TTC ovulation.
 * Ovulation is the next start minus the ovulation setting, unless the cycle has a TTC ovulation
 * (in TTC mode) or a manual one.
 */
public class PeriodUtils
{
	// The end of a range that has none
	public static final int OPEN_END = 99991231;

	public static int getCycleLength(int olderYyyymmdd, int newerYyyymmdd)
	{
		return (CalendarViewUtils.getDifferenceInDaysWithoutAbs(CalendarViewUtils.getCalendarFromYyyymmdd(newerYyyymmdd),
				CalendarViewUtils.getCalendarFromYyyymmdd(olderYyyymmdd)));
	}

	// Outside the "ignore cycles shorter / longer than" settings; no upper limit when it is None.
	public static boolean isCycleLengthOutsideValidRange(int cycleLength)
	{
		return (cycleLength < DbInfo.getIgnoreLessCycleDays()
				|| (DbInfo.hasSetNoneIgnoreMaxCycleValue() != 1 && cycleLength > DbInfo.getIgnoreMoreCycleDays()));
	}

	public static Calendar getProjectedPeriodDateAfterPeriod(int yyyymmdd)
	{
		int ovMaster = (TTCManager.isTTCModeEnabled() && ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()) ? TTCManager.getOvMasterForPeriod(yyyymmdd) : 0;
		Calendar projected;

		if (ovMaster > 0)
		{
			projected = CalendarViewUtils.getCalendarFromYyyymmdd(ovMaster);
			projected.add(Calendar.DATE, ApplicationPeriodTrackerLite.getOvulation());
		}
		else
		{
			projected = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
			projected.add(Calendar.DATE, Math.max(1, ApplicationPeriodTrackerLite.getAverageCycleLength()));
		}

		return (projected);
	}

	// The first logged start (period or pregnancy) after the day, null if none.
	private static Periods getNextStart(int yyyymmdd)
	{
		Periods next = null;

		for (Periods period : ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc())
		{
			if (period.getYyyymmdd() <= yyyymmdd)
				break;
			next = period;
		}

		return (next);
	}

	// The day before the next start, the last day of a cycle; open without a next start.
	private static int getCycleEnd(Periods nextStart)
	{
		return (nextStart == null ? OPEN_END : CalendarViewUtils.addDays(nextStart.getYyyymmdd(), -1));
	}

	public static int getOvulationYyyymmddForPeriod(int yyyymmdd, boolean isTTC)
	{
		int ovMaster = isTTC ? TTCManager.getOvMasterForPeriod(yyyymmdd) : 0;

		if (ovMaster > 0)
			return (ovMaster);

		Periods nextStart = getNextStart(yyyymmdd);
		ArrayList<Periods> manualOvulations = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodsOfTypeBetween(4, yyyymmdd, getCycleEnd(nextStart));

		if (manualOvulations.size() > 0)
			return (manualOvulations.get(0).getYyyymmdd());

		// A cycle ended by a pregnancy, or still open, is measured to its projected end.
		Calendar ovulation = ((nextStart != null && nextStart.getType() == 0) ? CalendarViewUtils.getCalendarFromYyyymmdd(nextStart.getYyyymmdd()) : getProjectedPeriodDateAfterPeriod(yyyymmdd));
		ovulation.add(Calendar.DATE, -ApplicationPeriodTrackerLite.getOvulation());

		return (CalendarViewUtils.getYyyymmddFromCalendar(ovulation));
	}

	// The end logged between the start and the next start, null while the period is open.
	public static Periods getPeriodEndForPeriodStart(int startYyyymmdd)
	{
		ArrayList<Periods> ends = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodsOfTypeBetween(1, startYyyymmdd, getCycleEnd(getNextStart(startYyyymmdd)));

		return (ends.size() > 0 ? ends.get(0) : null);
	}

	public static Periods periodExistOn(List<Periods> periods, int yyyymmdd, int type)
	{
		for (Periods period : periods)
		{
			if (period.getYyyymmdd() == yyyymmdd && period.getType() == type)
				return (period);
		}

		return (null);
	}

	// The latest start when it is a period (not a pregnancy), else null.
	public static Periods getCurrentCycleStart()
	{
		Periods lastStart = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastStartPregPeriod();

		return ((lastStart != null && lastStart.getType() == 0) ? lastStart : null);
	}

	// Today's day of the current cycle, 1 on its start; 0 without a current cycle.
	public static int getCycleDayNumber()
	{
		Periods lastStart = getCurrentCycleStart();

		if (lastStart == null)
			return (0);

		return (getCycleLength(lastStart.getYyyymmdd(), CommonUtils.getTodayYyyyMmDd()) + 1);
	}

	public static boolean isCycleDayWithinCurrentPeriodDays(int cycleDay)
	{
		Periods lastStart = getCurrentCycleStart();

		if (lastStart == null || cycleDay <= 0)
			return (false);

		return (CalendarViewUtils.isDayPeriodDay(CalendarViewUtils.addDays(lastStart.getYyyymmdd(), cycleDay - 1)));
	}

	// Days until the next period is due, negative when it is late; 0 without a current cycle.
	public static int getDaysLeft()
	{
		Periods lastStart = getCurrentCycleStart();

		if (lastStart == null)
			return (0);

		return (CalendarViewUtils.getDifferenceInDaysWithoutAbs(getProjectedPeriodDateAfterPeriod(lastStart.getYyyymmdd()), CommonUtils.getTodayCalendar()));
	}

	public static boolean isDateWithinCurrentCycle(int yyyymmdd)
	{
		Periods lastStart = getCurrentCycleStart();

		return (lastStart != null && yyyymmdd >= lastStart.getYyyymmdd()
				&& yyyymmdd < CalendarViewUtils.getYyyymmddFromCalendar(getProjectedPeriodDateAfterPeriod(lastStart.getYyyymmdd())));
	}
}
