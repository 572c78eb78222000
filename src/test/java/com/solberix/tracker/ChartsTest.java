package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solberix.tracker.activity.ActivityCharts;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest
{
	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
		period(0, 60);
		period(1, 57);
		period(0, 30);
		period(0, 2);
	}

	private static int daysAgo(int days)
	{
		return CalendarViewUtils.addDays(CommonUtils.getTodayYyyyMmDd(), -days);
	}

	private static void period(int type, int daysAgo)
	{
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, type, daysAgo(daysAgo), daysAgo(daysAgo)));
	}

	private static ActivityCharts open(String chartName)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCharts.class)
				.putExtra("chart_name", chartName).putExtra("localized_chart_name", chartName);
		return Robolectric.buildActivity(ActivityCharts.class, intent).setup().get();
	}

	private static void images(View view, ArrayList<Bitmap> found)
	{
		if (view instanceof ImageView)
			found.add(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			images(((ViewGroup) view).getChildAt(i), found);
	}

	/** The top row of column i's bar (the bars share their foot), or -1. */
	private static int barTop(Bitmap chart, int column)
	{
		float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		int x = Math.round((50 + column * 55 + 24) * density);
		for (int y = 0; y < chart.getHeight(); y++)
			if (chart.getPixel(x, y) == 0xFFE0245E)
				return y;
		return -1;
	}

	@Test
	public void menstrualCycleDrawsCycleAndPeriodLengthBars()
	{
		ActivityCharts charts = open("menstrual_cycle");

		ArrayList<Bitmap> bitmaps = new ArrayList<>();
		images(charts.findViewById(R.id.layout_chart_from_generator), bitmaps);
		assertEquals(2, bitmaps.size());
		Bitmap cycles = bitmaps.get(0);
		Bitmap periods = bitmaps.get(1);
		int foot = barTop(cycles, 2);
		assertEquals(30 / 28f, (foot - barTop(cycles, 0)) / (float) (foot - barTop(cycles, 1)), 0.05);
		assertEquals(4 / 5f, (foot - barTop(periods, 0)) / (float) (foot - barTop(periods, 1)), 0.05);
		assertEquals(barTop(periods, 1), barTop(periods, 2));
	}
}
