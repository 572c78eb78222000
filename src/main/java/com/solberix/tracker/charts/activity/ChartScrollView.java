package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroller around a chart's image.
 */
public class ChartScrollView extends HorizontalScrollView
{
	public ChartScrollView(Context context)
	{
		super(context);
	}
}
