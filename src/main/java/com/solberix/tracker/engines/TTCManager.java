package com.solberix.tracker.engines;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.ttc.other.TTCOvulation;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.utils.CommonUtils;

// Trying-to-conceive mode: its switch, and the ovulations its evaluation found (ov master).
public class TTCManager
{
	public static final String TTC_UPDATE_BROADCAST = "TTCUpdate";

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
}
