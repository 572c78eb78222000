/*
 * Shows the fixed chart key layout with a back button. The only logic is applying the current skin
 * on each resume, so the title bar and button match the chosen skin.
 */
package com.solberix.tracker.ttc.chart;

import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/** The key of the TTC chart: what its lines, colours and letters mean. */
public class ActivityTTCChartSettingsKey extends SuperActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ttc_chart_settings_key);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so a skin changed on another screen shows on return here.
		applySkin();
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_ttc_chart_key_titlebar);
		setBackgroundById(R.id.button_ttc_chart_key_back);
	}
}
