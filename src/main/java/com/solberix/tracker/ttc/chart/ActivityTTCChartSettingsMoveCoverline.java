/*
 * Finds the starting cover line in three steps: the value saved for this period start, else the
 * one the cycle's temperatures give, else a default of 36.5 in Celsius or 97.7 in Fahrenheit. The
 * up and down buttons move it one step at a time and redraw the label. Only Save writes it back
 * under the same period start; backing out leaves the saved value unchanged.
 */
package com.solberix.tracker.ttc.chart;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

/**
 * Moves the cover line of the cycle starting on the extra "selected_period" (yyyymmdd) up or down
 * in steps of the temperature unit. It starts from the one set before, else the one the
 * temperatures show; Save keeps it for the chart.
 */
public class ActivityTTCChartSettingsMoveCoverline extends SuperActivity
{
	private int periodStart;
	private double coverline;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ttc_chart_settings_move_coverline);

		periodStart = getIntent().getIntExtra("selected_period", 0);
		// A value of 0 is taken as nothing saved, which the two fallbacks below rely on.
		coverline = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCCoverline(periodStart);

		if (coverline == 0)
		{
			Periods nextPeriod = Periods.getPeriodStartAfterPeriodStartDate(periodStart);
			// The cycle ends the day before the next period start; with no later start the end is
			// 0, which getCoverline treats as an open cycle.
			coverline = TTCOvulationsUpdateManager.getInstance().getCoverline(periodStart, (nextPeriod != null ? CalendarViewUtils.addDays(nextPeriod.getYyyymmdd(), -1) : 0));
		}

		if (coverline == 0)
			coverline = (TemperatureWeightUtils.isFahrenheit() ? 97.7 : 36.5);

		((TextView) findViewById(R.id.textview_move_coverline_cycle)).setText(getString(R.string.ttc_move_coverline_cycle, CalendarViewUtils.getDateString(periodStart, true)));
		updateValue();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	private void moveBy(double steps)
	{
		// One step is 0.1 in Fahrenheit or 0.05 in Celsius, rounded to two decimals so repeated
		// steps do not build up floating-point error; e.g. 36.5 moved up one step gives 36.55.
		coverline = Math.round((coverline + steps * (TemperatureWeightUtils.isFahrenheit() ? 0.1 : 0.05)) * 100) / 100.0;
		updateValue();
	}

	private void updateValue()
	{
		((TextView) findViewById(R.id.textview_move_coverline_value)).setText(TemperatureWeightUtils.getTemperatureStringWithUnit(coverline));
	}

	public void onClickUp(View v)
	{
		moveBy(1);
	}

	public void onClickDown(View v)
	{
		moveBy(-1);
	}

	public void onClickSave(View v)
	{
		ApplicationPeriodTrackerLite.getDatabaseUtilities().saveTTCCoverline(periodStart, coverline);
		finish();
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_move_coverline_titlebar);
		setBackgroundById(R.id.button_move_coverline_back);
	}
}
