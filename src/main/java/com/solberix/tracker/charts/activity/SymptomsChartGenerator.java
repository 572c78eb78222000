/*
 * Collects the symptom id of each entry in the current cycle's symptom notes, one id per entry,
 * and passes them with the symptoms table to drawCounts.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.util.DisplayMetrics;

import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;

import java.util.ArrayList;

/**
 * Draws a bar per symptom: the days of the current cycle it was noted on.
 */
public class SymptomsChartGenerator extends ChartGenerator
{
	public SymptomsChartGenerator(Context context, DisplayMetrics dm)
	{
		super(context, dm);
		setupColumnChart(1, false);
		drawChart();
	}

	public void drawChart()
	{
		ArrayList<String> notedIds = new ArrayList<>();
		for (Ptnotes2 note : Ptnotes2.getSymptomsNotesForTheCurrentCycle())
			for (String entry : note.getSymptoms().split(","))
				notedIds.add(entry.split(":")[0]);
		drawCounts(Symptoms.getAllSymptomsJSONArrayOrderByIDAsc(), notedIds);
	}
}
