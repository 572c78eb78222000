/*
 * Reflects and edits general preferences. Each switch in TOGGLES is set from isOn and then wired
 * to onCheckedChanged, which writes the matching setting back. The temperature and weight switches
 * also convert stored values through the database. Rows for cycle numbers open
 * ActivitySettingsNumbers with a type read from the row's tag.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.TemperatureWeightUtils;

/**
 * General settings: the cycle, period and ovulation numbers (rows tagged with their
 * ActivitySettingsNumbers type), what the calendar shows, the units and the language lock.
 */
public class ActivityGeneral extends SuperActivity implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Eight switch ids; isOn and onCheckedChanged each handle the last one through their default
	 * branch.
	 */
	private static final int[] TOGGLES = { R.id.toggle_general_monday_first, R.id.toggle_general_cycle_day_calendar, R.id.toggle_general_cycle_day_home,
			R.id.toggle_general_hide_intimacy, R.id.toggle_general_hide_fertility, R.id.toggle_general_fahrenheit, R.id.toggle_general_pounds,
			R.id.toggle_general_english };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_general);

		for (int id : TOGGLES)
		{
			Switch toggle = findViewById(id);
			// Checked before the listener is attached, so restoring the saved state does not fire
			// onCheckedChanged and does not rerun a unit conversion.
			toggle.setChecked(isOn(id));
			toggle.setOnCheckedChangeListener(this);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	private static boolean isOn(int id)
	{
		switch (id)
		{
			case R.id.toggle_general_monday_first:
				return (ApplicationPeriodTrackerLite.isMonSunCalendar());
			case R.id.toggle_general_cycle_day_calendar:
				return (ApplicationPeriodTrackerLite.isShowDayCycle());
			case R.id.toggle_general_cycle_day_home:
				return (ApplicationPeriodTrackerLite.getShowDayCycleHomePage());
			case R.id.toggle_general_hide_intimacy:
				return (ApplicationPeriodTrackerLite.isHideIntimacy());
			case R.id.toggle_general_hide_fertility:
				return (ApplicationPeriodTrackerLite.isHideOvulAndFertility());
			case R.id.toggle_general_fahrenheit:
				return (TemperatureWeightUtils.isFahrenheit());
			case R.id.toggle_general_pounds:
				return (TemperatureWeightUtils.isPounds());
			// Any id outside the seven cases reads the English lock, which in TOGGLES is only the
			// language switch.
			default:
				return (ApplicationPeriodTrackerLite.isLocaleLockedToEN());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton toggle, boolean isChecked)
	{
		switch (toggle.getId())
		{
			case R.id.toggle_general_monday_first:
				ApplicationPeriodTrackerLite.setMonSunCalendar(isChecked);
				break;
			case R.id.toggle_general_cycle_day_calendar:
				ApplicationPeriodTrackerLite.setShowDayCycle(isChecked);
				break;
			case R.id.toggle_general_cycle_day_home:
				ApplicationPeriodTrackerLite.setShowDayCycleHomePage(isChecked);
				break;
			case R.id.toggle_general_hide_intimacy:
				ApplicationPeriodTrackerLite.setHideIntimacy(isChecked);
				break;
			case R.id.toggle_general_hide_fertility:
				ApplicationPeriodTrackerLite.setHideOvulAndFertility(isChecked);
				break;
			case R.id.toggle_general_fahrenheit:
				if (isChecked)
					TemperatureWeightUtils.setFahrenheit();
				else
					TemperatureWeightUtils.setCelsius();
				// The temperature branch passes false, the weight branch true. Factor and offset
				// follow F = C × 9/5 + 32 and its inverse C = F × 5/9 − 160/9, so 37 becomes 98.6
				// and 98.6 returns to 37. The 5.0 and 9.0 keep the division in floating point; 9 /
				// 5 alone would be 1.
				ApplicationPeriodTrackerLite.getDatabaseUtilities().convertUnit(false, isChecked ? 9 / 5.0 : 5 / 9.0, isChecked ? 32 : -32 * 5 / 9.0);
				break;
			case R.id.toggle_general_pounds:
				if (isChecked)
					TemperatureWeightUtils.setPounds();
				else
					TemperatureWeightUtils.setKilograms();
				// 0.45359237 kg per pound with no offset: switching to pounds multiplies by about
				// 2.2046, so 10 becomes about 22.05; switching back multiplies by 0.45359237.
				ApplicationPeriodTrackerLite.getDatabaseUtilities().convertUnit(true, isChecked ? 1 / 0.45359237 : 0.45359237, 0);
				break;
			default:
				ApplicationPeriodTrackerLite.lockLocaleToEN(isChecked);
		}
	}

	public void numbersClick(View v)
	{
		Intent intent = new Intent(this, ActivitySettingsNumbers.class);
		// The row's tag must be a decimal string; it becomes the int extra "type".
		intent.putExtra("type", Integer.parseInt((String) v.getTag()));
		startActivity(intent);
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_general_titlebar);
		setBackgroundById(R.id.button_general_back);
	}
}
