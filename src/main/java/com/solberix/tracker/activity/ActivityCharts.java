/*
 * Shows one chart chosen by the chart_name extra. It draws either a JavaScript chart in a
 * ChartWebView fed by the ChartDataManager singleton, or native views built by the chart
 * generators; in the lite build it shows an upgrade panel for charts it does not offer. onCreate
 * reads the extras and calls loadChart once, and later updates go through refreshChart, triggered
 * by a companion data broadcast. The WebView answers through JSResponseHandler, which shows the
 * loading overlay and blocks dragging while more data loads, then releases both after
 * chart_loaded. Back navigation runs cleanup on the data manager, the generators and the symptom
 * selector.
 */
package com.solberix.tracker.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.charts.activity.ChartDataManager;
import com.solberix.tracker.charts.activity.ChartWebView;
import com.solberix.tracker.charts.activity.CycleDaysChartGenerator;
import com.solberix.tracker.charts.activity.MoodsChartGenerator;
import com.solberix.tracker.charts.activity.PeriodDaysChartGenerator;
import com.solberix.tracker.charts.activity.SymptomSelectorManager;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Handles charts.
 */
public class ActivityCharts extends SuperActivity
{
	/**
	 * Assigned only in loadChartFromJS; the response handler and refreshChartFromJS use it, so
	 * they rely on a JavaScript chart having been loaded first.
	 */
	private ChartWebView chartWebView;
	/**
	 * Defaults to the empty string when the intent has no extras. The routing checks compare it
	 * ignoring case, while the generator switches compare it exactly.
	 */
	private String chartName;
	private String localizedChartName;
	private SymptomSelectorManager selectorManager;
	/**
	 * The three generators are created only by loadChartFromGenerator for the chart being shown
	 * and stay null otherwise, which is why cleanupChartGenerators checks each one.
	 */
	private PeriodDaysChartGenerator periodGenerator;
	private CycleDaysChartGenerator cycleGenerator;
	private MoodsChartGenerator moodsGenerator;
	private View loadingView;
	private FirebaseAnalytics firebaseAnalyticsInstance;
	/**
	 * These flags record which receivers registerReceivers added, so unregisterReceivers removes
	 * exactly those.
	 */
	private boolean hasRegisteredStandardDataReceivers;
	private boolean hasRegisteredCompanionReceivers;

    /**
	 * Handler class to handle response sent by the WebView (JavaScript inside). It will show the
	 * loading view when more chart data is being loaded, and hide it when the chart is done.
	 */
	private static class JSResponseHandler extends Handler
	{
		/**
		 * A weak reference keeps a pending message from holding the activity in memory after it is
		 * gone.
		 */
		private WeakReference<ActivityCharts> parentReference;

		public JSResponseHandler(ActivityCharts parent) {
			super();
			this.parentReference = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (msg != null)
			{
				// The WebView side posts a map of strings whose "type" entry picks the branch; the
				// two scroll types also carry from_yyyymmdd and to_yyyymmdd as numeric text.
				Map<String, String> responseData = (Map<String, String>) msg.obj;
				if (responseData != null)
				{
					final ActivityCharts parent = parentReference.get();
					if (responseData.get("type").equalsIgnoreCase("left_end_of_chart_reached")) // user want to scroll to the LEFT
					{
						try
						{
							// Integer.valueOf throws NumberFormatException on a missing or
							// non-numeric value; the catch swallows it, so no load starts and the
							// chart stays as it is.
							int fromYyyymmdd = Integer.valueOf(responseData.get("from_yyyymmdd"));
							int toYyyymmdd = Integer.valueOf(responseData.get("to_yyyymmdd"));
							// Older data is requested only when the manager reports it can scroll
							// left from fromYyyymmdd; otherwise nothing changes and the overlay
							// stays hidden.
							boolean canDisplay = ChartDataManager.getInstance().canScrollToLeft(fromYyyymmdd);
							if (canDisplay) // there is more data to be queried
							{
								// Dragging stays blocked and the overlay visible until the
								// matching chart_loaded message arrives.
								parent.chartWebView.setOnTouchListener(parent.disableClickListener);
								parent.loadingView.setVisibility(View.VISIBLE);
								ChartDataManager.getInstance().displayChartForLeftScrollEvent(fromYyyymmdd, toYyyymmdd);
							}
						}
						catch (NumberFormatException e) {}
					}
					else if (responseData.get("type").equalsIgnoreCase("right_end_of_chart_reached")) // user want to scroll to the RIGHT
					{
						try
						{
							int fromYyyymmdd = Integer.valueOf(responseData.get("from_yyyymmdd"));
							int toYyyymmdd = Integer.valueOf(responseData.get("to_yyyymmdd"));
							// no need to check for available data when scrolling to the future
							parent.chartWebView.setOnTouchListener(parent.disableClickListener);
							parent.loadingView.setVisibility(View.VISIBLE);
							ChartDataManager.getInstance().displayChartForRightScrollEvent(fromYyyymmdd, toYyyymmdd);
						}
						catch (NumberFormatException e) {}
					}
					else if (responseData.get("type").equalsIgnoreCase("chart_loaded"))
					{
						// The overlay hides at once, but the touch listener is swapped back only
						// 400 ms later, so drags made right after rendering still do nothing.
						parent.loadingView.setVisibility(View.GONE);
						// give it 1 extra bit (almost 0.5s) before letting the user clicks through the webview
						parent.chartWebView.postDelayed(new Runnable() {
							@Override
							public void run() {
								parent.chartWebView.setOnTouchListener(parent.enabledClickListener);
							}
						}, 400L);
					}
				}
			}
		}
	}

	/**
	 * Only ACTION_MOVE events are consumed, so the WebView cannot be dragged while data loads.
	 * Down and up events still reach it, so taps are not blocked.
	 */
	private final View.OnTouchListener disableClickListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_MOVE)
				return true;
			return false;
		}
	};

	/**
	 * Returning false for every event passes all touches through to the WebView.
	 */
	private final View.OnTouchListener enabledClickListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			return false;
		}
	};

    /**
     * Handed to ChartDataManager.loadChart, so messages from the chart's JavaScript are delivered
     * to this handler.
     */
    private final JSResponseHandler responseHandler = new JSResponseHandler(this);

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charts);

		firebaseAnalyticsInstance = FirebaseAnalytics.getInstance(this);

		chartName = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			chartName = extras.getString("chart_name");
			localizedChartName = extras.getString("localized_chart_name");
		}

		TextView titleTextView = (TextView) findViewById(R.id.textview_charts_date);
		titleTextView.setText(localizedChartName);

		loadingView = findViewById(R.id.include_chart_loading_view);
		// An alpha of 90 out of 255 on black gives a translucent dark overlay over the chart.
		loadingView.setBackgroundColor(Color.argb(90, 0, 0, 0));

		// Runs once per creation; redraws after that go through refreshChart instead.
		loadChart();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Releases the data manager, generators and selector before the activity finishes;
		// backClick goes through this same path.
		cleanup();

		super.onBackPressed();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void applySkin()
	{
		// The skin is read again on every resume, so a skin change made elsewhere shows when the
		// user returns.
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_charts_titlebar);
		setBackgroundById(R.id.button_charts_back);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();

        // Paired with unregisterReceivers in onPause, so broadcasts are handled only while the
        // activity is in the foreground.
        registerReceivers();

	}

	@Override
	protected void onPause()
	{
		super.onPause();

        unregisterReceivers();
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

    /**
     * Redraws the current chart when the partner database update broadcast arrives; it is
     * registered only in companion mode.
     */
    private BroadcastReceiver companionDataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			// only being a Receiver here means you are in "Peer to Peer Mode"
            refreshChart();
        }
    };

    /**
     * Registered in every mode. It jumps to the get-started screen only when the local database is
     * empty after logout.
     */
    private BroadcastReceiver companionLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // if there is data, the reaction should be handled in other activities
            if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty())
                jumpToGetStarted();
        }
    };

    private void registerReceivers() {

        LocalBroadcastManager.getInstance(this).registerReceiver(companionLoggedOutReceiver,
                new IntentFilter("PTCompanionLoggedOut"));

        // Companion mode adds the data-update receiver and the inherited alert receiver; data
        // share mode adds only the alert receiver; any other mode adds neither.
        if (ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.COMPANION_APP_MODE) {
            LocalBroadcastManager.getInstance(this).registerReceiver(companionDataUpdatedReceiver,
                    new IntentFilter("PTPartnerDBUpdatedNotification"));
            LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(),
                    new IntentFilter("PTCompanionAlertNotification"));
            hasRegisteredCompanionReceivers = true;
        }
        else if (ApplicationPeriodTrackerLite.getAppMode() == ApplicationPeriodTrackerLite.DATA_SHARE_APP_MODE)
        {
            LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(),
                    new IntentFilter("PTCompanionAlertNotification"));
            hasRegisteredStandardDataReceivers = true;
        }
    }

    private void unregisterReceivers() {
        // Unconditional because the logout receiver is always registered in registerReceivers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(companionLoggedOutReceiver);

        // Clearing each flag after removal stops a later pause from unregistering the same
        // receivers twice.
        if (hasRegisteredCompanionReceivers) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(companionDataUpdatedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
            hasRegisteredCompanionReceivers = false;
        }

        if (hasRegisteredStandardDataReceivers) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
            hasRegisteredStandardDataReceivers = false;
        }
    }

	/**
	 * Load the chart according to the supplied chart properties.
	 */
    private void loadChart() {
        // The chart set depends on the build: deluxe and lite route chartName to different
        // loaders.
        if (ApplicationPeriodTrackerLite.isDeluxe())
            loadChartForDeluxe();
        else
            loadChartForLite();
    }

    private void loadChartForDeluxe() {
        // In deluxe, only moods and menstrual_cycle are drawn natively; every other name,
        // including unknown ones, goes to the WebView.
        if (chartName.equalsIgnoreCase("moods") || chartName.equalsIgnoreCase("menstrual_cycle"))
            loadChartFromGenerator();
        else
            loadChartFromJS();
    }

    private void loadChartForLite() {
        // Lite draws temperature, weight and steps in the WebView and menstrual_cycle natively.
        // Every other name, moods included, only shows the upgrade panel, and no chart is loaded.
        if (chartName.equalsIgnoreCase("temperature") ||
				chartName.equalsIgnoreCase("weight") ||
				chartName.equalsIgnoreCase("steps")) {
            // these 3 stats can still use JavaScript charts
            loadChartFromJS();
        }
        else if (chartName.equalsIgnoreCase("menstrual_cycle")) { // display menstrual cycle for all
            loadChartFromGenerator();
        }
		else {
            // the other metrics will have an "UPGRADE NOW" advertisement
            findViewById(R.id.layout_chart_content_lite).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the overlay and chart container, fills the message line for charts that have one, then
     * starts the WebView load through ChartDataManager.
     */
    private void loadChartFromJS() {
        loadingView.setVisibility(View.VISIBLE);
        // display the content layout
        findViewById(R.id.layout_chart_container).setVisibility(View.VISIBLE);

		chartWebView = (ChartWebView) findViewById(R.id.webview_chart);
		// Touch stays locked until the handler sees chart_loaded.
		chartWebView.setOnTouchListener(disableClickListener); // will be enabled after chart is done
		if (chartName.equalsIgnoreCase("symptoms"))
		{
			LinearLayout otherLayout = (LinearLayout) findViewById(R.id.layout_other_container);
			otherLayout.setVisibility(View.VISIBLE);
			// The existing selector is reused if one survives from earlier; cleanup nulls it.
			if (selectorManager == null)
				selectorManager = new SymptomSelectorManager(this);
			otherLayout.addView(selectorManager.getSymptomsView());

			// Display alert message when there are symptoms with the level "severe" logged
			String severeSymptoms = selectorManager.getSevereSymptomsForPast30Days();
			// When the severe-symptom message is shown, the other container's weight sum becomes
			// 0.2 instead of 0.6, changing how its children share space with the message.
			if (severeSymptoms.length() > 0)
			{
				findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textview_chart_message)).setText(getString(R.string.chart_symptoms_severe, severeSymptoms));
				otherLayout.setWeightSum(0.2F);
			}
			else {
				otherLayout.setWeightSum(0.6F);
			}

			// The selection and colours are given to the manager before loadChart at the end of
			// this method, so the first render already uses them.
			ChartDataManager.getInstance().setSymptomDataFromSelector(selectorManager.getSelectedSymptomIds(),
					selectorManager.getAllSymptomsColorJSON());
		}
		else if (chartName.equalsIgnoreCase("weight"))
		{
			StringBuilder weightInfoBuilder = new StringBuilder();
			// Each part is added only when its value is positive: a goal of 0 or a current weight
			// of 0 adds nothing.
			float weightGoal = DbInfo.getWeightGoal();
			float currentWeight = TemperatureWeightUtils.getLatestWeightSaved();
			float past30DaysWeight = TemperatureWeightUtils.getWeightFromPast30Days();
			// A positive change is a gain. For example, 67 a month ago and 65 now gives -2, which
			// is flipped to 2 for the lost text; a change of exactly 0 adds no change text.
			float changeInWeight = currentWeight - past30DaysWeight;
			if (weightGoal > 0)
				weightInfoBuilder.append(CommonUtils.getStringOfIdWithParams(R.string.chart_weight_goal_text,
						TemperatureWeightUtils.getWeightStringWithUnit(weightGoal)));
			if (currentWeight > 0) {
				// A space is added only between parts, never before the first one.
				if (weightInfoBuilder.length() > 0)
					weightInfoBuilder.append(" ");
				weightInfoBuilder.append(CommonUtils.getStringOfIdWithParams(R.string.chart_weight_current_text,
						TemperatureWeightUtils.getWeightStringWithUnit(currentWeight)));
			}
			if (changeInWeight > 0) {
				if (weightInfoBuilder.length() > 0)
					weightInfoBuilder.append(" ");
				weightInfoBuilder.append(CommonUtils.getStringOfIdWithParams(R.string.chart_weight_gained_text,
						TemperatureWeightUtils.getWeightStringWithUnit(changeInWeight)));
			}
			else if (changeInWeight < 0) {
				if (weightInfoBuilder.length() > 0)
					weightInfoBuilder.append(" ");
				changeInWeight *= -1;
				weightInfoBuilder.append(CommonUtils.getStringOfIdWithParams(R.string.chart_weight_lost_text,
						TemperatureWeightUtils.getWeightStringWithUnit(changeInWeight)));
			}
			// The message view stays hidden when no part was added.
			if (weightInfoBuilder.length() > 0)
			{
				findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textview_chart_message)).setText(weightInfoBuilder.toString());
			}
		}
		else if (chartName.equalsIgnoreCase("steps"))
		{
			// The steps line joins the daily goal from the manager and the average steps with one
			// space between them.
			String stepsString = getString(R.string.summary_chart_steps_daily_goal,
					ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " " +
					getString(R.string.summary_chart_steps_average, ChartDataManager.getInstance().getAverageStepsForPeriod());
			findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textview_chart_message)).setText(stepsString);
		}
		else if (chartName.equalsIgnoreCase("sleep"))
		{
			String sleepString = getString(R.string.chart_sleep_daily_goal,
					ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " " +
					getString(R.string.chart_sleep_average, ChartDataManager.getInstance().getAverageSleepForPastMonth());
			findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textview_chart_message)).setText(sleepString);
		}
		else if (chartName.equalsIgnoreCase("nutrition"))
		{
			String nutritionString = getString(R.string.chart_nutrition_daily_goal,
					ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " " +
					getString(R.string.chart_nutrition_average, ChartDataManager.getInstance().getAverageCalorieIntakeForPastMonth());
			findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textview_chart_message)).setText(nutritionString);
		}
		else if (chartName.equalsIgnoreCase("water"))
		{
			// An average of 0 or less uses the dedicated zero-water text instead of formatting the
			// number.
			int waterIntakeAverage = ChartDataManager.getInstance().getAverageWaterForPastMonth();
			String waterAverage;
			if (waterIntakeAverage > 0)
				waterAverage = Water.getWaterIntakeString(waterIntakeAverage);
			else
				waterAverage = Water.getZeroWaterString();
			String waterString = getString(R.string.chart_water_daily_goal,
					ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " " +
					getString(R.string.chart_water_average, waterAverage);
			findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textview_chart_message)).setText(waterString);
		}
		else if (chartName.equalsIgnoreCase("exercise"))
		{
			// for the Exercise Chart, show the summary of the current cycle as the chart message
			String exerciseString = ChartDataManager.getInstance().getExerciseChartDataForCurrentCycle();
			// An empty exercise summary leaves the message view hidden.
			if (exerciseString.length() > 0)
			{
				findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textview_chart_message)).setText(exerciseString);
			}
		}

		// Every JavaScript chart, with or without a message line, is loaded here, and
		// responseHandler receives the WebView's replies.
		ChartDataManager.getInstance().loadChart(chartWebView, chartName, responseHandler);
    }

    /**
     * Builds the native chart views and adds them to the generator container; only moods and
     * menstrual_cycle produce content.
     */
    private void loadChartFromGenerator() {
        LinearLayout chartContentView = (LinearLayout) findViewById(R.id.layout_chart_from_generator);
        chartContentView.setVisibility(View.VISIBLE);

        switch (chartName)
        {
            case "moods":
                // Each load creates a new generator from the current display metrics;
                // refreshChartFromGenerator later redraws this same instance.
                moodsGenerator = new MoodsChartGenerator(this, CommonUtils.getDisplayMetrics(this));
                moodsGenerator.drawChart();
                chartContentView.addView(moodsGenerator.getChartView());
                break;
            case "menstrual_cycle":
                cycleGenerator = new CycleDaysChartGenerator(this, CommonUtils.getDisplayMetrics(this));
                periodGenerator = new PeriodDaysChartGenerator(this, CommonUtils.getDisplayMetrics(this));
                // Each generator has its properties initialised before it draws;
                // refreshChartFromGenerator repeats the same order.
                cycleGenerator.initializeChartProperties();
                cycleGenerator.drawChart();
                periodGenerator.initializeChartProperties();
                periodGenerator.drawChart();

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // The left, top, right and bottom margins of 20, 10, 20 and 0 pass through
                // convertToPixels before use.
                textParams.setMargins(CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(10),
                        CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(0));
                TextView cycleDaysTextView = new TextView(this);
                cycleDaysTextView.setTextColor(Color.BLACK);
                cycleDaysTextView.setLayoutParams(textParams);
                cycleDaysTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                cycleDaysTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_data_cycle));

                LinearLayout.LayoutParams textParams2 = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                textParams2.setMargins(CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(10),
                        CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(0));
                TextView periodDaysTextView = new TextView(this);
                periodDaysTextView.setTextColor(Color.BLACK);
                periodDaysTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                periodDaysTextView.setLayoutParams(textParams2);
                periodDaysTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_period_length));

                // Stacked top to bottom: cycle label, cycle chart, period label, period chart, on
                // a white background that fills the container.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                LinearLayout periodCycleLayout = new LinearLayout(this);
                periodCycleLayout.setOrientation(LinearLayout.VERTICAL);
                periodCycleLayout.setBackgroundColor(Color.WHITE);
                periodCycleLayout.setLayoutParams(params);
                periodCycleLayout.addView(cycleDaysTextView);
                periodCycleLayout.addView(cycleGenerator.getChartView());
                periodCycleLayout.addView(periodDaysTextView);
                periodCycleLayout.addView(periodGenerator.getChartView());
                chartContentView.addView(periodCycleLayout);
                break;
        }
    }

	/**
	 * Refresh the chart that is currently being displayed.
	 */
    private void refreshChart() {
        // The lite upgrade panel has no chart to redraw, and chartWebView was never assigned on
        // that path.
        if (findViewById(R.id.layout_chart_content_lite).getVisibility() == View.VISIBLE)
            return; // the upgrade panel has no chart to refresh
        // Uses the same name split as the deluxe loader, so it matches whichever loader ran.
        if (chartName.equalsIgnoreCase("moods") || chartName.equalsIgnoreCase("menstrual_cycle"))
            refreshChartFromGenerator();
        else
            refreshChartFromJS();
    }

    private void refreshChartFromJS() {
        loadingView.setVisibility(View.VISIBLE);
        chartWebView.setOnTouchListener(disableClickListener); // will be enabled after chart is done displaying
        if (chartName.equalsIgnoreCase("symptoms"))
        {
            // The selector is refreshed first so newly logged symptoms reach the manager before it
            // redraws.
            selectorManager.refresh();
            ChartDataManager.getInstance().setSymptomDataFromSelector(selectorManager.getSelectedSymptomIds(),
                    selectorManager.getAllSymptomsColorJSON());
        }
        // The manager redraws into the WebView it got in loadChart; the overlay and touch lock
        // clear when chart_loaded comes back.
        ChartDataManager.getInstance().refreshChart();
    }

    /**
     * Redraws the generators built in loadChartFromGenerator without creating new views.
     */
    private void refreshChartFromGenerator() {
        switch (chartName)
        {
            case "moods":
                moodsGenerator.drawChart();
                break;
            case "menstrual_cycle":
                cycleGenerator.initializeChartProperties();
                cycleGenerator.drawChart();
                periodGenerator.initializeChartProperties();
                periodGenerator.drawChart();
                break;
        }
    }

    private void cleanupChartGenerators() {
        if (cycleGenerator != null)
            cycleGenerator.cleanup();
        if (periodGenerator != null)
            periodGenerator.cleanup();
        if (moodsGenerator != null)
            moodsGenerator.cleanup();
    }

	/**
	 * Runs only from onBackPressed; the selector is finished and dropped so it is not reused.
	 */
	private void cleanup()
	{
		ChartDataManager.getInstance().cleanup();
        cleanupChartGenerators();
		if (selectorManager != null)
		{
			selectorManager.finish();
			selectorManager = null;
		}
	}

	public void logFirebaseAnalyticsEvent(String eventName, Bundle eventBundle)
	{
		firebaseAnalyticsInstance.logEvent(eventName, eventBundle);
	}



    /**
     * Opens the deluxe store page through the market scheme, and falls back to the web store
     * address when no app handles that scheme.
     */
    public void onClickDownloadDeluxe(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solberix.tracker.deluxe"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.solberix.tracker.deluxe"));
            startActivity(intent);
        }
    }
}
