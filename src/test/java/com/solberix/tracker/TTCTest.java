/*
 * Exercises the trying-to-conceive features under Robolectric without a server: the settings
 * toggles, luteal period prediction, the chart screen and the cover line. Each test resets app
 * state and writes periods and daily notes straight into the app database. It then drives screens
 * by clicking views and passing intents between activities with AppState helpers. The chart screen
 * draws in a WebView, so pageData finishes the load by hand and parses the JavaScript call the
 * screen makes in reply, which shows the data the page was given. Every logged cycle starts at
 * start, twenty days before today.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static com.solberix.tracker.AppState.open;
import static com.solberix.tracker.AppState.returnResult;
import static com.solberix.tracker.AppState.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityPeriodLog;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.chart.ActivityTTCChart;
import com.solberix.tracker.ttc.chart.ActivityTTCChartSettingsKey;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TTCTest
{
	/**
	 * This is computed again for each test as a yyyymmdd day twenty days before today, so the
	 * logged cycle is always recent.
	 */
	private final int start = CalendarViewUtils.addDays(CommonUtils.getTodayYyyyMmDd(), -20);

	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
	}

	private static void addPeriodStart(int yyyymmdd)
	{
		// Inserts a period row that starts and ends on the given day.
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, yyyymmdd, yyyymmdd));
	}

	// A cycle from start whose temperatures rise after day 7: ovulation on start + 6, cover line 36.4.
	private void logCycleWithShift()
	{
		double[] temps = {36.3, 36.4, 36.3, 36.4, 36.3, 36.4, 36.7, 36.8, 36.7};

		for (int i = 0; i < temps.length; i++)
		{
			ContentValues note = new ContentValues();
			// The notes fall on start + 1 to start + 9, so temps[i] belongs to day i + 1 and the
			// first 36.7 is on start + 7.
			note.put("yyyymmdd", CalendarViewUtils.addDays(start, i + 1));
			note.put("temp", temps[i]);
			// cm is 5 only for i == 5, the note on start + 6, and the chart test reads it back as
			// note 5.
			note.put("cm", i == 5 ? 5 : 0);
			// Notes go straight into the ptnotes2 table and bypass the app's own save path.
			ApplicationPeriodTrackerLite.getDatabaseUtilities().getWritableDatabase().insert("ptnotes2", null, note);
		}

		addPeriodStart(start);
	}

	private static ActivityTTCChart openChartFromHome() throws Exception
	{
		// Each call builds a new home screen, so a chart opened after a change reflects that
		// change.
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		home.findViewById(R.id.button_home_ttc_chart).performClick();
		return (ActivityTTCChart) open(home, next(home));
	}

	// Lets the chart page finish loading and returns the data the screen gave it: {dates, params}
	private static JSONObject[] pageData(Activity chart) throws Exception
	{
		WebView web = chart.findViewById(R.id.webview_ttc);
		// The screen must first have loaded the chart HTML into its WebView.
		assertEquals(TTCManager.TTC_CHART_HTML_URL, shadowOf(web).getLastLoadedUrl());
		// Robolectric loads nothing, so the finished callback is fired by hand, and the screen
		// answers it by loading its data call.
		shadowOf(web).getWebViewClient().onPageFinished(web, TTCManager.TTC_CHART_HTML_URL);
		String call = shadowOf(web).getLastLoadedUrl();
		assertTrue(call, call.startsWith("javascript:TTCModule.load_chart(["));
		// The text between the first opening bracket and the final character is wrapped in
		// brackets. For example, load_chart([d1,d2],{"notes":[]}) becomes the JSON array
		// [[d1,d2],{"notes":[]}].
		JSONArray args = new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.length() - 1) + "]");
		return (new JSONObject[]{new JSONObject().put("dates", args.getJSONArray(0)), args.getJSONObject(1)});
	}

	@Test
	public void ttcModeOnInSettingsEvaluatesOvulationsAndHomeOffersTheChartUntilPregnancy() throws Exception
	{
		logCycleWithShift();
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		home.findViewById(R.id.button_home_settings).performClick();
		Activity settings = open(home, next(home));
		settings.findViewById(R.id.trying_to_conceive).performClick();
		IntentForResult toTTC = next(settings);
		// The TTC settings screen is started for a result with request code 10001.
		assertEquals(10001, toTTC.requestCode);
		Activity ttc = open(settings, toTTC);
		// The method options are hidden while TTC mode is off.
		assertEquals(View.GONE, ttc.findViewById(R.id.layout_settings_ttc_options).getVisibility());

		ttc.findViewById(R.id.toggle_ttc_mode).performClick();
		assertTrue(TTCManager.isTTCModeEnabled());
		assertEquals(View.VISIBLE, ttc.findViewById(R.id.layout_settings_ttc_options).getVisibility());
		// Turning the mode on evaluates the logged cycle, and ovulation is found on start + 6.
		assertEquals(CalendarViewUtils.addDays(start, 6), TTCManager.getLatestOvMaster());
		ttc.findViewById(R.id.toggle_ttc_method_bbt).performClick();
		ttc.findViewById(R.id.toggle_ttc_luteal).performClick();
		assertTrue(ApplicationPeriodTrackerLite.getTTCMethodStatus("TTCMethodBBT"));
		assertTrue(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal());
		ttc.findViewById(R.id.button_settings_ttc_back).performClick();
		// Passing the TTC screen's result back makes the settings screen finish.
		returnResult(settings, toTTC, ttc);
		assertTrue(settings.isFinishing());
		// A new settings screen reads the stored mode and shows it as On.
		assertEquals("On", text(Robolectric.buildActivity(ActivitySettings.class).setup().get(), R.id.textview_ttc_value));

		// A manual ovulation reaches the TTC evaluation through DataChangeManager
		int manual = CalendarViewUtils.addDays(start, 9);
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 4, manual, manual));
		// The manual entry on start + 9 is later than the evaluated day, so it becomes the latest
		// ovulation.
		assertEquals(manual, TTCManager.getLatestOvMaster());

		home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_home_ttc_chart).getVisibility());
		// Turning pregnancy mode on also switches TTC off and hides the chart button on a newly
		// built home screen.
		PregnancyModeManager.setPregnancyMode(true);
		assertFalse(TTCManager.isTTCModeEnabled());
		assertFalse(TTCManager.canShowTTC());
		home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		assertEquals(View.GONE, home.findViewById(R.id.button_home_ttc_chart).getVisibility());
	}

	@Test
	public void lutealPredictionMakesThePeriodLogOfferTheLutealLengthAndYesStoresIt() throws Exception
	{
		ApplicationPeriodTrackerLite.setTTCModeStatus(true);
		ApplicationPeriodTrackerLite.setTTCPredictPeriodLuteal(true, true);
		logCycleWithShift();
		Activity log = Robolectric.buildActivity(ActivityPeriodLog.class).setup().get();
		ListView periods = log.findViewById(R.id.listview_period_log);

		// Clicking the first row edits the newest period.
		periods.getAdapter().getView(0, null, periods).performClick();
		PregnancyTest.pickDate(CalendarViewUtils.addDays(start, 18));
		// The luteal length is the new start less the ovulation day: (start + 18) - (start + 6) =
		// 12.
		assertEquals(log.getString(R.string.ttc_luteal_change_text, 12), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Answering yes stores 12 as the ovulation value.
		PregnancyTest.confirm();
		assertEquals(12, ApplicationPeriodTrackerLite.getOvulation());
	}

	@Test
	public void ttcChartShowsTheLatestCycleStepsAndPicksCyclesAndGivesThePageTheirData() throws Exception
	{
		ApplicationPeriodTrackerLite.setTTCModeStatus(true);
		// An older period thirty days before start gives the chart a second cycle to page back to.
		int older = CalendarViewUtils.addDays(start, -30);
		addPeriodStart(older);
		logCycleWithShift();
		ActivityTTCChart chart = openChartFromHome();

		assertEquals(CalendarViewUtils.getDateString(start, true), text(chart, R.id.textview_ttc_chart_periods_charted));
		assertEquals(View.VISIBLE, chart.findViewById(R.id.textview_prev_period).getVisibility());
		// The latest cycle is shown first, so only the arrow to an earlier cycle is visible.
		assertEquals(View.INVISIBLE, chart.findViewById(R.id.textview_next_period).getVisibility());
		assertEquals(View.GONE, chart.findViewById(R.id.textview_ttc_chart_no_internet).getVisibility());
		assertEquals(chart.getString(R.string.ttc_bubble_ovulation, CalendarViewUtils.getDateString(CalendarViewUtils.addDays(start, 6), true)), text(chart, R.id.textview_ttc_chart_bubble_msg));
		JSONObject[] data = pageData(chart);
		assertEquals(start, data[0].getJSONArray("dates").getInt(0));
		// All nine notes fall inside the latest cycle, and its entry in cycles is keyed by the
		// cycle's start day written as a string.
		assertEquals(9, data[1].getJSONArray("notes").length());
		assertEquals(5, data[1].getJSONArray("notes").getJSONObject(5).getInt("cm"));
		assertEquals(CalendarViewUtils.addDays(start, 6), data[1].getJSONObject("cycles").getJSONObject(String.valueOf(start)).getInt("ovulation"));

		// Paging back shows the older cycle, which has no notes because every note lies after
		// start.
		chart.findViewById(R.id.textview_prev_period).performClick();
		assertEquals(CalendarViewUtils.getDateString(older, true), text(chart, R.id.textview_ttc_chart_periods_charted));
		assertEquals(View.INVISIBLE, chart.findViewById(R.id.textview_prev_period).getVisibility());
		assertEquals(View.VISIBLE, chart.findViewById(R.id.textview_next_period).getVisibility());
		data = pageData(chart);
		assertEquals(older, data[0].getJSONArray("dates").getInt(0));
		assertEquals(0, data[1].getJSONArray("notes").length());

		// Clicking the label opens a number-picker dialog. Choosing 0 and confirming returns to
		// the latest cycle.
		chart.findViewById(R.id.textview_ttc_chart_periods_charted).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) shadowOf(picker).getView()).setValue(0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CalendarViewUtils.getDateString(start, true), text(chart, R.id.textview_ttc_chart_periods_charted));
		assertEquals(start, pageData(chart)[0].getJSONArray("dates").getInt(0));

		ConnectivityManager connectivity = (ConnectivityManager) chart.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a newly opened chart shows the no-internet label.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		chart = openChartFromHome();
		assertEquals(View.VISIBLE, chart.findViewById(R.id.textview_ttc_chart_no_internet).getVisibility());
	}

	@Test
	public void liteHidesShareAndAChartWithoutPeriodsOffersNoOtherCycle() throws Exception
	{
		ApplicationPeriodTrackerLite.setTTCModeStatus(true);
		ActivityTTCChart chart = openChartFromHome();

		// Sharing is hidden on this build, and with no periods logged neither arrow is offered.
		assertEquals(View.GONE, chart.findViewById(R.id.layout_share).getVisibility());
		assertEquals(View.GONE, chart.findViewById(R.id.include_share_separator).getVisibility());
		assertEquals(View.INVISIBLE, chart.findViewById(R.id.textview_prev_period).getVisibility());
		assertEquals(View.INVISIBLE, chart.findViewById(R.id.textview_next_period).getVisibility());
		assertEquals(0, pageData(chart)[1].getJSONArray("notes").length());
	}

	@Test
	public void chartKeyOpensAndMovedCoverlineIsSavedForTheChart() throws Exception
	{
		// Celsius makes the cover line read 36.40 °C.
		TemperatureWeightUtils.setCelsius();
		ApplicationPeriodTrackerLite.setTTCModeStatus(true);
		logCycleWithShift();
		// The controller is kept so the chart can be paused and resumed later.
		ActivityController<ActivityTTCChart> controller = Robolectric.buildActivity(ActivityTTCChart.class).setup();
		ActivityTTCChart chart = controller.get();

		chart.findViewById(R.id.button_ttc_chart_key).performClick();
		assertEquals(ActivityTTCChartSettingsKey.class.getName(), next(chart).intent.getComponent().getClassName());

		chart.findViewById(R.id.layout_ttc_chart_move_container).performClick();
		Activity move = open(chart, next(chart));
		assertEquals("36.40 \u00B0C", text(move, R.id.textview_move_coverline_value));
		// The clicks are up, up, down, up, a net of two steps. 36.40 + 2 × 0.05 gives the 36.5
		// that is checked below.
		move.findViewById(R.id.button_move_coverline_up).performClick();
		move.findViewById(R.id.button_move_coverline_up).performClick();
		move.findViewById(R.id.button_move_coverline_down).performClick();
		move.findViewById(R.id.button_move_coverline_up).performClick();
		move.findViewById(R.id.button_move_coverline_save).performClick();
		assertTrue(move.isFinishing());

		// Pausing and resuming make the screen load its page again, and the new data carries the
		// saved cover line.
		controller.pause().resume();
		assertEquals(36.5, pageData(chart)[1].getJSONObject("cycles").getJSONObject(String.valueOf(start)).getDouble("coverline"), 0.001);
	}
}
