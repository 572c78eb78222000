/*
 * Wraps a dbinfo row (key, value and a processChangeOnce flag, with getters only) and gives static
 * access to named settings through the application's database utilities. Integer settings come
 * from getDbInfo, float settings are parsed from the stored text, and setters pass the value and
 * flag on to setDbInfo. getAllDbInfoJSONObject copies the whole table into one JSON object,
 * turning numeric text into numbers.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One setting (key and value) of the dbinfo table, and the settings read through it. */
public class DbInfo
{
	public static final String IGNORE_LESS_CYCLE_DAYS_KEY = "IgnoreLessCycleDaysKey";
	public static final String IGNORE_MORE_CYCLE_DAYS_KEY = "IgnoreMoreCycleDaysKey";
	public static final String NONE_IGNORE_MAX_CYCLE_KEY = "NoneIgnoreMaxCycleKey";
	public static final String WEIGHT_GOAL_KEY = "WeightGoalKey";
	public static final String STEPS_GOAL_KEY = "StepsGoalKey";
	public static final String SLEEP_GOAL_KEY = "SleepGoalKey";
	public static final String CALORIE_INTAKE_GOAL_KEY = "CalorieIntakeGoalKey";
	public static final String WATER_INTAKE_GOAL_KEY = "WaterIntakeGoalKey";
	public static final String WATER_INTAKE_UNIT_KEY = "WaterIntakeUnitKey";

	private String key;
	private String value;
	/**
	 * Kept with the row; the setters below pass the same kind of flag as shouldProcessChangeOnce.
	 */
	private boolean processChangeOnce;

	public DbInfo(String key, String value, boolean processChangeOnce)
	{
		this.key = key;
		this.value = value;
		this.processChangeOnce = processChangeOnce;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}

	public boolean isProcessChangeOnce()
	{
		return processChangeOnce;
	}

	private static int getInt(String key)
	{
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(key);
	}

	private static float getFloat(String key)
	{
		try
		{
			// Text that is not a number, such as "abc", gives 0, which getWeightGoal reads as no
			// goal set.
			return Float.parseFloat(ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoValue(key));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** Cycles shorter than this are left out of the average. */
	public static int getIgnoreLessCycleDays()
	{
		return getInt(IGNORE_LESS_CYCLE_DAYS_KEY);
	}

	public static void setIgnoreLessCycleDays(int days, boolean shouldProcessChangeOnce)
	{
		ApplicationPeriodTrackerLite.getDatabaseUtilities().setDbInfo(IGNORE_LESS_CYCLE_DAYS_KEY, days, shouldProcessChangeOnce);
	}

	/** Cycles longer than this are left out of the average, unless "none" is set. */
	public static int getIgnoreMoreCycleDays()
	{
		return getInt(IGNORE_MORE_CYCLE_DAYS_KEY);
	}

	public static void setIgnoreMoreCycleDays(int days, boolean shouldProcessChangeOnce)
	{
		ApplicationPeriodTrackerLite.getDatabaseUtilities().setDbInfo(IGNORE_MORE_CYCLE_DAYS_KEY, days, shouldProcessChangeOnce);
	}

	/** 1 when no cycle is too long to count. */
	public static int hasSetNoneIgnoreMaxCycleValue()
	{
		return getInt(NONE_IGNORE_MAX_CYCLE_KEY);
	}

	/**
	 * Writing 1 turns off the long-cycle limit that getIgnoreMoreCycleDays sets.
	 */
	public static void setNoneIgnoreMaxCycleValue(int value, boolean shouldProcessChangeOnce)
	{
		ApplicationPeriodTrackerLite.getDatabaseUtilities().setDbInfo(NONE_IGNORE_MAX_CYCLE_KEY, value, shouldProcessChangeOnce);
	}

	/** 0 when no goal is set. */
	public static float getWeightGoal()
	{
		return getFloat(WEIGHT_GOAL_KEY);
	}

	public static int getStepsGoal()
	{
		return getInt(STEPS_GOAL_KEY);
	}

	/** Seconds. */
	public static int getSleepGoal()
	{
		return getInt(SLEEP_GOAL_KEY);
	}

	public static float getCalorieIntakeGoal()
	{
		return getFloat(CALORIE_INTAKE_GOAL_KEY);
	}

	/** Fluid ounces. */
	public static int getWaterIntakeGoal()
	{
		return getInt(WATER_INTAKE_GOAL_KEY);
	}

	/** 0 fluid ounces, 1 millilitres. */
	public static int getWaterIntakeUnit()
	{
		return getInt(WATER_INTAKE_UNIT_KEY);
	}

	/** Every setting, key to value, numbers as numbers. */
	public static JSONObject getAllDbInfoJSONObject()
	{
		JSONObject settings = new JSONObject();
		// Each row must have key and value; getString yields the value as text, converted below.
		JSONArray rows = ApplicationPeriodTrackerLite.getDatabaseUtilities().getRowsInJSONArray("dbinfo", null);

		try
		{
			for (int i = 0; i < rows.length(); i++)
			{
				String value = rows.getJSONObject(i).getString("value");
				Object jsonValue = value;

				try
				{
					// Double.valueOf runs first so a decimal such as "1.5" is kept as a Double
					// when Integer.valueOf then throws; "30" ends as Integer 30, and "abc" fails
					// both and stays a String.
					jsonValue = Double.valueOf(value);
					jsonValue = Integer.valueOf(value);
				}
				catch (NumberFormatException e)
				{
					// keeps the number or the text read so far
				}

				// A repeated key replaces the earlier entry, keeping the last row's value.
				settings.put(rows.getJSONObject(i).getString("key"), jsonValue);
			}
		}
		catch (JSONException e)
		{
			// A row without key or value ends the loop here, so the result holds only the rows put
			// before it.
			e.printStackTrace();
		}

		return settings;
	}
}
