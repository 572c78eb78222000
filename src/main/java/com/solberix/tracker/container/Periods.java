package com.solberix.tracker.container;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.PeriodUtils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One row of the periods table. Types: 0 period start, 1 period end, 3 pregnancy (the date is the
 * due date), 4 manual ovulation. The statics on "period starts" look at type 0 only.
 */
public class Periods
{
	private int id;
	private int type;
	private double date;
	private int yyyymmdd;

	public Periods(int id, int type, double date, int yyyymmdd)
	{
		this.id = id;
		this.type = type;
		this.date = date;
		this.yyyymmdd = yyyymmdd;
	}

	private static NewDatabaseUtilities db()
	{
		return ApplicationPeriodTrackerLite.getDatabaseUtilities();
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getType()
	{
		return type;
	}

	public double getDate()
	{
		return date;
	}

	public int getYyyymmdd()
	{
		return yyyymmdd;
	}

	// No period change is processed once only (only notes and settings are).
	public boolean isProcessChangeOnce()
	{
		return false;
	}

	/** A period start with no stored period start after it. */
	public boolean isLatestPeriodStart()
	{
		return (type == 0 && getPeriodStartAfterPeriodStartDate(yyyymmdd) == null);
	}

	/** Days from this start to the newer one. */
	public int getCycleLength(Periods newerPeriod)
	{
		return PeriodUtils.getCycleLength(yyyymmdd, newerPeriod.getYyyymmdd());
	}

	/** Days from this start to its logged end, both counted; the default length while open. */
	public int getPeriodLength()
	{
		Periods periodEnd = PeriodUtils.getPeriodEndForPeriodStart(yyyymmdd);

		if (periodEnd == null)
			return ApplicationPeriodTrackerLite.getDefaultPeriodLength();

		return CalendarViewUtils.getDifferenceInDaysWithoutAbs(CalendarViewUtils.getCalendarFromYyyymmdd(periodEnd.getYyyymmdd()),
				CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd)) + 1;
	}

	/** The latest period start, or null. */
	public static Periods getLastPeriodStart()
	{
		return db().getPeriod("type = 0", null, "yyyymmdd DESC");
	}

	/** The latest count period starts and pregnancies, newest first. */
	public static ArrayList<Periods> getPeriodsOfCount(int count)
	{
		return db().getPeriods("type IN (0, 3)", null, "yyyymmdd DESC", String.valueOf(count));
	}

	/** The latest count period starts, newest first. */
	public static ArrayList<Periods> getLatestPeriodsStartOfCount(int count)
	{
		return db().getPeriods("type = 0", null, "yyyymmdd DESC", String.valueOf(count));
	}

	public static boolean hasPeriodBeforePeriodStartDate(int yyyymmdd)
	{
		return (getPeriodBeforePeriodStartDate(yyyymmdd) != null);
	}

	/** The last period start before the date, or null. */
	public static Periods getPeriodBeforePeriodStartDate(int yyyymmdd)
	{
		return db().getPeriod("type = 0 AND yyyymmdd < ?", NewDatabaseUtilities.args(yyyymmdd), "yyyymmdd DESC");
	}

	/** The start of the cycle holding the date: the last period start on or before it, or null. */
	public static Periods getImmediateCycleBeforeOrEqual(int yyyymmdd)
	{
		return db().getPeriod("type = 0 AND yyyymmdd <= ?", NewDatabaseUtilities.args(yyyymmdd), "yyyymmdd DESC");
	}

	/** The first period start after the date, or null. */
	public static Periods getPeriodStartAfterPeriodStartDate(int yyyymmdd)
	{
		return db().getPeriod("type = 0 AND yyyymmdd > ?", NewDatabaseUtilities.args(yyyymmdd), "yyyymmdd ASC");
	}

	/** Period starts from start to end, both included, oldest first. */
	public static Collection<Periods> getStartPeriodsBetween(int startYyyymmdd, int endYyyymmdd)
	{
		return db().getPeriodsOfTypeBetween(0, startYyyymmdd, endYyyymmdd);
	}

	/** Every period row, oldest first: {id, type, date, yyyymmdd}. */
	public static JSONArray getAllPeriodsJSONArrayAsc()
	{
		return db().getRowsInJSONArray("periods", "yyyymmdd ASC, type ASC");
	}
}
