package com.solberix.tracker.engines;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONArray;

import java.util.Calendar;

/**
 * Pregnancy mode is the DbInfo setting PregnancyModeEnabledKey; the pregnancy itself is a
 * period row of type 3 dated on the due date, 280 days after the last period start.
 */
public class PregnancyModeManager
{
	public static final String PREGNANCY_MODE_KEY = "PregnancyModeEnabledKey";
	public static final int PREGNANCY_DAYS = 280;

	private static final PregnancyModeManager instance = new PregnancyModeManager();

	public static PregnancyModeManager getInstance()
	{
		return (instance);
	}

	public static boolean isPregnancyMode()
	{
		return (ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(PREGNANCY_MODE_KEY) == 1);
	}

	public static void setPregnancyMode(boolean enabled)
	{
		ApplicationPeriodTrackerLite.getDatabaseUtilities().setDbInfo(PREGNANCY_MODE_KEY, enabled ? 1 : 0);
	}

	public static void endPregnancyMode()
	{
		setPregnancyMode(false);
	}

	// 280 days after the last period start, or after today without one.
	public static Calendar calculateDateForBaby()
	{
		Periods lastStart = Periods.getLastPeriodStart();
		Calendar babyDate = (lastStart != null ? CalendarViewUtils.getCalendarFromYyyymmdd(lastStart.getYyyymmdd()) : CommonUtils.getTodayCalendar());
		babyDate.add(Calendar.DATE, PREGNANCY_DAYS);

		return (babyDate);
	}

	// The due date of the current pregnancy, -1 outside pregnancy mode.
	public static int getEstimatedBabyDate()
	{
		Periods pregnancy = (isPregnancyMode() ? ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy() : null);

		return (pregnancy != null ? pregnancy.getYyyymmdd() : -1);
	}

	// Days left to the due date; the whole 280 without one.
	public static int getDaysToBaby()
	{
		int babyDate = getEstimatedBabyDate();

		if (babyDate == -1)
			return (PREGNANCY_DAYS);

		return (CalendarViewUtils.getDifferenceInDaysWithoutAbs(CalendarViewUtils.getCalendarFromYyyymmdd(babyDate), CommonUtils.getTodayCalendar()));
	}

	public static void addPregnancyPeriodToDb(int babyDate)
	{
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 3, babyDate, babyDate));
	}

	public static void updatePregnancyPeriodToDb(int newBabyDate, int oldBabyDate)
	{
		removePregnancyDate(oldBabyDate);
		addPregnancyPeriodToDb(newBabyDate);
	}

	public static void removePregnancyDate(int babyDate)
	{
		Periods pregnancy = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(babyDate, 3);

		if (pregnancy != null)
			ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(pregnancy);
	}

	/** The articles for the current week of the pregnancy: the app's articles service is not served here, so none. */
	public JSONArray getPregnancyArticles()
	{
		return (new JSONArray());
	}
}
