/*
 * Records the start of the user's last period on first run and clears the first-start flag. The
 * picker allows days up to today only. Once a day is chosen, dateSaveClick stores it as a period
 * start and either opens the home screen or hands a result back to the caller.
 */
package com.solberix.tracker.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DatePickerFragment;

/**
 * First start: records the start of the last period, then goes on to the home screen (through
 * the splash that asked for it with 1510, else directly).
 */
public class ActivityGetStarted extends SuperActivity
{
	private DatePickerFragment datePickerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_get_started);

		datePickerFragment = new DatePickerFragment();
		datePickerFragment.setListeners(this, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dateSaveClick(Integer.valueOf(datePickerFragment.getDate()));
			}
		}, null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	public void dateClick(View v)
	{
		if (!datePickerFragment.isAdded())
		{
			datePickerFragment.changeTitle(getString(R.string.activity_get_started_text));
			// A lower bound of 0 and today as the upper bound keep a future start from being
			// chosen; title and range are set again on each open.
			datePickerFragment.setRange(0, CommonUtils.getTodayYyyyMmDd());
			datePickerFragment.setYYYYMMDD(String.valueOf(CommonUtils.getTodayYyyyMmDd()));
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
		}
	}

	private void dateSaveClick(int yyyymmdd)
	{
		// Start and end are the same day with 0 as the second argument, the same shape
		// ActivityEditPeriod builds for a start.
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, yyyymmdd, yyyymmdd));
		ApplicationPeriodTrackerLite.setFirstStartFalse();

		// SuperActivity.jumpToGetStarted starts this screen without waiting for a result.
		if (getCallingActivity() == null)
			startActivity(new Intent(this, ActivityHome.class));
		else
			setResult(1500);

		// Finishing in both branches removes this screen from the back stack; with a caller, 1500
		// is the code that caller receives.
		finish();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_get_started_titlebar);
		setBackgroundById(R.id.button_get_started_date);
	}
}
