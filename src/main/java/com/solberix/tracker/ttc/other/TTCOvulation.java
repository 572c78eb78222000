package com.solberix.tracker.ttc.other;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONArray;

import java.util.ArrayList;

/** The ovulation the TTC evaluation found for one cycle: the cycle's period start and the ov master day. */
public class TTCOvulation
{
	private int periodStart;
	private int ovMaster;

	public TTCOvulation(int periodStart, int ovMaster)
	{
		this.periodStart = periodStart;
		this.ovMaster = ovMaster;
	}

	/** Every stored ovulation, oldest cycle first. */
	public static ArrayList<TTCOvulation> getAllTTCOvulations()
	{
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulations();
	}

	/** The ovulation of the latest cycle that has one, or null. */
	public static TTCOvulation getLastTTCOvulation()
	{
		ArrayList<TTCOvulation> ovulations = getAllTTCOvulations();

		return (ovulations.isEmpty() ? null : ovulations.get(ovulations.size() - 1));
	}

	/** Every stored ovulation, oldest cycle first: {period_start, ov_master}. */
	public static JSONArray getAllTTCOvulationsInJSONArray()
	{
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getRowsInJSONArray("ttc_ovulations", "period_start ASC");
	}

	public int getPeriodStart()
	{
		return periodStart;
	}

	/** The ovulation day (yyyymmdd), 0 for none. */
	public int getOvMaster()
	{
		return ovMaster;
	}

	/** True when other is null or differs in any value. */
	public boolean hasDifferenceInData(TTCOvulation other)
	{
		return (other == null || periodStart != other.periodStart || ovMaster != other.ovMaster);
	}
}
