package com.solberix.tracker.container;

import org.json.JSONObject;

/** One exercise of a day's lifestyle data: {"name":"Running", "calories":300}. */
public class Exercise
{
	private String name;
	private float calories;

	public Exercise(JSONObject exercise)
	{
		name = exercise.optString("name");
		calories = (float) exercise.optDouble("calories", 0);
	}

	public String getName()
	{
		return name;
	}

	/** Calories burned. */
	public float getCalories()
	{
		return calories;
	}
}
