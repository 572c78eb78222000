/*
 * A fixed layout with nothing to compute; its only work is restyling the title bar and back button
 * with the current skin.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

/**
 * The symbols the calendar draws, each with its meaning.
 */
public class ActivityLegend extends SuperActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legend);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on each resume, so a skin chosen in another screen shows on return.
		applySkin();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_legend_titlebar);
		setBackgroundById(R.id.button_legend_back);
	}

	public void backClick(View v)
	{
		onBackPressed();
	}
}
