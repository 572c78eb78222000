/*
 * Builds a summary screen with a grid of chart tiles, two to a row, and a list of the most recent
 * periods shown through PeriodAdapter; in the lite build it also shows an ad banner. onCreate sets
 * up the adapter and its listeners and picks two parallel arrays of tile titles and chart keys. It
 * also configures the date picker and fills chartInformationMap once with today's lifestyle
 * figures and the weight, temperature, symptom and mood summaries. Each onResume reloads pregnancy
 * mode and the period list, adds the menstrual cycle summary to the same map, then rebuilds the
 * grid and refreshes the list. A date chosen in the picker goes to dateSaveClick, which may insert
 * a period, and tapping a tile opens ActivityCharts with that tile's key and title.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.PeriodAdapter;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ActivityPeriodSummary extends SuperActivity {
	/**
	 * Holds the latest periods, at most three as requested from Periods.getPeriodsOfCount;
	 * getMenstrualCycleInfo measures entry 1's cycle length against entry 0.
	 */
	private ArrayList<Periods> periodList;
	private LinearLayout chartSummaryLayout;
	/**
	 * Maps chart keys from chartNamesArray to their summary text; a key that was never stored
	 * gives a null summary when the grid is built.
	 */
	private Map<String, String> chartInformationMap;
	private ListView listView;
	private PeriodAdapter adapter;
	/**
	 * Parallel with chartNamesArray: index i gives the shown title here and, there, the key used
	 * for the summary lookup, the icon name and the chart intent, so both arrays must keep the
	 * same length and order.
	 */
	private String[] chartSummaryLocalizedArray;
	private String[] chartNamesArray;
	private DatePickerFragment datePickerFragment;
	/**
	 * Read again in every onResume; used by row clicks, dateSaveClick and the adapter.
	 */
	private boolean isPregnancyMode;
	private PublisherAdView adView;
	
	/**
	 * Opens the date picker; it is handed to the adapter only outside companion app mode.
	 */
	private final View.OnClickListener addViewClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			addClick();
		}
	};
	
	private final View.OnClickListener fullViewClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(ActivityPeriodSummary.this, ActivityPeriodLog.class);
			startActivity(intent);
		}
	};
	
	/**
	 * The row's tag carries its Periods. Type 3 rows are handled as pregnancies: in pregnancy
	 * mode, the row whose date matches the last pregnancy opens the pregnancy mode screen, and any
	 * other opens the pregnancy editor keyed by date. All other rows open the period editor with
	 * date and id.
	 */
	private final View.OnClickListener rowViewClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Periods periods = (Periods) v.getTag();
			int yyyymmdd = periods.getYyyymmdd();
			if(periods.getType() == 3){
				if(isPregnancyMode && ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy().getYyyymmdd() == yyyymmdd){
					Intent i = new Intent(ActivityPeriodSummary.this, ActivityPregnancyMode.class);
					startActivity(i);
				}
				else{
					Intent i = new Intent(ActivityPeriodSummary.this, ActivityEditPregnancy.class);
					i.putExtra("pregnancy_yyyymmdd", yyyymmdd);
					startActivity(i);
				}
			}
			else{
				Intent intent = new Intent(ActivityPeriodSummary.this, ActivityEditPeriod.class);
				intent.putExtra("yyyymmdd", yyyymmdd);
				intent.putExtra("id", periods.getId());
				startActivity(intent);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_period_summary);
		
		chartSummaryLayout = (LinearLayout)findViewById(R.id.layout_chart_container);
		
		adapter = new PeriodAdapter(this);
		adapter.setIsFromSummaryView(true);
		// Companion app mode passes a null add listener, which matches showAddButton being false
		// in fillInPeriodLogList.
		if(ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.COMPANION_APP_MODE)
			adapter.setFromSummaryViewListeners(null, fullViewClickListener, rowViewClickListener);
		else
			adapter.setFromSummaryViewListeners(addViewClickListener, fullViewClickListener, rowViewClickListener);
		
		listView = (ListView)findViewById(R.id.listview_period_log);
		listView.setAdapter(adapter);
		
		// Capacity 3 matches the getPeriodsOfCount(3) calls that fill it.
		periodList = new ArrayList<>(3);
		chartInformationMap = new HashMap<>();
		
		// Non-English languages drop the exercise tile from both arrays, giving nine tiles instead
		// of ten; gatherNotesChartInformation likewise stores exercise only for English.
		if(CommonUtils.isLanguageEnglish()){
			chartSummaryLocalizedArray = new String[]{getString(R.string.steps_text), getString(R.string.activity_charts_temperature), getString(R.string.activity_charts_weight), getString(R.string.activity_charts_symptoms), getString(R.string.activity_charts_moods),
					getString(R.string.nutrition_text), getString(R.string.exercise_text), getString(R.string.sleep_text), getString(R.string.water_text), getString(R.string.activity_charts_menstrual_cycle)};
			chartNamesArray = new String[]{"steps", "temperature", "weight", "symptoms", "moods", "nutrition", "exercise", "sleep", "water", "menstrual_cycle"};
		}
		else{
			chartSummaryLocalizedArray = new String[]{getString(R.string.steps_text), getString(R.string.activity_charts_temperature), getString(R.string.activity_charts_weight), getString(R.string.activity_charts_symptoms), getString(R.string.activity_charts_moods),
					getString(R.string.nutrition_text), getString(R.string.sleep_text), getString(R.string.water_text), getString(R.string.activity_charts_menstrual_cycle)};
			chartNamesArray = new String[]{"steps", "temperature", "weight", "symptoms", "moods", "nutrition", "sleep", "water", "menstrual_cycle"};
		}
		
		datePickerFragment = new DatePickerFragment();
		datePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The picker's date string is parsed as a yyyymmdd number; Integer.valueOf throws
            	// NumberFormatException if it is not numeric.
            	int newDate = Integer.valueOf(datePickerFragment.getDate());
            	dateSaveClick(newDate);
            }
        }, null);
		
		// These summaries are gathered only here, so they keep their values across resumes; only
		// the menstrual entry, which depends on periodList, is refreshed in onResume.
		gatherNotesChartInformation();
		loadDFPAdsForLite();
	}
	
	@Override
	public void onDestroy(){
		deleteAdView();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        applySkin();
        
        // Pregnancy mode and periodList are updated before gatherMenstrualInformation reads the
        // list and before the grid and the list are rebuilt from them.
        isPregnancyMode = PregnancyModeManager.isPregnancyMode();
        
        periodList.clear();
        periodList.addAll(Periods.getPeriodsOfCount(3));
        
        gatherMenstrualInformation();
        
        fillInChartSummary();
        fillInPeriodLogList();
        
        resumeAdView();
	}
	
	@Override
	protected void onPause(){
		pauseAdView();
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	protected void applySkin(){
		// Stores the current skin in the inherited skinName field before the title bar and back
		// button backgrounds are set.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_period_summary_titlebar);
		setBackgroundById(R.id.button_period_summary_back);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Acts the same as the system back key.
	 */
	public void homeClick(View v){
		onBackPressed();
	}
	
	private void gatherMenstrualInformation(){
		chartInformationMap.put("menstrual_cycle", getMenstrualCycleInfo());
	}
	
	/**
	 * With no notes for today, or no lifestyle note, the steps, sleep, nutrition, water and
	 * exercise keys are never stored and those tiles get a null summary.
	 */
	private void gatherNotesChartInformation(){
		Ptnotes2 todayNotes = Ptnotes2.getNotesForToday();
		
		if(todayNotes != null){
			Lifestyle lifestyleNote = todayNotes.getLifestyleNote();
			
			if(lifestyleNote != null){
				chartInformationMap.put("steps", lifestyleNote.getTodayStepsInformation());
				chartInformationMap.put("sleep", lifestyleNote.getTodaySleepInformation());
				chartInformationMap.put("nutrition", lifestyleNote.getTodayNutritionInformation());
				chartInformationMap.put("water", lifestyleNote.getTodayWaterInformation());
				
				if(CommonUtils.isLanguageEnglish()){
					chartInformationMap.put("exercise", lifestyleNote.getTodayExerciseInformation());
				}
			}
		}
		
		chartInformationMap.put("weight", TemperatureWeightUtils.getChartSummaryWeight());
		chartInformationMap.put("temperature", TemperatureWeightUtils.getChartSummaryTemperature(this));
		chartInformationMap.put("symptoms", getMostUsedSymptoms());
		chartInformationMap.put("moods", getMostUsedMoods());
	}
	
	/**
	 * Refreshes the average cycle text, then passes the current list and pregnancy flag to the
	 * adapter, with the add button shown outside companion app mode.
	 */
	private void fillInPeriodLogList(){
		updateAverageCycle();
		
		boolean showAddButton = ApplicationPeriodTrackerLite.getAppMode() != ApplicationPeriodTrackerLite.COMPANION_APP_MODE;
		adapter.setParameters(showAddButton, false, periodList, true, isPregnancyMode);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * A new horizontal row starts at every even index, so tiles pair up. With ten tiles, indices
	 * 0, 2, 4, 6 and 8 each start a row, giving five full rows; with nine, the fifth row holds
	 * index 8 alone until it is padded below.
	 */
	private void fillInChartSummary(){
		chartSummaryLayout.removeAllViews();
		
		LinearLayout horizontalContainer = null;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		int chartSummaryLength = chartSummaryLocalizedArray.length;
		for(int i=0; i < chartSummaryLength; i++){
			if(i % 2 == 0){
				horizontalContainer = new LinearLayout(this);
				horizontalContainer.setLayoutParams(params);
				horizontalContainer.setOrientation(LinearLayout.HORIZONTAL);
				
				chartSummaryLayout.addView(horizontalContainer);
			}
			
			String chartItem = chartSummaryLocalizedArray[i];
			String name = chartNamesArray[i];
			String summary = chartInformationMap.get(name);
			// name and chartItem are declared inside the loop body, so each listener captures its
			// own tile's key and title.
			addToChartLayout(chartItem, name, summary, horizontalContainer, new View.OnClickListener() {
				public void onClick(View v) {
					loadChart(name, chartItem);
				}
			}, chartItem);
		}
		
		// pad an odd row with an invisible placeholder
		if(chartSummaryLength % 2 == 1){
			// The empty title makes addToChartLayout hide this tile while it still takes half the
			// row, so the last real tile keeps its half width; with nine tiles it sits beside
			// index 8.
			addToChartLayout("", "", "", horizontalContainer,  new View.OnClickListener() {
				public void onClick(View v) {
					
				}
			}, null);
		}
	}
	
	/**
	 * Each tile has width 0 and weight 0.5, so two tiles share a row evenly; the height of 175 and
	 * the margins of 5 go through CommonUtils.convertToPixels. The icon is found by name as the
	 * key plus "_chart_icon" among drawables, and getIdentifier returns 0 when no such drawable
	 * exists.
	 */
	private void addToChartLayout(String rowTitle, String imageName, String summaryText, LinearLayout layout, View.OnClickListener listener, Object tag){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				  0, CommonUtils.convertToPixels(175));
		params.weight = 0.5f;
		params.setMargins(0, CommonUtils.convertToPixels(5), CommonUtils.convertToPixels(5), 0);
		
		View chartView = ViewGenerator.generateRowViewWithTag(this, R.layout.layout_chart_item, tag);
		chartView.setLayoutParams(params);
		
		// An empty title marks the placeholder. It gets no listener, background, icon or text, and
		// INVISIBLE, unlike GONE, keeps its space in the row.
		if(rowTitle.length() > 0){
			chartView.setOnClickListener(listener);
			chartView.setBackgroundResource(R.drawable.bg_charts_tab_btn);
			
			String iconName = imageName + "_chart_icon";
			
			ImageView imageView = (ImageView)chartView.findViewById(R.id.imageview_icon);
			imageView.setImageResource(getResources().getIdentifier(iconName, "drawable", getPackageName()));
			
			TextView textview = (TextView)chartView.findViewById(R.id.textview_title);
			textview.setText(rowTitle);
			
			textview = (TextView)chartView.findViewById(R.id.textview_summary);
			textview.setText(summaryText);
		}
		else{
			chartView.setVisibility(View.INVISIBLE);
		}
		
		layout.addView(chartView);
	}
	
	/**
	 * Presets the picker to today with the start-date title; the isAdded check keeps a second tap
	 * from showing the fragment while it is already shown.
	 */
	private void addClick(){
		Calendar calendar = Calendar.getInstance();
		
		if(!datePickerFragment.isAdded()){
			datePickerFragment.changeTitle(getString(R.string.time_picker_choose_start));
			datePickerFragment.setYYYYMMDD("" + CalendarViewUtils.getYyyymmddFromCalendar(calendar));
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
		}
	}
	
	@SuppressWarnings("unused")
	private void addSkippedClick(){
		Calendar calendar = Calendar.getInstance();
		
		if(!datePickerFragment.isAdded()){
			datePickerFragment.changeTitle(getString(R.string.birth_control_choose_skipped));
			datePickerFragment.setYYYYMMDD("" + CalendarViewUtils.getYyyymmddFromCalendar(calendar));
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
		}
	}
	
	/**
	 * Passes both the key and the localized title to ActivityCharts.
	 */
	private void loadChart(String chartName, String localizedChartName){
		Intent intent = new Intent(ActivityPeriodSummary.this, ActivityCharts.class);
		intent.putExtra("chart_name", chartName);
		intent.putExtra("localized_chart_name", localizedChartName);
		startActivity(intent);
	}
	
	/**
	 * In pregnancy mode, a date that passes the day-difference check only shows a dialog and
	 * returns without saving. Its OK button, set as the negative button, opens the pregnancy mode
	 * screen; the cancel button does nothing.
	 */
	public void dateSaveClick(int newDate) {
    	if(isPregnancyMode){
			Calendar todayCalendar = Calendar.getInstance();
			Calendar dateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(newDate);
			
			if(CalendarViewUtils.getDifferenceInDaysWithoutAbs(dateCalendar, todayCalendar) >= 0){ // period's start date is behind today
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            
	            builder.setMessage(getString(R.string.pregnancy_over_message));
	            builder.setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id)
	                   {
	                       Intent i = new Intent(ActivityPeriodSummary.this, ActivityPregnancyMode.class);
							startActivity(i);
	                   }
	               });
	            builder.setPositiveButton(getString(R.string.button_cancel), null);
	            AlertDialog alertDialog = builder.create();
	            alertDialog.show();
	            
	            return;
			}
		}
    	
    	// Checks run in order: a date too far in the future is refused, then a date that already
    	// has a period is refused, and otherwise a period starting and ending on that date is
    	// inserted.
    	if(ApplicationPeriodTrackerLite.isDateFarFromFuture(newDate)){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setMessage(getString(R.string.too_far_from_future_period_alert));
            builder.setPositiveButton("OK", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
    	}
    	else if(!ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(newDate, 0)){
	    	Periods period = new Periods(0, 0, newDate, newDate);
	    	long id = ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(period);
	    	period.setId((int)id);
	    	
	    	// Only the list and the average are refreshed after an insert; the menstrual tile in
	    	// the grid changes on the next onResume.
	    	periodList.clear();
	        periodList.addAll(Periods.getPeriodsOfCount(3));
	    	adapter.notifyDataSetChanged();
	    	
	    	updateAverageCycle();
	    }
    	else
    		AlertDialogMaker.getNeutralCustomDialog(this, "Info", "Period for current date, already exist!").show();
    }
	
	private void updateAverageCycle(){
		String averageString = ApplicationPeriodTrackerLite.getAverageCycleLength() + " " + getString(R.string.days);
		TextView textview = (TextView)findViewById(R.id.textview_day);
		textview.setText(averageString);
	}
	
	/**
	 * Returns empty text with fewer than two periods. Otherwise it gives two lines, entry 1's
	 * cycle length against entry 0 and entry 1's period length, using the singular unit only for a
	 * value of 1; for example 28 and 5 give "...28 days" and "...5 days".
	 */
	private String getMenstrualCycleInfo(){
		String s = "";
		if(periodList.size() > 1){
			Periods lastCyclePeriod = periodList.get(1);
			
			int cycleLength = lastCyclePeriod.getCycleLength(periodList.get(0));
			int periodLength = lastCyclePeriod.getPeriodLength();
			String cycleLString = getString(R.string.summary_chart_menstrual_last_cycle) + cycleLength + " " + (cycleLength == 1 ? getString(R.string.day) : getString(R.string.days));
			String periodLString = getString(R.string.summary_chart_menstrual_last_length) + periodLength + " " + (periodLength == 1 ? getString(R.string.day) : getString(R.string.days));
			
			s = cycleLString + "\n" + periodLString;	
		}
		
		return s;
	}
	
	/**
	 * Takes up to three most used symptom ids for the current cycle and joins their names with ",
	 * ". The last two characters drop the trailing separator, so "A, B, " becomes "A, B" before
	 * the label is added in front. No ids give an empty string with no label.
	 */
	private String getMostUsedSymptoms(){
		ArrayList<String> mostUsedIds = Symptoms.getMostUsedSymptomIds(Ptnotes2.getSymptomsNotesForTheCurrentCycle(), 3);
		String topSymptoms = "";
		for(String id : mostUsedIds){
			String symptomName = Symptoms.getSymptomNameById(id);
			topSymptoms += symptomName + ", ";
		}
    	
		if(topSymptoms.length() > 0){
			topSymptoms = topSymptoms.substring(0, topSymptoms.length() - 2);
			topSymptoms = getString(R.string.summary_chart_symptoms) + " " + topSymptoms;
		}
		
		return topSymptoms;
	}
	
	/**
	 * Same joining and trimming as getMostUsedSymptoms, applied to the current cycle's moods with
	 * the moods label.
	 */
	private String getMostUsedMoods(){
		ArrayList<String> mostUsedIds = Moods.getMostUsedMoods(Ptnotes2.getMoodsNotesForTheCurrentCycle(), 3);
		String topMoods = "";
		for(String id : mostUsedIds){
			String moodName = Moods.getMoodNameById(id);
			topMoods += moodName + ", ";
		}
    	
		if(topMoods.length() > 0){
			topMoods = topMoods.substring(0, topMoods.length() - 2);
			topMoods = getString(R.string.summary_chart_moods) + " " + topMoods;
		}
		
		return topMoods;
	}
	
	/**
	 * Only the lite build creates adView. The container is shown, the shared helper's ad view is
	 * added with the container's layout params, and the container is hidden with GONE when no ad
	 * request is available.
	 */
	private void loadDFPAdsForLite(){
		if(ApplicationPeriodTrackerLite.isLite()){
			LinearLayout adsLayoutContainer = (LinearLayout)findViewById(R.id.include_ads);
			adsLayoutContainer.setVisibility(View.VISIBLE);
			
			adView = DFPAdViewHelper.getSharedInstance().getAdView(this, DFPAdViewHelper.getSharedInstance().getAdID(false));
			adView.setLayoutParams(adsLayoutContainer.getLayoutParams());
			
			adsLayoutContainer.addView(adView);
			
			PublisherAdRequest adRequest = ApplicationPeriodTrackerLite.getAdRequest();
			if(adRequest != null){
				adView.loadAd(adRequest);

				adsLayoutContainer.setVisibility(View.VISIBLE);
			} else{
				adsLayoutContainer.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The ad view is resumed, paused and destroyed under the same lite-build check that created it
	 * in loadDFPAdsForLite.
	 */
	private void resumeAdView(){
		if(ApplicationPeriodTrackerLite.isLite())
			adView.resume();
	}
	
	private void pauseAdView(){
		if(ApplicationPeriodTrackerLite.isLite())
			adView.pause();
	}
	
	private void deleteAdView(){
		if(ApplicationPeriodTrackerLite.isLite())
			adView.destroy();
	}
}
