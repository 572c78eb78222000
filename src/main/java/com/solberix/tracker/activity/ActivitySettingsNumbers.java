/*
 * Lets the user edit one group of day-count settings, chosen by the "type" intent extra: the cycle
 * group (default cycle length, the short and long cycle cut-offs and a lock switch), the default
 * period length, or the ovulation day. onCreate shows the matching layout and loads the current
 * values into fields. A click method sets cycleType and opens one shared number picker, whose OK
 * listener turns the chosen index back into a day count and refreshes the label. Values stay in
 * fields until backClick, which the back key also calls, writes them out and then leaves.
 */
package com.solberix.tracker.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.utils.CustomNumberPickerFragment;

import java.util.Locale;

public class ActivitySettingsNumbers extends SuperActivity {

	/**
	 * Values of the "type" extra. Any other value, including the default 0, matches no case, so
	 * both layouts stay hidden and backClick saves nothing.
	 */
	public static final int CYCLE = 1;
	public static final int PERIOD = 2;
	public static final int OVULATION = 3;
	
	/**
	 * Inclusive picker ranges. generateStringsForPicker lists start..end in order, so picker index
	 * i means start + i days.
	 */
	private static final int MIN_DEFAULT_CYCLE = 1;
	private static final int MAX_DEFAULT_CYCLE = 90;
	private static final int MIN_IGNORE_LESS = 1;
	private static final int MAX_IGNORE_LESS = 20;
	private static final int MIN_IGNORE_MORE = 40;
	private static final int MAX_IGNORE_MORE = 90;
	private static final int MAX_PERIOD = 15;
	private static final int MAX_OVULATION = 30;
	
	/**
	 * Values for cycleType, which tell the shared picker's listener which cycle field the open
	 * dialog edits.
	 */
	private static final int DEFAULT_CYCLE = 0;
	
	private static final int IGNORE_LESS_CYCLE = 1;
	
	private static final int IGNORE_MORE_CYCLE = 2;
	
	private int type;
	
	private int cycleType;
	
	/**
	 * Day count for the PERIOD or OVULATION screen; onCreate replaces the initial 5 for both of
	 * those types.
	 */
	private int settingsValue = 5;
	
	private int defaultCycleValue;
	
	private int ignoreLessCycleValue;
	
	private int ignoreMoreCycleValue;
	
	/**
	 * True when the long-cycle field is set to None; ignoreMoreCycleValue is then not used for
	 * display or saving.
	 */
	private boolean hasSelectedIgnoreMoreNone;
	
	/**
	 * One picker is reused for every field. Its listener reads type and cycleType when OK is
	 * tapped, so the click methods must set cycleType before showing it.
	 */
	private CustomNumberPickerFragment pickerFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_numbers);
		
		View cycleSettingsContainer = findViewById(R.id.layout_cycle_day_settings);
		View commonSettingsContainer = findViewById(R.id.layout_common_settings);
		// Both containers start hidden, and the switch below makes only the one for this type
		// visible.
		cycleSettingsContainer.setVisibility(View.GONE);
		commonSettingsContainer.setVisibility(View.GONE);
		
		type = getIntent().getIntExtra("type", 0);

		switch (type) {
		
		case CYCLE:
			cycleSettingsContainer.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textview_cycle_ovulation_message)).setText(R.string.cycle_setting_message);
			((TextView)findViewById(R.id.titlebar)).setText(R.string.activity_data_cycle);
			//Initialize cycle text views
			defaultCycleValue = ApplicationPeriodTrackerLite.getDefaultCycleLength();
			ignoreLessCycleValue = DbInfo.getIgnoreLessCycleDays();
			ignoreMoreCycleValue = DbInfo.getIgnoreMoreCycleDays();
			// DbInfo keeps the None choice as an int flag, where 1 means selected.
			hasSelectedIgnoreMoreNone = (DbInfo.hasSetNoneIgnoreMaxCycleValue() == 1);
			((TextView)findViewById(R.id.textview_default_value)).setText(getDayString(defaultCycleValue));
			((TextView)findViewById(R.id.textview_ignore_less_value)).setText(getDayString(ignoreLessCycleValue));	
			((TextView)findViewById(R.id.textview_ignore_more_value)).setText(getIgnoreMoreValueString());	
			// The switch state is set before the listener is attached, so loading it does not call
			// lockAverageCycleLengthToDefault. The switch writes at once, unlike the day fields,
			// which wait for backClick.
			if (ApplicationPeriodTrackerLite.isAverageCycleLockedToDefault()){
				((Switch)findViewById(R.id.toggle_default_cycle)).setChecked(true);
			}
			((Switch)findViewById(R.id.toggle_default_cycle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ApplicationPeriodTrackerLite.lockAverageCycleLengthToDefault(isChecked);
				}				
			});
			break;
			
		case PERIOD:
			commonSettingsContainer.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.titlebar)).setText(R.string.activity_period_length);
			((TextView)findViewById(R.id.textview_setting_label)).setText(R.string.activity_default_period_length);
			((TextView)findViewById(R.id.textview_cycle_ovulation_message)).setText(R.string.activity_period_and_fertility_period_length);
			settingsValue = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
			updateSettingsValue();
			break;
			
		case OVULATION:
			commonSettingsContainer.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textview_setting_label)).setText(R.string.activity_default_ovulation);
			((TextView)findViewById(R.id.textview_cycle_ovulation_message)).setText(String.format(Locale.getDefault(), "%s\n\n%s"
					, getString(R.string.activity_period_and_fertility_default_ovulation)
					, getString(R.string.ovulation_setting_message)));
			((TextView)findViewById(R.id.titlebar)).setText(R.string.activity_default_ovulation);
			settingsValue = ApplicationPeriodTrackerLite.getOvulation();
			updateSettingsValue();
			break;

		}
		
		pickerFragment = new CustomNumberPickerFragment(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            	// Every range except the long-cycle one starts at 1, so the value is index + 1;
            	// for example, index 27 gives 28 days.
            	int currentValueIndex = pickerFragment.getSelectedValueIndex();
            	if (type == CYCLE){
            		switch(cycleType){
	            		case DEFAULT_CYCLE:
	            			defaultCycleValue = currentValueIndex + 1;
	            			break;
	            			
	            		case IGNORE_LESS_CYCLE:
	            			ignoreLessCycleValue = currentValueIndex + 1;
	            			break;
	            			
	            		// The list holds 51 day entries (40..90) and a trailing None entry at
	            		// index 51. Index 51 + 40 = 91 exceeds 90, so it selects None; the field
	            		// then holds 91, which backClick replaces with 90.
	            		case IGNORE_MORE_CYCLE:
	            			//We currently allow 'None' value.
	            			if (currentValueIndex + MIN_IGNORE_MORE > MAX_IGNORE_MORE){
	            				hasSelectedIgnoreMoreNone = true;
	            			}
	            			else{
	            				hasSelectedIgnoreMoreNone = false;
	            			}
	            			ignoreMoreCycleValue = currentValueIndex + MIN_IGNORE_MORE;
	            			break;
            		}
            		// Refreshes only the label of the field named by cycleType.
            		updateCycleSettingsValue();
            	}
            	else{
					settingsValue = currentValueIndex + 1;
	        		updateSettingsValue();
            	}
            }
        });
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void applySkin(){
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_settings_numbers_titlebar);
		setBackgroundById(R.id.button_settings_numbers_back);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		applySkin();
	}
	
	@Override
	public void onBackPressed() {
        backClick(null);
	}

	public void backClick(View v){
		// The day values are written only here; the pickers change fields alone.
		switch (type){
		case CYCLE:
			ApplicationPeriodTrackerLite.setDefaultCycleLength(defaultCycleValue);
			DbInfo.setIgnoreLessCycleDays(ignoreLessCycleValue, false);
			// With None, the flag is stored as 1 and 90 is stored as the day count; otherwise the
			// flag is cleared and the chosen day count is stored.
			if (hasSelectedIgnoreMoreNone){
				DbInfo.setNoneIgnoreMaxCycleValue(1, false);
				DbInfo.setIgnoreMoreCycleDays(MAX_IGNORE_MORE, true);
			}
			else{
				DbInfo.setNoneIgnoreMaxCycleValue(0, false);
				DbInfo.setIgnoreMoreCycleDays(ignoreMoreCycleValue, true);
			}
			break;
		case PERIOD:
			ApplicationPeriodTrackerLite.setDefaultPeriodLength(settingsValue);
			break;
		case OVULATION:
			ApplicationPeriodTrackerLite.setOvulation(settingsValue);
			break;
		}
		
		// The values are written before the superclass back handling closes the screen.
		super.onBackPressed();
	}
	
	/**
	 * Opens the picker at index settingsValue - 1, matching the 1-based range. The isAdded check
	 * stops a second dialog from opening while one is already showing.
	 */
	public void onClickSetting(View v){
		if (pickerFragment.isAdded() == false){
			pickerFragment.setDisplayValues(generateStringsForPicker());
			pickerFragment.setSelectedValueIndex(settingsValue - 1);
			pickerFragment.show(getSupportFragmentManager(), "numberPicker");
		}
	}
	
	/**
	 * Each cycle click sets cycleType first, because both generateStringsForPicker and the OK
	 * listener branch on it.
	 */
	public void clickDefaultCycle(View v){
		cycleType = DEFAULT_CYCLE;
		if (pickerFragment.isAdded() == false){
			pickerFragment.setDisplayValues(generateStringsForPicker());
			pickerFragment.setSelectedValueIndex(defaultCycleValue - 1);
			pickerFragment.show(getSupportFragmentManager(), "numberPicker");
		}
	}
	
	public void clickIgnoreLess(View v){
		cycleType = IGNORE_LESS_CYCLE;
		if (pickerFragment.isAdded() == false){
			pickerFragment.setDisplayValues(generateStringsForPicker());
			pickerFragment.setSelectedValueIndex(ignoreLessCycleValue - 1);
			pickerFragment.show(getSupportFragmentManager(), "numberPicker");
		}
	}
	
	/**
	 * Preselects index 51 (90 - 40 + 1), the None entry, when None is set, and otherwise days -
	 * 40; for example, 45 days gives index 5.
	 */
	public void clickIgnoreMore(View v){
		cycleType = IGNORE_MORE_CYCLE;
		if (pickerFragment.isAdded() == false){
			pickerFragment.setDisplayValues(generateStringsForPicker());
			//We currently allow 'None' value.
			pickerFragment.setSelectedValueIndex(hasSelectedIgnoreMoreNone ? MAX_IGNORE_MORE - MIN_IGNORE_MORE + 1 : ignoreMoreCycleValue - MIN_IGNORE_MORE);
			pickerFragment.show(getSupportFragmentManager(), "numberPicker");
		}
		
	}
	
	private void updateSettingsValue(){
		((TextView)findViewById(R.id.textview_setting_value)).setText(getDayString(settingsValue));	
	}
	
	private void updateCycleSettingsValue(){
		switch(cycleType){
        	case DEFAULT_CYCLE:
        		((TextView)findViewById(R.id.textview_default_value)).setText(getDayString(defaultCycleValue));
    			break;
    			
        	case IGNORE_LESS_CYCLE:
        		((TextView)findViewById(R.id.textview_ignore_less_value)).setText(getDayString(ignoreLessCycleValue));	
    			break;
    			
        	case IGNORE_MORE_CYCLE:
        		//We currently allow 'None' value.
    			((TextView)findViewById(R.id.textview_ignore_more_value)).setText(getIgnoreMoreValueString());	
    			break;
		}
	}
	
	/**
	 * Builds labels for start..end inclusive, plus one None entry at the end for the long-cycle
	 * field. For example, the default cycle gives 90 labels and the long cycle gives 51 + 1 = 52.
	 */
	private String[] generateStringsForPicker(){
		int start=0, end=0, size=0;
		boolean hasNoneOption = false;
		//Switch to generate min, max
		switch(type){
		case CYCLE:
			switch(cycleType){
    			case DEFAULT_CYCLE:
    				start = MIN_DEFAULT_CYCLE;
    				end = MAX_DEFAULT_CYCLE;
    				break;
    			case IGNORE_LESS_CYCLE:
    				start = MIN_IGNORE_LESS;
    				end = MAX_IGNORE_LESS;
    				break;
    			case IGNORE_MORE_CYCLE:
    				//We currently allow 'None' value.
    				start = MIN_IGNORE_MORE;
    				end = MAX_IGNORE_MORE;
    				hasNoneOption = true;
    				break;
    		}
			break;
		case PERIOD:
			start = 1;
			end = MAX_PERIOD;
			break;
		case OVULATION:
			start = 1;
			end = MAX_OVULATION;
			break;
			
		}
		//Switch to generate textArray
		size = end - start + 1;
		if (hasNoneOption)
			size++;
		String[] pickerStringArray = new String[size];
		int index = 0;
		int i = start;
		while (i <= end){
			pickerStringArray[index++] = getDayString(i);
			i++;
		}
		
		//For 'None' Option
		if (hasNoneOption){
			pickerStringArray[pickerStringArray.length - 1] = getString(R.string.none);
		}
		
		return pickerStringArray;
	}
	
	/**
	 * Cycle and period values read as a number followed by a day or days word. Ovulation values
	 * use format strings that take the number, and the singular form is chosen only for 1.
	 */
	private String getDayString(int value){
		return ((type == CYCLE || type == PERIOD) ? (value + " " + (value == 1 ? getString(R.string.day) : getString(R.string.days))) : (value == 1 ? getString(R.string.day_before_period, value) : getString(R.string.days_before_period, value)));
	}
	
	/**
	 * Shows None in place of the stored number while the None flag is set.
	 */
	private String getIgnoreMoreValueString(){
		return hasSelectedIgnoreMoreNone ? getString(R.string.none) : getDayString(ignoreMoreCycleValue);
	}
	
}
