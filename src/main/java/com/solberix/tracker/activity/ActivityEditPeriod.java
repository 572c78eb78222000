/*
 * Edits one period, identified by the start day and database id from the intent. onCreate builds a
 * Periods value for the start and prepares a date picker whose OK button feeds saveEnd. onResume
 * and each save redisplay the end, which PeriodUtils looks up by the start day. saveEnd checks the
 * chosen end against this start and the following start before it inserts or updates the end row.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.PeriodUtils;

/**
 * One logged period (extras "yyyymmdd" and "id" of its start): sets or changes its end, which
 * must fall from the start to the day before the next start, and deletes it with its end.
 */
public class ActivityEditPeriod extends SuperActivity
{
	/**
	 * Built from the intent extras with start and end both set to the start day; missing extras
	 * default to 0.
	 */
	private Periods periodStart;
	private DatePickerFragment datePickerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_period);

		int yyyymmdd = getIntent().getIntExtra("yyyymmdd", 0);
		// The second argument is 0 for this start, while saveEnd writes end rows with 1.
		periodStart = new Periods(getIntent().getIntExtra("id", 0), 0, yyyymmdd, yyyymmdd);
		((TextView) findViewById(R.id.textview_edit_period_start)).setText(CalendarViewUtils.getDateString(yyyymmdd, true));

		datePickerFragment = new DatePickerFragment();
		datePickerFragment.setListeners(this, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// getDate returns the picked day as a yyyymmdd string, parsed here into the int
				// that saveEnd compares.
				saveEnd(Integer.valueOf(datePickerFragment.getDate()));
			}
		}, null);
		datePickerFragment.changeTitle(getString(R.string.edit_period_end));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
		showEnd();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_edit_period_titlebar);
		setBackgroundById(R.id.button_edit_period_back);
	}

	private void showEnd()
	{
		// Looked up fresh on each call rather than cached, since saveEnd may just have created or
		// moved the end.
		Periods end = PeriodUtils.getPeriodEndForPeriodStart(periodStart.getYyyymmdd());

		((TextView) findViewById(R.id.textview_edit_period_end)).setText(end != null ? CalendarViewUtils.getDateString(end.getYyyymmdd(), true) : getString(R.string.edit_period_no_end));
		((TextView) findViewById(R.id.textview_edit_period_length)).setText(getString(R.string.edit_period_length, periodStart.getPeriodLength()));
	}

	public void endClick(View v)
	{
		Periods end = PeriodUtils.getPeriodEndForPeriodStart(periodStart.getYyyymmdd());

		// Guards against a double tap: showing a fragment that is already added throws
		// IllegalStateException.
		if (!datePickerFragment.isAdded())
		{
			// Preselects the current end, or the start day when no end is logged yet.
			datePickerFragment.setYYYYMMDD(String.valueOf(end != null ? end.getYyyymmdd() : periodStart.getYyyymmdd()));
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
		}
	}

	private void saveEnd(int endYyyymmdd)
	{
		Periods nextStart = Periods.getPeriodStartAfterPeriodStartDate(periodStart.getYyyymmdd());

		// yyyymmdd integers sort like the days they encode, so plain comparisons work. With start
		// S and next start N, ends S through N−1 pass; without a next start, any day from S on
		// passes.
		if (endYyyymmdd < periodStart.getYyyymmdd() || (nextStart != null && endYyyymmdd >= nextStart.getYyyymmdd()))
		{
			getDialogNeutral(getString(R.string.error), getString(R.string.edit_period_end_outside), getString(R.string.button_ok), null).show();
			return;
		}

		Periods end = PeriodUtils.getPeriodEndForPeriodStart(periodStart.getYyyymmdd());

		// A new end row gets id 0; an existing end keeps its id and takes the new day.
		if (end == null)
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 1, endYyyymmdd, endYyyymmdd));
		else
			ApplicationPeriodTrackerLite.getDatabaseUtilities().updatePeriod(new Periods(end.getId(), 1, endYyyymmdd, endYyyymmdd));

		showEnd();
	}

	public void deleteClick(View v)
	{
		new AlertDialog.Builder(this)
				.setMessage(R.string.edit_period_delete_message)
				.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(periodStart);
						// Finishing follows because the start this screen shows no longer exists.
						finish();
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
	}

	public void backClick(View v)
	{
		onBackPressed();
	}
}
