/*
 * Builds a horizontally scrolling bar chart of cycle lengths, one bar per period start read from
 * the database. The constructor sizes the chart from the screen, places the image view in a scroll
 * view inside chartLayout, loads the data and queues a delayed "draw" message on the inherited
 * handler. drawChart fills dates with the current window [startIndex, endIndex) of periods, then
 * builds the x positions, y scale and bar labels from it and renders them into a bitmap shown by
 * the image view. Reaching either scroll edge moves that window by half a page and redraws, so the
 * lists and both indices are state shared by every helper.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.charts.ChartViewPeriodAndCycle;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CycleDaysChartGenerator extends ChartGenerator{
	
	/** The cycle chart id. */
    final private int CYCLE_CHART = 0;


    /** The label shown for a pregnancy instead of cycle days. */
    final private String PREG;

	/**
	 * Blank space between neighbouring bars, in pixels; for example 6 at density 2 gives 12, so
	 * each bar is 12 pixels narrower than its label slot.
	 */
	private float X_AXIS_GAP;
	/**
	 * Period start dates as yyyymmdd integers, in the order the database query returns them;
	 * startIndex and endIndex index into this list.
	 */
	private ArrayList<Integer> periods;
	/**
	 * Period entries with their type, searched by getIndex and read in pairs to measure cycle
	 * lengths and tell pregnancy entries apart.
	 */
	private ArrayList<Periods> periodStartWithPreg;

    private TextView 		cycleTitleTextView;
    private ImageView 		cycleChartImageView;

    /**
     * Window over periods that is drawn: from startIndex inclusive to endIndex exclusive, clipped
     * to the list size in getDates.
     */
    private int 		startIndex;
    private int 		endIndex;
    private ChartViewPeriodAndCycle cycleChartView;

	/**
	 * One pair per drawn bar: the yyyymmdd as text, and the position of the same date in
	 * periodStartWithPreg.
	 */
	private ArrayList<Pair<String, Integer>> dates;

	public CycleDaysChartGenerator(Context context, DisplayMetrics dm) {
		super(context, dm);

		PREG = CommonUtils.getCommonContext().getString(R.string.cycle_chart_preg_text);
		
		int	screenHeight = dm.heightPixels;
		
		int	titleHeight = CommonUtils.convertToPixels(50);
		int	pageNumberHeight = CommonUtils.convertToPixels(40);
        int actualChartHeight = screenHeight - titleHeight - pageNumberHeight;
		
        YCOORD_WIDTH = 50;
		MARGIN = 20;
		// Each chart gets half of the height left after the title and page-number bands, minus
		// twice the margin converted to pixels.
		CHART_HEIGHT = (actualChartHeight / 2) - CommonUtils.convertToPixels(MARGIN * 2);
        X_AXIS_LABEL_WIDTH = 55;
		Y_AXIS_FONT_SIZE = 12;
		X_AXIS_FONT_SIZE = 12;
		X_AXIS_GAP = 6 * dm.density;
		// Three screen widths of bars per page; for example 1080 / 55 = 19 whole slots, times 3
		// gives 57 bars.
		NUMBER_OF_BARS_PER_PAGE =  ( dm.widthPixels / getDimension().getXAxisLabelWidth ()) * 3;
		periods = new ArrayList<Integer>();
		periodStartWithPreg = new ArrayList<Periods>();
		dates = new ArrayList<Pair<String,Integer>>();


        cycleChartImageView = new ImageView(context);
        cycleTitleTextView = new TextView(context);
        cycleTitleTextView.setTextColor(Color.BLACK);
        cycleTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_data_cycle));


        LinearLayout linMain = new LinearLayout(context);
        LinearLayout linScroll = new LinearLayout(context); 
        linMain.setOrientation(LinearLayout.HORIZONTAL);
        chartLayout.setOrientation(LinearLayout.HORIZONTAL);
        linScroll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                3);
        LinearLayout.LayoutParams paramsLinScroll = new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        linMain.setLayoutParams(paramsMain);
        linScroll.setLayoutParams(paramsLinScroll);
        scroll = new ChartScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);

        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                // Fires for every scroll change; only a scroll exactly at the left or right edge
                // shifts the window.
                int scrollX = scroll.getScrollX(); //for horizontalScrollView
                // at either edge, shift the visible window of bars by half a page and redraw
                if(scrollX== 0 && endIndex < periods.size()) {
                    // At the left edge, where the last entry of dates is drawn, the window moves
                    // half a page further along periods; with 57 bars per page, 0..57 becomes
                    // 28..85.
                    startIndex += (NUMBER_OF_BARS_PER_PAGE / 2);
                    endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawChart();
                            // Scrolls back so the bars that were at the left edge before the shift
                            // sit half a page in; with 57 dates and half page 28 the view goes to
                            // slot 29.
                            int leftForScroll = dates.size() - (NUMBER_OF_BARS_PER_PAGE / 2);
                            scroll.scrollTo(leftForScroll * getDimension().getXAxisLabelWidth(), scroll.getScrollY());
                        }
                    }, 50);

                } else if(scrollX ==  cycleChartView.chartWidth - getDisplayMetrics().widthPixels && startIndex > 0) {
                    // At the right edge the window moves back half a page; the startIndex > 0
                    // check keeps it from moving before the first entry.
                    startIndex = (startIndex - NUMBER_OF_BARS_PER_PAGE / 2);
                    endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            drawChart();
                            // Puts the view half a page from the left, minus one screen width, so
                            // the bars shown before the shift remain on screen.
                            scroll.scrollTo(NUMBER_OF_BARS_PER_PAGE / 2 * getDimension().getXAxisLabelWidth() - getDisplayMetrics().widthPixels, scroll.getScrollY());
                        }
                    }, 50);
                }
            }

        });
        chartLayout.addView(linMain);
        linMain.addView(scroll);
        scroll.addView(linScroll);
        linScroll.addView(cycleChartImageView);
        cycleChartImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        initializeChartProperties();

        // The "draw" message goes to the inherited handler 250 ms later, after the layout built
        // above is attached.
        new Thread() {
            public void run() {
                Message msg = new Message();
                msg.obj = "draw";
                handler.sendMessageDelayed(msg, 250);
            };
        }.start();

    }

	public void initializeChartProperties(){
		periods.clear();
		// Both lists are cleared before refilling, so calling this again replaces the data instead
		// of appending to it.
		periods.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsYyyymmddDesc());
		periodStartWithPreg.clear();
		periodStartWithPreg.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc());
		// Resets the window to the first page of periods.
		startIndex = 0;
        endIndex = NUMBER_OF_BARS_PER_PAGE;
        // The chart view is created only once and reused on later reloads.
        if(cycleChartView == null) {
            cycleChartView = new ChartViewPeriodAndCycle(context);
            cycleChartView.addYear(true);
        }
	}


	public void drawChart() {
		// Must run first, because the axis maps and cycle-day labels below all read dates.
		getDates();
	    cycleChartView.setChartParameters(getXAxisMap(), true, getYAxisMap(CYCLE_CHART), getDimension(), getDisplayMetrics());
	    cycleChartView.addPeriodCycleData(getCycleDays());
        // The bitmap is shown in the image view first, then drawn into.
        Bitmap cycleBitmap = cycleChartView.getBitmap("" + CYCLE_CHART);
        cycleChartImageView.setImageBitmap(cycleBitmap);
    	cycleChartView.setupDrawingObjects();
        cycleChartView.drawChart(cycleBitmap);
	}
	
	public void redrawChart(){
		cycleChartView.redrawChart();
		scroll.invalidate();
	}

    public void cleanup() {
        // Recycles the bitmap currently shown; a recycled bitmap cannot be drawn, so drawChart
        // must set a new one before the image view is displayed again.
        if (cycleChartImageView.getDrawable() != null) {
            Bitmap b = ((BitmapDrawable) cycleChartImageView.getDrawable()).getBitmap();
            if(b != null) {
                DisplayLogger.instance().debugLog(true, "CycleGenerator", "cleanup bitmap");
                b.recycle();
            }
        }
    }

	private void getDates() {
		dates.clear();
		// Stops at endIndex or at the end of periods, whichever comes first, so the last page can
		// hold fewer bars.
		for(int i=startIndex; i < endIndex && i < periods.size(); i++){
		    Pair<String, Integer> p = new Pair<String, Integer>("" + periods.get(i), getIndex(i, periods.get(i)));
			dates.add(p);
        }
	}

    /**
     * Searches periodStartWithPreg forward from the given position for the same yyyymmdd and
     * returns its position. The loop ends only on a match, so that date must be present at or
     * after the start position.
     */
    private int getIndex(int index, int period) {
        int indexToReturn = -1;
        boolean found = false;
        while(!found) {
            Periods p = periodStartWithPreg.get(index);
            if(p.getYyyymmdd() == period) {
                found = true;
                indexToReturn = index;
            }
            index++;
        }
        return indexToReturn;
    }

    private Map<String, Pair<Float, Float>> getXAxisMap() {
		Map<String,Pair<Float,Float>> xAxisValues = null;
		
		if (xAxisValues == null) {
			xAxisValues = new HashMap<String,Pair<Float,Float>>();
			
			// Walks dates backwards: the last pair gets row 0 at the left, the first pair the
			// rightmost row.
			int 	indexOfDate = dates.size() - 1;
			int 	noRows = dates.size();
			int 	xAxisLabelWidth = getDimension().getXAxisLabelWidth();
			
			// initialize x values
			float xLoc1, xLoc2;
			for (int row = 0; row < noRows; row++) {
				xLoc1 = row * xAxisLabelWidth;
				// Bar spans slot start to slot end minus the gap; with width 55 and gap 12, row 1
				// runs from 55 to 98.
				xLoc2 = 	(row * xAxisLabelWidth) + 
						(xAxisLabelWidth - X_AXIS_GAP);

				xAxisValues.put(dates.get(indexOfDate).first, new Pair<Float,Float>(xLoc1,xLoc2));
				indexOfDate--;
			}	
		}
		
		return xAxisValues;
	}

    private Map<Float, Float> getYAxisMap(int chartId) {
		Map<Float,Float>	yAxisValues = null;
		
		if (yAxisValues == null) {
			yAxisValues = new HashMap<Float,Float>();
			float yLoc; // y value for the y axis labels
			float yValue; // pivot number
			int 	noYAxisLabels = 4;
			float addend, dataHeight;
			int counter;
			
			Pair<Integer, Integer> maxMinValueForY = getMaxMinCycleDays();
			
			int maxYValue = maxMinValueForY.first;
			int minYValue = maxMinValueForY.second;

			// Five labels from max down to min in four equal steps; min is always 0, so a max of
			// 32 gives 32, 24, 16, 8, 0.
			addend = (float) (maxYValue - minYValue) / (noYAxisLabels);
			yValue = maxYValue;
			// With chart height 400 and margin 20 this gives (400 - 60) / 4 = 85, so the labels
			// sit at 20, 105, 190, 275 and 360.
			dataHeight = (getDimension().getChartHeight() - (getDimension().getMargin() * 3)) / noYAxisLabels;

			
			counter = 0;
			int top = getDimension().getMargin();
			for (float y = yValue; y >=  minYValue; y -= addend) {
				++counter;
				yLoc = top + ((counter - 1) * dataHeight);
				yAxisValues.put(y,yLoc);
			}
		}
		
		return yAxisValues;
	}

    /**
     * Returns the longest gap in days between neighbouring entries of periodStartWithPreg as max,
     * with 0 as min.
     */
    private Pair<Integer, Integer> getMaxMinCycleDays() {
        int maxCycle = 0;
        int min = 0;
        for (int i = 0; i < periodStartWithPreg.size() - 1; i++) {
            int index1 = i;
            int index2 = i + 1;
            int startPeriodType1 = periodStartWithPreg.get(index1).getType();
            int startPeriodType2 = periodStartWithPreg.get(index2).getType();
            // Any pair that includes an entry of type 3 is left out of the maximum.
            if (startPeriodType1 != 3 && startPeriodType2 != 3) {
                int startPeriod1 = periodStartWithPreg.get(index1).getYyyymmdd();
                Calendar startPerCal = CalendarViewUtils.getCalendarFromYyyymmdd(startPeriod1);

                int startPeriod2 = periodStartWithPreg.get(index2).getYyyymmdd();
                Calendar startPerCal2 = CalendarViewUtils.getCalendarFromYyyymmdd(startPeriod2);
                int cycleDays = CalendarViewUtils.getDifferenceInDays(startPerCal, startPerCal2);
                if(cycleDays > maxCycle) {
                    maxCycle = cycleDays;
                }
            }
        }
        // Keeps max above 0 so the step in getYAxisMap is never zero and its label loop ends.
        if(maxCycle == min ) {
            maxCycle+=5;
        }
        return new Pair<Integer, Integer>(maxCycle, min);
    }

	/**
	 * Builds one label per bar, in the same backwards order as the rows of getXAxisMap, so each
	 * label matches its x position.
	 */
	private ArrayList<String> getCycleDays() {
        ArrayList<String> values = new ArrayList<String>();
        for (int i = dates.size() - 1; i >= 0; i--) {
            String cycleDays = "0";
            int dateIndex = dates.get(i).second;
            int startPeriod1 = Integer.valueOf(dates.get(i).first);
            // An entry at position 0 has no earlier neighbour, so its label stays "0".
            if ((dateIndex - 1) >= 0) {
                Periods periodItem = periodStartWithPreg.get(dateIndex - 1);
                // A type 0 neighbour gives the day difference between the two dates; any other
                // type shows the pregnancy label instead of a number.
                if (periodItem.getType() == 0) {
                    Calendar startPerCal = CalendarViewUtils.getCalendarFromYyyymmdd(startPeriod1);

                    Calendar startPerCal2 = CalendarViewUtils.getCalendarFromYyyymmdd(periodItem.getYyyymmdd());
                    cycleDays = "" + CalendarViewUtils.getDifferenceInDays(startPerCal, startPerCal2);
                } else {
                    cycleDays = PREG;
                }
            }
            values.add(cycleDays);
        }

		return values;
	}
}
