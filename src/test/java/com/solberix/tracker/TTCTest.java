package com.solberix.tracker;

import static com.solberix.tracker.AppState.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.activity.ActivitySettingsTTC;
import com.solberix.tracker.ttc.chart.ActivityTTCChartSettingsMoveCoverline;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TTCTest
{
	private final int start = CalendarViewUtils.addDays(CommonUtils.getTodayYyyyMmDd(), -20);

	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
	}

	// A cycle from start whose temperatures rise after day 7: ovulation on start + 6, cover line 36.4.
	private void logCycleWithShift()
	{
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, start, start));
		double[] temps = {36.3, 36.4, 36.3, 36.4, 36.3, 36.4, 36.7, 36.8, 36.7};

		for (int i = 0; i < temps.length; i++)
		{
			ContentValues note = new ContentValues();
			note.put("yyyymmdd", CalendarViewUtils.addDays(start, i + 1));
			note.put("temp", temps[i]);
			note.put("cm", i == 5 ? 5 : 0);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().getWritableDatabase().insert("ptnotes2", null, note);
		}
	}

	@Test
	public void ttcModeOnInSettingsEvaluatesOvulationsAndHomeOffersTheChartUntilPregnancy()
	{
		logCycleWithShift();
		ActivitySettingsTTC settings = Robolectric.buildActivity(ActivitySettingsTTC.class).setup().get();
		assertEquals(View.GONE, settings.findViewById(R.id.layout_settings_ttc_options).getVisibility());

		settings.findViewById(R.id.toggle_ttc_mode).performClick();
		assertTrue(TTCManager.isTTCModeEnabled());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_settings_ttc_options).getVisibility());
		assertEquals(CalendarViewUtils.addDays(start, 6), TTCManager.getLatestOvMaster());

		// A manual ovulation reaches the TTC evaluation through DataChangeManager
		int manual = CalendarViewUtils.addDays(start, 9);
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 4, manual, manual));
		assertEquals(manual, TTCManager.getLatestOvMaster());

		settings.findViewById(R.id.toggle_ttc_method_bbt).performClick();
		settings.findViewById(R.id.toggle_ttc_luteal).performClick();
		assertTrue(ApplicationPeriodTrackerLite.getTTCMethodStatus("TTCMethodBBT"));
		assertTrue(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal());

		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_home_ttc_chart).getVisibility());

		PregnancyModeManager.setPregnancyMode(true);
		assertFalse(TTCManager.isTTCModeEnabled());
		assertFalse(TTCManager.canShowTTC());
		home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		assertEquals(View.GONE, home.findViewById(R.id.button_home_ttc_chart).getVisibility());
	}

	@Test
	public void moveCoverlineStartsFromTheTemperaturesAndSavesWhatTheChartGets() throws Exception
	{
		TemperatureWeightUtils.setCelsius();
		logCycleWithShift();
		Intent intent = new Intent().putExtra("selected_period", start);
		ActivityTTCChartSettingsMoveCoverline move = Robolectric.buildActivity(ActivityTTCChartSettingsMoveCoverline.class, intent).setup().get();
		assertEquals("36.40 \u00B0C", text(move, R.id.textview_move_coverline_value));

		move.findViewById(R.id.button_move_coverline_up).performClick();
		move.findViewById(R.id.button_move_coverline_up).performClick();
		move.findViewById(R.id.button_move_coverline_down).performClick();
		move.findViewById(R.id.button_move_coverline_up).performClick();
		move.findViewById(R.id.button_move_coverline_save).performClick();
		assertTrue(move.isFinishing());

		JSONObject params = new JSONObject(TTCManager.formatTTCDataParams(new ArrayList<String>()));
		assertEquals(36.5, params.getJSONObject("cycles").getJSONObject(String.valueOf(start)).getDouble("coverline"), 0.001);
		move = Robolectric.buildActivity(ActivityTTCChartSettingsMoveCoverline.class, intent).setup().get();
		assertEquals("36.50 \u00B0C", text(move, R.id.textview_move_coverline_value));
	}
}
