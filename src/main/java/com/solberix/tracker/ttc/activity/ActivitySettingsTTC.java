package com.solberix.tracker.ttc.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.DataChangeManager;

/**
 * Trying-to-conceive settings: TTC mode, the methods used, the period prediction from the luteal
 * phase and the chart tips. Turning TTC mode on or off answers RESULT_OK, so that settings closes
 * and the home screen offers the TTC chart or not.
 */
public class ActivitySettingsTTC extends SuperActivity
{
	// Preference keys of the methods, in the order of their switches
	private static final String[] METHODS = {"TTCMethodBBT", "TTCMethodCM", "TTCMethodOPK"};
	private static final int[] METHOD_SWITCHES = {R.id.toggle_ttc_method_bbt, R.id.toggle_ttc_method_cm, R.id.toggle_ttc_method_opk};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_ttc);

		Switch ttcMode = findViewById(R.id.toggle_ttc_mode);
		ttcMode.setChecked(ApplicationPeriodTrackerLite.getTTCModeStatus());
		updateOptions();
		ttcMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ApplicationPeriodTrackerLite.setTTCModeStatus(isChecked);
				// Predictions, alarms and the widget follow the mode; the ovulations are evaluated
				// while it is on.
				DataChangeManager.databaseHasUpdated();
				updateOptions();
				setResult(RESULT_OK);
			}
		});

		for (int i = 0; i < METHODS.length; i++)
		{
			final String method = METHODS[i];
			Switch methodSwitch = findViewById(METHOD_SWITCHES[i]);
			methodSwitch.setChecked(ApplicationPeriodTrackerLite.getTTCMethodStatus(method));
			methodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					ApplicationPeriodTrackerLite.setTTCMethodStatus(method, isChecked, true);
				}
			});
		}

		Switch luteal = findViewById(R.id.toggle_ttc_luteal);
		luteal.setChecked(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal());
		luteal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ApplicationPeriodTrackerLite.setTTCPredictPeriodLuteal(isChecked, false);
			}
		});

		Switch tips = findViewById(R.id.toggle_ttc_tips);
		tips.setChecked(ApplicationPeriodTrackerLite.getTTCBubbleState());
		tips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ApplicationPeriodTrackerLite.setTTCBubbleState(isChecked);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	// The options apply only while TTC mode is on.
	private void updateOptions()
	{
		findViewById(R.id.layout_settings_ttc_options).setVisibility(ApplicationPeriodTrackerLite.getTTCModeStatus() ? View.VISIBLE : View.GONE);
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_settings_ttc_titlebar);
		setBackgroundById(R.id.button_settings_ttc_back);
	}
}
