package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.util.DisplayMetrics;

import com.solberix.tracker.container.Periods;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Draws a bar per period start showing its period length, for as many of the latest starts as the
 * cycle chart shows at once, oldest on the left, so the bars stand under the cycle chart's.
 */
public class PeriodDaysChartGenerator extends ChartGenerator
{
	private ArrayList<Periods> periodStarts;

	public PeriodDaysChartGenerator(Context context, DisplayMetrics dm)
	{
		super(context, dm);
		setupColumnChart(2, true);
		initializeChartProperties();
		drawChart();
	}

	public void initializeChartProperties()
	{
		periodStarts = Periods.getLatestPeriodsStartOfCount(NUMBER_OF_BARS_PER_PAGE);
		Collections.reverse(periodStarts);
	}

	public void drawChart()
	{
		ArrayList<String> dates = new ArrayList<>();
		ArrayList<String> lengths = new ArrayList<>();
		// at least 5, as the cycle chart's scale
		int max = 5;
		for (Periods period : periodStarts)
		{
			int length = period.getPeriodLength();
			dates.add("" + period.getYyyymmdd());
			lengths.add("" + length);
			max = Math.max(max, length);
		}
		drawColumns(dates, lengths, true, 0, max);
	}
}
