package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.util.DisplayMetrics;

import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Ptnotes2;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Draws a bar per mood: the days of the current cycle it was noted on.
 */
public class MoodsChartGenerator extends ChartGenerator
{
	public MoodsChartGenerator(Context context, DisplayMetrics dm)
	{
		super(context, dm);
		setupColumnChart(1, false);
		drawChart();
	}

	public void drawChart()
	{
		ArrayList<String> notedIds = new ArrayList<>();
		for (Ptnotes2 note : Ptnotes2.getMoodsNotesForTheCurrentCycle())
			notedIds.addAll(Arrays.asList(note.getMoods().split(",")));
		drawCounts(Moods.getAllMoodsInJSONArrayOrderByIDAsc(), notedIds);
	}
}
