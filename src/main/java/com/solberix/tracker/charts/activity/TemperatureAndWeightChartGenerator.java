/*
 * Loads the notes with a positive temperature or weight, keeps the tail that fits
 * NUMBER_OF_BARS_PER_PAGE and passes dates and values to drawColumns with a value range padded by
 * one unit on each side.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.util.DisplayMetrics;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Ptnotes2;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the saved weights (or temperatures) as a line, a point per day noted, for the latest days
 * that fit three screens, oldest on the left.
 */
public class TemperatureAndWeightChartGenerator extends ChartGenerator
{
	private final boolean isTemperature;

	public TemperatureAndWeightChartGenerator(Context context, DisplayMetrics dm, boolean isTemperature)
	{
		super(context, dm);
		this.isTemperature = isTemperature;
		setupColumnChart(1, true);
		drawChart();
	}

	public void drawChart()
	{
		List<Ptnotes2> notes = ApplicationPeriodTrackerLite.getDatabaseUtilities().getNotes(isTemperature ? "temp > 0" : "weight > 0", null);
		// Keeps the list's last entries; with fewer notes the start index is 0 and all are kept.
		notes = notes.subList(Math.max(0, notes.size() - NUMBER_OF_BARS_PER_PAGE), notes.size());
		ArrayList<String> dates = new ArrayList<>();
		ArrayList<String> values = new ArrayList<>();
		float min = Float.MAX_VALUE;
		float max = 0;
		for (Ptnotes2 note : notes)
		{
			float value = (isTemperature ? note.getTemp() : note.getWeight());
			dates.add("" + note.getYyyymmdd());
			values.add("" + value);
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		// Without notes min would stay at Float.MAX_VALUE; at 0 the range becomes -1 to 1.
		if (notes.isEmpty())
			min = 0;
		// For values 36.4 to 37.2 the range is floor(35.4) = 35 to ceil(38.2) = 39.
		drawColumns(dates, values, false, (float) Math.floor(min - 1), (float) Math.ceil(max + 1));
	}
}
