/*
 * Parses a day's lifestyle JSON text once, in the constructor, into totals and a list of Exercise
 * objects, and formats them for display through string resources. Missing keys read as 0 and a
 * missing exercises array as no exercise; burned calories are summed from the exercises on each
 * call rather than stored.
 */
package com.solberix.tracker.container;

import android.text.TextUtils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A day's lifestyle data, read from the note's JSON text:
 * {"steps":8000, "sleep_secs":27000, "calories_consumed":1800, "water_fl_oz":64,
 *  "exercises":[{"name":"Running", "calories":300}]}.
 */
public class Lifestyle
{
	private int totalSteps;
	private long totalSleep;
	private float totalCaloriesConsumed;
	private int totalWaterAmount;
	private ArrayList<Exercise> exerciseNoteList = new ArrayList<Exercise>();

	public Lifestyle(String json) throws JSONException
	{
		// Text that is not a JSON object throws JSONException, so no Lifestyle is built from it.
		JSONObject lifestyle = new JSONObject(json);
		totalSteps = lifestyle.optInt("steps");
		totalSleep = lifestyle.optLong("sleep_secs");
		totalCaloriesConsumed = (float) lifestyle.optDouble("calories_consumed", 0);
		totalWaterAmount = lifestyle.optInt("water_fl_oz");

		JSONArray exercises = lifestyle.optJSONArray("exercises");

		// The null check covers a note without "exercises"; an element that is not an object
		// throws JSONException out of the constructor.
		for (int i = 0; exercises != null && i < exercises.length(); i++)
			exerciseNoteList.add(new Exercise(exercises.getJSONObject(i)));
	}

	public int getTotalSteps()
	{
		return totalSteps;
	}

	/** Seconds. */
	public long getTotalSleep()
	{
		return totalSleep;
	}

	public float getTotalCaloriesConsumed()
	{
		return totalCaloriesConsumed;
	}

	/** Fluid ounces. */
	public int getTotalWaterAmount()
	{
		return totalWaterAmount;
	}

	public ArrayList<Exercise> getExerciseNoteList()
	{
		return exerciseNoteList;
	}

	public float getTotalCaloriesBurned()
	{
		float total = 0;

		for (Exercise exercise : exerciseNoteList)
			total += exercise.getCalories();

		return total;
	}

	public String getTodayStepsInformation()
	{
		return String.valueOf(totalSteps);
	}

	public String getTodaySleepInformation()
	{
		// 27000 seconds gives 27000 / 3600 = 7 hours and 27000 % 3600 / 60 = 30 minutes; leftover
		// seconds are dropped.
		return ApplicationPeriodTrackerLite.getInstance().getString(R.string.lifestyle_sleep_value, (int) (totalSleep / 3600), (int) (totalSleep % 3600 / 60));
	}

	public String getTodayNutritionInformation()
	{
		// The cast drops the fraction, so 1800.7 kcal shows as 1800.
		return ApplicationPeriodTrackerLite.getInstance().getString(R.string.lifestyle_kcal_value, (int) totalCaloriesConsumed);
	}

	public String getTodayWaterInformation()
	{
		return Water.getWaterIntakeString(totalWaterAmount);
	}

	/** "Running, Yoga (350 kcal)", or "0 kcal" without exercise. */
	public String getTodayExerciseInformation()
	{
		String calories = ApplicationPeriodTrackerLite.getInstance().getString(R.string.lifestyle_kcal_value, (int) getTotalCaloriesBurned());

		// The calories string is built first so both branches share it.
		if (exerciseNoteList.isEmpty())
			return calories;

		ArrayList<String> names = new ArrayList<String>();

		for (Exercise exercise : exerciseNoteList)
			names.add(exercise.getName());

		return TextUtils.join(", ", names) + " (" + calories + ")";
	}
}
