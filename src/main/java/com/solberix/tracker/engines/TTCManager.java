package com.solberix.tracker.engines;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.ttc.other.TTCOvulation;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

// Trying-to-conceive mode: its switch, and the ovulations its evaluation found (ov master).
public class TTCManager
{
	public static final String TTC_UPDATE_BROADCAST = "TTCUpdate";
	// The chart page of the TTC chart and the other web charts (src/main/assets/charts).
	public static final String TTC_CHART_HTML_URL = "file:///android_asset/charts/chart.html";

	// The chart image last shared, removed when the chart is left.
	public static Uri screenshotUri;

	public static boolean isTTCModeEnabled()
	{
		return (ApplicationPeriodTrackerLite.getTTCModeStatus());
	}

	public static void disableTTC()
	{
		ApplicationPeriodTrackerLite.setTTCModeStatus(false);
	}

	// TTC has no place during a pregnancy, which switches it off.
	public static boolean canShowTTC()
	{
		return (!PregnancyModeManager.isPregnancyMode());
	}

	// Receives the data changes while TTC mode is on, null otherwise.
	public static TTCOvulationsUpdateManager getDataChangeManager()
	{
		return (isTTCModeEnabled() ? TTCOvulationsUpdateManager.getInstance() : null);
	}

	// The ovulation found in the cycle that starts on the day, 0 if none.
	public static int getOvMasterForPeriod(int periodStartYyyymmdd)
	{
		for (TTCOvulation ovulation : TTCOvulation.getAllTTCOvulations())
		{
			if (ovulation.getPeriodStart() == periodStartYyyymmdd)
				return (ovulation.getOvMaster());
		}

		return (0);
	}

	// The ovulation found in the current cycle, 0 if none.
	public static int getLatestOvMaster()
	{
		Periods lastStart = Periods.getLastPeriodStart();

		return (lastStart != null ? getOvMasterForPeriod(lastStart.getYyyymmdd()) : 0);
	}

	/**
	 * Re-evaluates the ovulations while TTC mode is on, then tells every TTC part to refresh,
	 * with the name of the part that changed in the extra "from".
	 */
	public static void broadcastForAllTTCUpdate(String from)
	{
		if (isTTCModeEnabled())
			TTCOvulationsUpdateManager.getInstance().databaseHasUpdated();

		Intent intent = new Intent(TTC_UPDATE_BROADCAST);
		intent.putExtra("from", from);
		LocalBroadcastManager.getInstance(CommonUtils.getCommonContext()).sendBroadcast(intent);
	}

	public static boolean shouldDisplayHomepageTips()
	{
		return (ApplicationPeriodTrackerLite.getTTCBubbleState());
	}

	// The ovulation found in the current cycle, or how the chart finds it.
	public static CharSequence getBubbleText()
	{
		int ovMaster = getLatestOvMaster();

		return (ovMaster > 0 ? CommonUtils.getStringOfIdWithParams(R.string.ttc_bubble_ovulation, CalendarViewUtils.getDateString(ovMaster, true))
				: CommonUtils.getStringOfId(R.string.ttc_bubble_tip));
	}

	/**
	 * The chart page's TTC data: {"notes": the notes (each a JSON object of notesForTTCEvaluation),
	 * "cycles": {start yyyymmdd: {"ovulation", "coverline"}}} with the stored ovulations and the
	 * cover lines the user moved.
	 */
	public static String formatTTCDataParams(ArrayList<String> notes)
	{
		JSONObject params = new JSONObject();

		try
		{
			JSONArray notesArray = new JSONArray();
			for (String note : notes)
				notesArray.put(new JSONObject(note));

			JSONObject cycles = new JSONObject();
			for (TTCOvulation ovulation : TTCOvulation.getAllTTCOvulations())
				cycles.put(String.valueOf(ovulation.getPeriodStart()), new JSONObject().put("ovulation", ovulation.getOvMaster()));

			JSONArray coverlines = ApplicationPeriodTrackerLite.getDatabaseUtilities().getRowsInJSONArray("ttc_coverlines", null);
			for (int i = 0; i < coverlines.length(); i++)
			{
				String start = coverlines.getJSONObject(i).getString("period_start");

				if (!cycles.has(start))
					cycles.put(start, new JSONObject());

				cycles.getJSONObject(start).put("coverline", coverlines.getJSONObject(i).getDouble("coverline"));
			}

			params.put("notes", notesArray);
			params.put("cycles", cycles);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return (params.toString());
	}
}
