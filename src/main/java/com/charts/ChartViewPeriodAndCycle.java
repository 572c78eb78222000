/*
 * Renders a bar or line chart into an off-screen Bitmap rather than a View. Call
 * setChartParameters first: it sorts the columns by start offset and fixes the chart width. Then
 * call setupDrawingObjects, because the paints need the dimension and screen density. Then get a
 * cached Bitmap by id from getBitmap and pass it to drawChart. Values are matched to the sorted
 * columns by index, and redrawChart repaints the last bitmap drawn with the current state.
 */
package com.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.solberix.tracker.utils.CalendarViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Draws one column per x-axis key into a Bitmap, in the order of their x positions: a bar (or a
 * point of a line) at the height of its value, the value above it and the key below it (a
 * yyyymmdd key as a date). A value that is not a number is written at the foot of its column.
 * The y-axis map gives the pixel row of each axis label; the y axis is at the left.
 */
public class ChartViewPeriodAndCycle
{
	/**
	 * Sizes in pixels, font sizes in sp.
	 */
	public static class Dimension
	{
		/**
		 * Width of one column; setChartParameters multiplies it by the column count to size the
		 * chart.
		 */
		private final int xAxisLabelWidth;
		private final int chartHeight;
		private final int margin;
		/**
		 * Horizontal pixel offset of the y axis; every column offset is measured from here.
		 */
		private final int yAxisWidth;
		/**
		 * Both font sizes are in sp and are multiplied by scaledDensity in setupDrawingObjects.
		 */
		private final int yAxisFontSize;
		private final int xAxisFontSize;

		public Dimension(int xAxisLabelWidth, int chartHeight, int margin, int yAxisWidth, int yAxisFontSize, int xAxisFontSize)
		{
			this.xAxisLabelWidth = xAxisLabelWidth;
			this.chartHeight = chartHeight;
			this.margin = margin;
			this.yAxisWidth = yAxisWidth;
			this.yAxisFontSize = yAxisFontSize;
			this.xAxisFontSize = xAxisFontSize;
		}

		public int getXAxisLabelWidth()
		{
			return xAxisLabelWidth;
		}

		public int getChartHeight()
		{
			return chartHeight;
		}

		public int getMargin()
		{
			return margin;
		}
	}

	/**
	 * Never narrower than the screen, so a chart with few columns still fills the width.
	 */
	public int chartWidth;

	private boolean withYear;
	/**
	 * Each pair holds a column's start and end pixel offsets from the y axis, sorted by start.
	 */
	private ArrayList<Map.Entry<String, Pair<Float, Float>>> columns;
	private boolean isBarChart;
	/**
	 * Axis value mapped to the pixel row of its label; the largest and smallest keys define the
	 * vertical scale.
	 */
	private Map<Float, Float> yAxis;
	private Dimension dimension;
	private float scaledDensity;
	/**
	 * Matched to columns by index, so the list must follow their left-to-right order.
	 */
	private ArrayList<String> values;
	private final Map<String, Bitmap> bitmaps = new HashMap<>();
	private Bitmap drawnBitmap;
	private Paint barPaint;
	private Paint gridPaint;
	private Paint yLabelPaint;
	private Paint xLabelPaint;

	public ChartViewPeriodAndCycle(Context context)
	{
	}

	/**
	 * Date labels get the year on a second line.
	 */
	public void addYear(boolean withYear)
	{
		this.withYear = withYear;
	}

	/**
	 * Example: with widthPixels 1080, yAxisWidth 100, 12 keys and xAxisLabelWidth 120, the chart
	 * width is max(1080, 100 + 1440) = 1540.
	 */
	public void setChartParameters(Map<String, Pair<Float, Float>> xAxis, boolean isBarChart, Map<Float, Float> yAxis, Dimension dimension, DisplayMetrics dm)
	{
		columns = new ArrayList<>(xAxis.entrySet());
		// The sort is stable, so columns with equal start offsets keep the map's iteration order.
		Collections.sort(columns, (a, b) -> Float.compare(a.getValue().first, b.getValue().first));
		this.isBarChart = isBarChart;
		this.yAxis = yAxis;
		this.dimension = dimension;
		scaledDensity = dm.scaledDensity;
		chartWidth = Math.max(dm.widthPixels, dimension.yAxisWidth + columns.size() * dimension.xAxisLabelWidth);
	}

	public void addPeriodCycleData(ArrayList<String> values)
	{
		this.values = values;
	}

	/**
	 * The bitmap of the chart with this id, sized for the present parameters.
	 */
	public Bitmap getBitmap(String id)
	{
		Bitmap bitmap = bitmaps.get(id);
		// A new bitmap replaces the cached one whenever the width or height has changed since it
		// was created.
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != chartWidth || bitmap.getHeight() != dimension.chartHeight)
		{
			bitmap = Bitmap.createBitmap(chartWidth, dimension.chartHeight, Bitmap.Config.ARGB_8888);
			bitmaps.put(id, bitmap);
		}
		return bitmap;
	}

	/**
	 * Must run after setChartParameters, which sets dimension and scaledDensity, and before
	 * drawChart, which uses every paint.
	 */
	public void setupDrawingObjects()
	{
		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		barPaint.setColor(0xFFE0245E);
		barPaint.setStrokeWidth(2 * scaledDensity);
		gridPaint = new Paint();
		gridPaint.setColor(0xFFDDDDDD);
		yLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		yLabelPaint.setColor(0xFF555555);
		yLabelPaint.setTextSize(dimension.yAxisFontSize * scaledDensity);
		yLabelPaint.setTextAlign(Paint.Align.RIGHT);
		// Copied from yLabelPaint so it keeps the anti-alias flag; only colour, size and alignment
		// differ.
		xLabelPaint = new Paint(yLabelPaint);
		xLabelPaint.setColor(Color.BLACK);
		xLabelPaint.setTextSize(dimension.xAxisFontSize * scaledDensity);
		xLabelPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void drawChart(Bitmap bitmap)
	{
		drawnBitmap = bitmap;
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);

		// yAxis needs at least two distinct keys. Example: {0→400, 10→100} gives pixelsPerUnit
		// (400−100)/10 = 30, so a value of 4 lands at y = 100 + (10−4)·30 = 280.
		float top = Collections.max(yAxis.keySet());
		float bottom = Collections.min(yAxis.keySet());
		float topY = yAxis.get(top);
		float baseY = yAxis.get(bottom);
		float pixelsPerUnit = (baseY - topY) / (top - bottom);
		float left = dimension.yAxisWidth;
		float textHeight = xLabelPaint.getTextSize();
		for (Map.Entry<Float, Float> label : yAxis.entrySet())
		{
			canvas.drawLine(left, label.getValue(), chartWidth, label.getValue(), gridPaint);
			// Right-aligned just left of the axis and shifted down a third of the text height, so
			// the text sits roughly centred on its grid line.
			canvas.drawText(format(label.getKey()), left - scaledDensity * 4, label.getValue() + textHeight / 3, yLabelPaint);
		}

		// A negative lastX means no earlier point, so the first point gets no connecting segment.
		float lastX = -1;
		float lastY = 0;
		// Stops at the shorter list; extra columns or values are not drawn.
		for (int i = 0; i < columns.size() && i < values.size(); i++)
		{
			Pair<Float, Float> span = columns.get(i).getValue();
			float x = left + (span.first + span.second) / 2;
			drawKey(canvas, columns.get(i).getKey(), x, baseY + textHeight * 1.2f);

			String value = values.get(i);
			float y;
			try
			{
				// Values outside the axis range are not clamped, so they draw above the top label
				// or below the base line.
				y = topY + (top - Float.parseFloat(value)) * pixelsPerUnit;
			}
			catch (NumberFormatException e)
			{
				// Skipping lastX here means the next numeric point joins the previous numeric one
				// across this gap.
				canvas.drawText(value, x, baseY - textHeight / 2, xLabelPaint);
				continue;
			}
			if (isBarChart)
				canvas.drawRect(left + span.first, y, left + span.second, baseY, barPaint);
			else
			{
				if (lastX >= 0)
					canvas.drawLine(lastX, lastY, x, y, barPaint);
				canvas.drawCircle(x, y, 3 * scaledDensity, barPaint);
				lastX = x;
				lastY = y;
			}
			// The value is written half a text height above the bar top or point.
			canvas.drawText(value, x, y - textHeight / 2, xLabelPaint);
		}
	}

	/**
	 * Does nothing before the first drawChart or after that bitmap is recycled.
	 */
	public void redrawChart()
	{
		if (drawnBitmap != null && !drawnBitmap.isRecycled())
			drawChart(drawnBitmap);
	}

	private void drawKey(Canvas canvas, String key, float x, float y)
	{
		// Only keys of exactly eight digits are treated as yyyymmdd dates; any other key is drawn
		// as-is.
		if (!key.matches("\\d{8}"))
		{
			canvas.drawText(key, x, y, xLabelPaint);
			return;
		}
		int yyyymmdd = Integer.parseInt(key);
		canvas.drawText(CalendarViewUtils.getDateString(yyyymmdd, false), x, y, xLabelPaint);
		if (withYear)
			canvas.drawText("" + yyyymmdd / 10000, x, y + xLabelPaint.getTextSize() * 1.2f, xLabelPaint);
	}

	private static String format(float value)
	{
		// Whole values print without decimals (5.0 → "5"); others get one decimal in the default
		// locale (2.46 → "2.5", with a comma in some locales).
		return (value == Math.round(value) ? "" + Math.round(value) : String.format(Locale.getDefault(), "%.1f", value));
	}
}
