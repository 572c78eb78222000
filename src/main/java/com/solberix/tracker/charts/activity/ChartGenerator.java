package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.charts.ChartViewPeriodAndCycle;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.TranslationHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the native charts: the chart view (chartLayout), its sizes (dp, px for CHART_HEIGHT, sp for
 * fonts) and a handler that draws the chart when sent "draw". The generators without drawing code
 * of their own use setupColumnChart() and drawColumns(): one column per key, oldest on the left,
 * in a horizontally scrolling image.
 */
public abstract class ChartGenerator
{
	protected Context context;
	protected LinearLayout chartLayout;
	protected ChartScrollView scroll;
	protected int YCOORD_WIDTH = 50;
	protected int MARGIN = 20;
	protected int CHART_HEIGHT;
	protected int X_AXIS_LABEL_WIDTH = 55;
	protected int Y_AXIS_FONT_SIZE = 12;
	protected int X_AXIS_FONT_SIZE = 12;
	protected int NUMBER_OF_BARS_PER_PAGE;

	protected final Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if ("draw".equals(msg.obj))
				drawChart();
		}
	};

	private final DisplayMetrics displayMetrics;
	private ChartViewPeriodAndCycle columnChartView;
	private ImageView columnImageView;

	public ChartGenerator(Context context, DisplayMetrics dm)
	{
		this.context = context;
		displayMetrics = dm;
		chartLayout = new LinearLayout(context);
	}

	public abstract void drawChart();

	public ChartViewPeriodAndCycle.Dimension getDimension()
	{
		return new ChartViewPeriodAndCycle.Dimension(CommonUtils.convertToPixels(X_AXIS_LABEL_WIDTH), CHART_HEIGHT,
				CommonUtils.convertToPixels(MARGIN), CommonUtils.convertToPixels(YCOORD_WIDTH), Y_AXIS_FONT_SIZE, X_AXIS_FONT_SIZE);
	}

	public DisplayMetrics getDisplayMetrics()
	{
		return displayMetrics;
	}

	public View getChartView()
	{
		return chartLayout;
	}

	/**
	 * Sizes the chart as CycleDaysChartGenerator does, taking its share of the screen height below
	 * the title bar, and puts its image in the scroller.
	 */
	protected void setupColumnChart(int chartsOnScreen, boolean withYear)
	{
		CHART_HEIGHT = (displayMetrics.heightPixels - CommonUtils.convertToPixels(90)) / chartsOnScreen - CommonUtils.convertToPixels(MARGIN * 2);
		NUMBER_OF_BARS_PER_PAGE = (displayMetrics.widthPixels / getDimension().getXAxisLabelWidth()) * 3;

		columnImageView = new ImageView(context);
		columnImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		scroll = new ChartScrollView(context);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.addView(columnImageView);
		chartLayout.addView(scroll);

		columnChartView = new ChartViewPeriodAndCycle(context);
		columnChartView.addYear(withYear);
	}

	/**
	 * Draws the columns (keys and values oldest first) on a y axis from min to max in 4 steps.
	 */
	protected void drawColumns(ArrayList<String> keys, ArrayList<String> values, boolean isBarChart, float min, float max)
	{
		ChartViewPeriodAndCycle.Dimension dimension = getDimension();
		int width = dimension.getXAxisLabelWidth();
		Map<String, Pair<Float, Float>> xAxis = new HashMap<>();
		for (int i = 0; i < keys.size(); i++)
			xAxis.put(keys.get(i), new Pair<>((float) i * width, (i + 1) * width - 6 * displayMetrics.density));

		Map<Float, Float> yAxis = new HashMap<>();
		float step = (dimension.getChartHeight() - dimension.getMargin() * 3) / 4f;
		for (int i = 0; i <= 4; i++)
			yAxis.put(max - i * (max - min) / 4, dimension.getMargin() + i * step);

		columnChartView.setChartParameters(xAxis, isBarChart, yAxis, dimension, displayMetrics);
		columnChartView.addPeriodCycleData(values);
		Bitmap bitmap = columnChartView.getBitmap("0");
		columnImageView.setImageBitmap(bitmap);
		columnChartView.setupDrawingObjects();
		columnChartView.drawChart(bitmap);
	}

	/**
	 * A bar per item ({id, name}) with the number of times its id is among the noted ids.
	 */
	protected void drawCounts(JSONArray items, List<String> notedIds)
	{
		Map<String, Integer> counts = new HashMap<>();
		for (String id : notedIds)
		{
			String key = id.trim();
			counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
		}

		ArrayList<String> names = new ArrayList<>();
		ArrayList<String> values = new ArrayList<>();
		int max = 5;
		for (int i = 0; i < items.length(); i++)
		{
			JSONObject item = items.optJSONObject(i);
			Integer count = counts.get(item.optString("id"));
			names.add(TranslationHelper.getTranslation(item.optString("name"), context));
			values.add("" + (count == null ? 0 : count));
			if (count != null)
				max = Math.max(max, count);
		}
		drawColumns(names, values, true, 0, max);
	}

	public void redrawChart()
	{
		columnChartView.redrawChart();
		scroll.invalidate();
	}

	public void cleanup()
	{
		if (columnImageView.getDrawable() != null)
			((BitmapDrawable) columnImageView.getDrawable()).getBitmap().recycle();
	}
}
