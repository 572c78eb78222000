/*
 * Robolectric tests of the chart screens opened from the period summary's tiles. setUp writes
 * one-day period records 60, 57, 30 and 2 days before today. Line charts go to a WebView page:
 * pageCall fires onPageFinished by hand and returns the javascript: URL the app then loads, and
 * arguments() parses its three JSON arguments. The menstrual-cycle tile draws bitmaps instead,
 * which barTop measures by pixel colour. tearDown destroys the screens opened with
 * AppState.closeAll, so they do not carry into the next test.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static com.solberix.tracker.AppState.open;
import static com.solberix.tracker.AppState.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.solberix.tracker.activity.ActivityCharts;
import com.solberix.tracker.activity.ActivityPeriodSummary;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.WebViewJavaScriptInterface;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest
{
	/**
	 * Tile indexes in the order tile() lists them; each row of the container holds two tiles.
	 */
	private static final int STEPS = 0, TEMPERATURE = 1, WEIGHT = 2, SLEEP = 7, MENSTRUAL_CYCLE = 9;

	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
		// The type-0 starts 60, 30 and 2 days ago give cycles of 30 and 28 days.
		period(0, 60);
		period(1, 57);
		period(0, 30);
		period(0, 2);
	}

	@After
	public void tearDown()
	{
		AppState.closeAll();
	}

	private static int daysAgo(int days)
	{
		// Dates are yyyymmdd integers, and addDays does the calendar arithmetic across month ends.
		return CalendarViewUtils.addDays(CommonUtils.getTodayYyyyMmDd(), -days);
	}

	private static void period(int type, int daysAgo)
	{
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, type, daysAgo(daysAgo), daysAgo(daysAgo)));
	}

	private static void note(int daysAgo, String column, Object value)
	{
		// Writes a raw ptnotes2 row with only the date and one column, storing the value's string
		// form: 61.5 becomes "61.5", and lifestyle takes a JSON text.
		ContentValues values = new ContentValues();
		values.put("yyyymmdd", daysAgo(daysAgo));
		values.put(column, value.toString());
		ApplicationPeriodTrackerLite.getDatabaseUtilities().getWritableDatabase().insert("ptnotes2", null, values);
	}

	/** Taps the summary's tile (steps, temperature, weight, symptoms, moods, nutrition, exercise, sleep, water, menstrual cycle) and opens the chart screen it starts. */
	private static ActivityCharts tile(Activity summary, int tile) throws Exception
	{
		// Tile t is child t % 2 of row t / 2, so tile 9 is row 4, column 1, and tile 7 is row 3,
		// column 1.
		ViewGroup tiles = summary.findViewById(R.id.layout_chart_container);
		((ViewGroup) tiles.getChildAt(tile / 2)).getChildAt(tile % 2).performClick();
		return (ActivityCharts) open(summary, next(summary));
	}

	private static Activity summary()
	{
		return AppState.start(ActivityPeriodSummary.class, new Intent(RuntimeEnvironment.getApplication(), ActivityPeriodSummary.class));
	}

	/** The call the app makes once the chart page has loaded. */
	private static String pageCall(ActivityCharts charts)
	{
		WebView webView = charts.findViewById(R.id.webview_chart);
		// The chart page must already be loading. Firing onPageFinished makes the app load its
		// javascript: call, which becomes the last loaded URL, and calling this again fires it
		// again.
		assertEquals(TTCManager.TTC_CHART_HTML_URL, shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, TTCManager.TTC_CHART_HTML_URL);
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The page call's arguments: period starts, params, options. */
	private static Object[] arguments(String call) throws JSONException
	{
		assertTrue(call, call.startsWith("javascript:TTCModule.load_chart("));
		// Parsing starts after the first '('. Each nextValue reads one JSON value, and nextClean
		// skips the comma or closing parenthesis after it.
		JSONTokener tokener = new JSONTokener(call.substring(call.indexOf('(') + 1));
		Object[] arguments = new Object[3];
		for (int i = 0; i < 3; i++)
		{
			arguments[i] = tokener.nextValue();
			tokener.nextClean();
		}
		return arguments;
	}

	/**
	 * Collects bitmaps depth first in child order, so the first one found is the first chart
	 * drawn.
	 */
	private static void images(View view, ArrayList<Bitmap> found)
	{
		if (view instanceof ImageView)
			found.add(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			images(((ViewGroup) view).getChildAt(i), found);
	}

	/** The top row of column i's bar (the bars share their foot), or -1. */
	private static int barTop(Bitmap chart, int column)
	{
		// Column centres sit at 50 dp plus 55 dp per column plus 24 dp, scaled by density; at
		// density 1, column 1 is at x = 129. The scan goes top down for the bar colour.
		float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		int x = Math.round((50 + column * 55 + 24) * density);
		for (int y = 0; y < chart.getHeight(); y++)
			if (chart.getPixel(x, y) == 0xFFE0245E)
				return y;
		return -1;
	}

	@Test
	public void menstrualCycleDrawsCycleAndPeriodLengthBars() throws Exception
	{
		ActivityCharts charts = tile(summary(), MENSTRUAL_CYCLE);

		ArrayList<Bitmap> bitmaps = new ArrayList<>();
		images(charts.findViewById(R.id.layout_chart_from_generator), bitmaps);
		// Expects two bitmaps: cycle lengths first, period lengths second.
		assertEquals(2, bitmaps.size());
		Bitmap cycles = bitmaps.get(0);
		Bitmap periods = bitmaps.get(1);
		int foot = barTop(cycles, 2);
		// Heights are measured from column 2's top row. The cycles of 30 and 28 days should give a
		// height ratio of 30/28, within 0.05.
		assertEquals(30 / 28f, (foot - barTop(cycles, 0)) / (float) (foot - barTop(cycles, 1)), 0.05);
		// Period bars are expected in a 4 to 5 ratio, with columns 1 and 2 equally high.
		assertEquals(4 / 5f, (foot - barTop(periods, 0)) / (float) (foot - barTop(periods, 1)), 0.05);
		assertEquals(barTop(periods, 1), barTop(periods, 2));
	}

	@Test
	public void weightTemperatureAndStepsTilesSendTheSavedNotesToTheChartPage() throws Exception
	{
		note(20, "weight", 61.5);
		note(5, "weight", 60);
		note(4, "temp", 36.5);
		note(1, "lifestyle", "{\"steps\":8000}");

		Activity summary = summary();
		ActivityCharts weight = tile(summary, WEIGHT);
		assertEquals("Weight", text(weight, R.id.textview_charts_date));
		String weightCall = pageCall(weight);
		Object[] arguments = arguments(weightCall);
		// Only the starts 30 and 2 days ago are sent; the one 60 days ago is added when the left
		// end is reached.
		assertEquals("[" + daysAgo(30) + "," + daysAgo(2) + "]", arguments[0].toString());
		assertTrue(weightCall.contains("{\"weight\":61.5,\"yyyymmdd\":" + daysAgo(20) + "}"));
		JSONObject options = (JSONObject) arguments[2];
		assertEquals("weight", options.getString("kind"));
		// The minimum and maximum are the two saved weights, and the message reports the drop from
		// 61.5 to 60.0 lb as 1.5 lb lost.
		assertEquals(60, options.getDouble("min_value"), 0);
		assertEquals(61.5, options.getDouble("max_value"), 0);
		assertEquals("Current: 60.0 lb. Lost 1.5 lb in the past 30 days.", text(weight, R.id.textview_chart_message));

		String temperatureCall = pageCall(tile(summary, TEMPERATURE));
		assertTrue(temperatureCall.contains("{\"temp\":36.5,\"yyyymmdd\":" + daysAgo(4) + "}"));
		assertEquals("temp", ((JSONObject) arguments(temperatureCall)[2]).getString("kind"));

		ActivityCharts steps = tile(summary, STEPS);
		String stepsCall = pageCall(steps);
		assertTrue(stepsCall.contains("{\"total_steps\":8000,\"yyyymmdd\":" + daysAgo(1) + "}"));
		assertEquals(10000, ((JSONObject) arguments(stepsCall)[2]).getInt("goal"));
		// 8000 steps over three days, integer-divided, gives 2666.
		assertEquals("Daily goal: 10000 steps. Average since your last period: 2666 steps a day.", text(steps, R.id.textview_chart_message));

		// for the chart page check (src/test/web/check.sh)
		Files.write(Paths.get("target/chart-calls.txt"), (weightCall + "\n" + temperatureCall + "\n" + stepsCall + "\n").getBytes("UTF-8"));
	}

	@Test
	public void reachingAnEndLoadsAnotherCycleAndLoadedHidesTheOverlay() throws Exception
	{
		ActivityCharts charts = tile(summary(), WEIGHT);
		WebView webView = charts.findViewById(R.id.webview_chart);
		View loading = charts.findViewById(R.id.include_chart_loading_view);
		pageCall(charts);
		// The object registered under "Android"; calling chartEvent directly does what the page
		// script would.
		WebViewJavaScriptInterface page = (WebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
		page.chartEvent("chart_loaded", "", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, loading.getVisibility());

		// A left-end event adds the earlier start, 60 days ago, and starts the chart on the range
		// start it was given, 30 days ago, with the overlay shown while loading.
		page.chartEvent("left_end_of_chart_reached", "" + daysAgo(30), "" + daysAgo(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, loading.getVisibility());
		Object[] arguments = arguments(shadowOf(webView).getLastLoadedUrl());
		assertEquals("[" + daysAgo(60) + "," + daysAgo(30) + "," + daysAgo(2) + "]", arguments[0].toString());
		assertEquals(daysAgo(30), ((JSONObject) arguments[2]).getInt("start_chart_on"));
		page.chartEvent("chart_loaded", "", "");

		// nothing before the first period: the chart stays as it is
		page.chartEvent("left_end_of_chart_reached", "" + daysAgo(60), "" + daysAgo(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, loading.getVisibility());

		// A right-end event resends the three starts and starts the chart on the given range
		// start, 60 days ago.
		page.chartEvent("right_end_of_chart_reached", "" + daysAgo(60), "" + daysAgo(30));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, loading.getVisibility());
		arguments = arguments(shadowOf(webView).getLastLoadedUrl());
		assertEquals("[" + daysAgo(60) + "," + daysAgo(30) + "," + daysAgo(2) + "]", arguments[0].toString());
		assertEquals(daysAgo(60), ((JSONObject) arguments[2]).getInt("start_chart_on"));
	}

	@Test
	public void deluxeTilesShowTheUpgradeOfferInLite() throws Exception
	{
		Activity summary = summary();
		ActivityCharts charts = null;
		// Tiles 3 to 8 each show the upgrade offer and load no page; neither container has any
		// children.
		for (int deluxeTile = 3; deluxeTile <= 8; deluxeTile++)
		{
			charts = tile(summary, deluxeTile);
			assertEquals(View.VISIBLE, charts.findViewById(R.id.layout_chart_content_lite).getVisibility());
			assertNull(shadowOf((WebView) charts.findViewById(R.id.webview_chart)).getLastLoadedUrl());
			// neither the symptom selector nor the moods chart
			assertEquals(0, ((ViewGroup) charts.findViewById(R.id.layout_other_container)).getChildCount());
			assertEquals(0, ((ViewGroup) charts.findViewById(R.id.layout_chart_from_generator)).getChildCount());
		}

		((ViewGroup) charts.findViewById(R.id.layout_chart_content_lite)).getChildAt(1).performClick();
		// Child 1 of the offer starts a market link for the deluxe package.
		assertEquals("market://details?id=com.solberix.tracker.deluxe", shadowOf(charts).getNextStartedActivity().getDataString());
	}

	@Test
	public void partnerUpdatesRedrawTheChartOnItsNewScale() throws Exception
	{
		// In companion mode, the partner-update broadcast makes the open weight chart reload.
		ApplicationPeriodTrackerLite.setAppMode(ApplicationPeriodTrackerLite.COMPANION_APP_MODE);
		note(5, "weight", 60);
		Activity summary = summary();
		// Opened first, so the check at the end shows the broadcast leaves that screen on its
		// upgrade offer.
		ActivityCharts upgradeOffer = tile(summary, SLEEP);
		ActivityCharts charts = tile(summary, WEIGHT);
		pageCall(charts);

		note(1, "weight", 63);
		LocalBroadcastManager.getInstance(charts).sendBroadcast(new Intent("PTPartnerDBUpdatedNotification"));
		shadowOf(Looper.getMainLooper()).idle();
		// The later note of 63 becomes the new maximum after the reload.
		assertEquals(63, ((JSONObject) arguments(pageCall(charts))[2]).getDouble("max_value"), 0);
		assertEquals(View.VISIBLE, upgradeOffer.findViewById(R.id.layout_chart_content_lite).getVisibility());
	}
}
