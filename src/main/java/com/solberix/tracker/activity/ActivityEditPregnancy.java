/*
 * Shows a past pregnancy's due date and lets the user move or delete it through
 * PregnancyModeManager. The date picker's OK handler checks the chosen day against logged entries
 * before moving. The pregnancyYyyymmdd field holds the currently stored date, and the next move
 * and the delete both use it as their key.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DatePickerFragment;

/**
 * A past pregnancy (extra "pregnancy_yyyymmdd", its due date): changes its date or removes it.
 */
public class ActivityEditPregnancy extends SuperActivity
{
	/**
	 * Starts from the intent extra (0 when absent) and is replaced only after a successful move.
	 */
	private int pregnancyYyyymmdd;
	private DatePickerFragment datePickerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_pregnancy);

		pregnancyYyyymmdd = getIntent().getIntExtra("pregnancy_yyyymmdd", 0);
		showDate();

		datePickerFragment = new DatePickerFragment();
		datePickerFragment.setListeners(this, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				int newDate = Integer.valueOf(datePickerFragment.getDate());

				// periodOnDateExists(newDate, 3) is consulted first; when it reports an entry on
				// that day, nothing is written and only an info dialog appears.
				if (ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(newDate, 3))
				{
					getDialogNeutral(getString(R.string.info), getString(R.string.activity_home_text_date_already_logged), getString(R.string.button_ok), null).show();
				}
				else
				{
					// Called with the new date and the previous one; the field changes only after
					// this, so the call still receives the previous value.
					PregnancyModeManager.updatePregnancyPeriodToDb(newDate, pregnancyYyyymmdd);
					pregnancyYyyymmdd = newDate;
					showDate();
				}
			}
		}, null);
		datePickerFragment.changeTitle(getString(R.string.pregnancy_choose_end_date));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_edit_pregnancy_titlebar);
		setBackgroundById(R.id.button_edit_pregnancy_back);
	}

	private void showDate()
	{
		((TextView) findViewById(R.id.textview_edit_pregnancy_date)).setText(CalendarViewUtils.getDateString(pregnancyYyyymmdd, true));
	}

	public void dateClick(View v)
	{
		// Skips showing when the picker is already added, as a double tap would cause; preselects
		// the stored date.
		if (!datePickerFragment.isAdded())
		{
			datePickerFragment.setYYYYMMDD(String.valueOf(pregnancyYyyymmdd));
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
		}
	}

	public void deleteClick(View v)
	{
		new AlertDialog.Builder(this)
				.setMessage(R.string.edit_pregnancy_delete_message)
				.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Removes by the current field value, so a date moved earlier on this
						// screen is removed at its new day.
						PregnancyModeManager.removePregnancyDate(pregnancyYyyymmdd);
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
