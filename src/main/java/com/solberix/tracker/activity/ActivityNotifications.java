/*
 * Lists the alarms and adds new ones. The spinner position is the kind index into RANGES, labels
 * and kinds: 0 to 2 are the period, fertility and ovulation slots, and 3 to 6 the daily, weekly,
 * monthly and xdays custom alarms. onItemSelected fits the picker and text field to the kind,
 * addClick stores and schedules the form, and showAlarms rebuilds the whole list after each add or
 * delete.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.NotificationsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * The alarms, each listed with a delete link, and a form to add one. The period, fertility and
 * ovulation kinds set the slot of the chosen days before (see ActivityAlert); the custom kinds
 * are kept as "id,kind,hour,minute,number,text" records (24 hour clock) and set through
 * NotificationsUtils.
 */
public class ActivityNotifications extends SuperActivity implements AdapterView.OnItemSelectedListener
{
	private static final int DAILY = 3;
	private static final int WEEKLY = 4;
	private static final int MONTHLY = 5;
	/**
	 * The picker's minimum and maximum per kind: slots 0 to 5 for the first three, nothing for
	 * daily, weekday 1 to 7, day of month 1 to 31, and 2 to 90 for xdays.
	 */
	private static final int[][] RANGES = { { 0, 5 }, { 0, 5 }, { 0, 5 }, { 0, 0 }, { 1, 7 }, { 1, 31 }, { 2, 90 } };

	/**
	 * Display names per kind, also used as a custom alarm's text when the field is left empty;
	 * labels holds the word shown before the picked number.
	 */
	private String[] kinds;
	private String[] labels;
	private Spinner kindSpinner;
	private NumberPicker numberPicker;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notifications);

		kinds = getResources().getStringArray(R.array.notifications_kinds);
		labels = getResources().getStringArray(R.array.notifications_number_labels);
		kindSpinner = findViewById(R.id.spinner_notifications_kind);
		numberPicker = findViewById(R.id.numberpicker_notifications);
		kindSpinner.setOnItemSelectedListener(this);
		showAlarms();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int kind, long id)
	{
		String[] weekdays = new String[7];

		for (int day = 1; day <= 7; day++)
			weekdays[day - 1] = NotificationsUtils.getDayOfWeekStringWithInt(day);

		// The displayed values are cleared before the range changes, so the weekday names from a
		// weekly choice never have to cover a wider range such as 1 to 31.
		numberPicker.setDisplayedValues(null);
		numberPicker.setMinValue(RANGES[kind][0]);
		numberPicker.setMaxValue(RANGES[kind][1]);
		numberPicker.setDisplayedValues(kind == WEEKLY ? weekdays : null);
		// Daily alarms need no number, so the picker is hidden.
		numberPicker.setVisibility(kind == DAILY ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.textview_notifications_number_label)).setText(labels[kind]);
		// Only the custom kinds, 3 and up, carry their own text.
		findViewById(R.id.edittext_notifications_text).setVisibility(kind >= DAILY ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	public void addClick(View v)
	{
		TimePicker timePicker = findViewById(R.id.timepicker_notifications);
		int kind = kindSpinner.getSelectedItemPosition();
		int hour = timePicker.getCurrentHour();
		int minute = timePicker.getCurrentMinute();
		int number = numberPicker.getValue();

		// The first three kinds only store an "HH:mm" string in the chosen slot, e.g. 7:05 becomes
		// "07:05".
		if (kind < DAILY)
		{
			setSlot(kind, number, String.format(Locale.US, "%02d:%02d", hour, minute));
		}
		else
		{
			int alarmID = NotificationsUtils.generateCustomAlarmID();
			// Commas and semicolons are blanked because they separate the record's fields and the
			// records.
			String text = ((EditText) findViewById(R.id.edittext_notifications_text)).getText().toString().replaceAll("[,;]", " ").trim();

			// The record is comma-joined and the list ";"-joined, and an empty last field would be lost
			if (text.length() == 0)
				text = kinds[kind];

			NotificationsUtils.saveCustomAlarmToPreferences(NotificationsUtils.convertArrayToString(new ArrayList<String>(Arrays.asList(
					String.valueOf(alarmID), String.valueOf(kind), String.valueOf(hour), String.valueOf(minute), String.valueOf(number), text))));

			// The schedulers take a 12-hour clock: 14:30 goes as hour 2, minute 30, half 1.
			// Monthly starts from the current month, and any kind past MONTHLY goes to
			// xdaysCustomAlert.
			if (kind == DAILY)
				NotificationsUtils.dailyCustomAlert(alarmID, hour % 12, minute, hour / 12, text, this);
			else if (kind == WEEKLY)
				NotificationsUtils.weeklyCustomAlert(alarmID, number, hour % 12, minute, hour / 12, text);
			else if (kind == MONTHLY)
				NotificationsUtils.monthlyCustomAlert(alarmID, Calendar.getInstance().get(Calendar.MONTH), number, hour % 12, minute, hour / 12, text, this);
			else
				NotificationsUtils.xdaysCustomAlert(alarmID, number, hour % 12, minute, hour / 12, text);
		}

		showAlarms();
	}

	/**
	 * An empty time clears the slot, which is how the delete rows remove it; refreshAlarms then
	 * reschedules from the stored slots.
	 */
	private void setSlot(int kind, int slot, String time)
	{
		if (kind == 0)
			ApplicationPeriodTrackerLite.setAlarmPeriod(slot, time);
		else if (kind == 1)
			ApplicationPeriodTrackerLite.setAlarmFertility(slot, time);
		else
			ApplicationPeriodTrackerLite.setAlarmOvulation(slot, time);

		ActivityAlert.refreshAlarms(this);
	}

	/**
	 * E.g. monthly on day 15 at 08:05 reads kinds[5], labels[5] and 15, then 08:05; weekly shows
	 * the weekday name, daily no number.
	 */
	private String describe(int kind, int number, String time)
	{
		String value = (kind == WEEKLY ? NotificationsUtils.getDayOfWeekStringWithInt(number) : String.valueOf(number));

		return (kinds[kind] + (kind == DAILY ? "" : ", " + labels[kind] + " " + value) + ", " + time);
	}

	private void showAlarms()
	{
		LinearLayout list = findViewById(R.id.layout_notifications_list);
		ArrayList<String> customAlarms = NotificationsUtils.getCustomAlarmsFromPreferences();

		list.removeAllViews();

		// Slots 0 to 5 of the first three kinds; only non-empty slots get a row.
		for (int kind = 0; kind < DAILY; kind++)
		{
			for (int slot = 0; slot <= RANGES[kind][1]; slot++)
			{
				final int alarmKind = kind;
				final int alarmSlot = slot;

				if (ActivityAlert.getSlot(kind, slot).length() > 0)
				{
					addRow(list, describe(kind, slot, ActivityAlert.getSlot(kind, slot)), new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							setSlot(alarmKind, alarmSlot, "");
							showAlarms();
						}
					});
				}
			}
		}

		// Records are split back into id, kind, hour, minute, number and text by position; a null
		// list shows none.
		for (final String alarm : (customAlarms != null ? customAlarms : new ArrayList<String>()))
		{
			final ArrayList<String> fields = NotificationsUtils.getArrayFromCommaSeparatedString(alarm);
			String time = String.format(Locale.US, "%02d:%02d", Integer.parseInt(fields.get(2)), Integer.parseInt(fields.get(3)));

			addRow(list, describe(Integer.parseInt(fields.get(1)), Integer.parseInt(fields.get(4)), time) + ", " + fields.get(5), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Deleting cancels the scheduled alarm by its id and drops the exact stored
					// record string, then rebuilds the list.
					NotificationsUtils.deleteCustomAlarmFromManager(Integer.parseInt(fields.get(0)));
					NotificationsUtils.removeAlarmFromPreferences(alarm);
					showAlarms();
				}
			});
		}
	}

	private void addRow(LinearLayout list, String description, View.OnClickListener deleteListener)
	{
		// Reuses the date list row, whose cycle text view becomes the delete link.
		View row = getLayoutInflater().inflate(R.layout.list_item_date, list, false);
		TextView delete = row.findViewById(R.id.textview_cycle);

		((TextView) row.findViewById(R.id.textview_date)).setText(description);
		delete.setText(R.string.button_delete);
		delete.setOnClickListener(deleteListener);
		list.addView(row);
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_notifications_titlebar);
		setBackgroundById(R.id.button_notifications_back);
		setBackgroundById(R.id.button_notifications_add);
	}
}
