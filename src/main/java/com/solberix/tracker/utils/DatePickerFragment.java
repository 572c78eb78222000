/*
 * Dialog fragment showing a date picker seeded from a yyyymmdd string and optionally bounded by a
 * yyyymmdd range. Callers set listeners, range, date and title before the dialog is created, and
 * onCreateDialog applies them. The overridden onDateChanged copies every picker change into
 * fields, which getDate formats back into yyyymmdd.
 */
package com.solberix.tracker.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import com.solberix.tracker.R;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
{
	private DatePickerDialog dialog;
	private DialogInterface.OnClickListener cancelListener;
	private String title;
	
	/**
	 * A bound of 0 or less means no limit on that side.
	 */
	private int startYYYYMMDD;
	private int endYYYYMMDD;
	
	private int pickerDay;
	private int pickerMonth;
	private int pickerYear;
	
	/**
	 * Defaults to today; setYYYYMMDD can replace it, and a null value falls back to today in
	 * onCreateDialog.
	 */
	private String yyyymmdd = String.valueOf(CommonUtils.getTodayYyyyMmDd());
	
	private DialogInterface.OnClickListener saveListener;
	
	/**
	 * Must be called before the dialog is created. The dialog is built on the fragment's own
	 * activity, the one callers pass as parentContext, so a fragment that the system recreates
	 * still shows it, with no listeners.
	 */
	public void setListeners(Context parentContext,DialogInterface.OnClickListener saveListener,DialogInterface.OnClickListener cancelListener)
	{
		this.saveListener = saveListener;
		this.cancelListener = cancelListener;
	}
	
	public void setRange(int start,int end)
	{
		this.startYYYYMMDD = start;
		this.endYYYYMMDD = end;
	}
	
	public void setYYYYMMDD(String yyyyMMdd)
	{
		this.yyyymmdd = yyyyMMdd;
	}
	
	public void changeTitle(String newTitle)
	{
		this.title = newTitle;	
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if(yyyymmdd==null)
		{
			yyyymmdd = String.valueOf(CommonUtils.getTodayYyyyMmDd());
		}
		
		// Integer.valueOf throws NumberFormatException if the stored string is not numeric.
		Calendar cal = CalendarViewUtils.getCalendarFromYyyymmdd(Integer.valueOf(yyyymmdd));

		pickerDay = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero-based, so January is stored as 0; getDate adds 1 back.
		pickerMonth = cal.get(Calendar.MONTH);
		pickerYear = cal.get(Calendar.YEAR);
		
		// With a null date-set callback, the Save and Cancel listeners are the dialog's only
		// button callbacks.
		dialog = new DatePickerDialog(getActivity(), null,pickerYear,pickerMonth,pickerDay)
		{
			@Override
			public void onDateChanged(DatePicker view, int year,
					 int monthOfYear, int dayOfMonth)
			{
				pickerYear = year;
				pickerMonth = monthOfYear;
				pickerDay = dayOfMonth;
			}
		};
		
		dialog.setTitle(title);
        
        dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.button_save), saveListener);
        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.button_cancel), cancelListener);

		DatePicker picker = dialog.getDatePicker();
		
		if(startYYYYMMDD>0)
		{
			Calendar startCal=CalendarViewUtils.getCalendarFromYyyymmdd(startYYYYMMDD);
			// The minimum sits one second before the start date's calendar time, while the maximum
			// uses the end date's time unchanged.
			picker.setMinDate(startCal.getTimeInMillis() - 1000);
		}
		
		if(endYYYYMMDD>0)
		{
			Calendar endCal=CalendarViewUtils.getCalendarFromYyyymmdd(endYYYYMMDD);
			picker.setMaxDate(endCal.getTimeInMillis());
		}
		
		return dialog;
	}
	
	public String getDate()
	{
		// For year 2024, pickerMonth 0 and day 5 this gives "20240105"; %4d pads years below 1000
		// with spaces, not zeros.
		String date=String.format("%4d%02d%02d", pickerYear,pickerMonth+1,pickerDay);
		
		Log.d("onClick", "getDate->"+date);
	
		return date;
	}
	
}
