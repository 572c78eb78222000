package com.solberix.tracker.ttc.other;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.PeriodUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Evaluates each cycle's ovulation (ov master) from its TTC notes and keeps it as a TTCOvulation:
 * a manual ovulation logged in the cycle, else the last low temperature before the first three
 * temperatures in a row above the six before them, else none.
 */
public class TTCOvulationsUpdateManager
{
	private static final TTCOvulationsUpdateManager instance = new TTCOvulationsUpdateManager();

	public static TTCOvulationsUpdateManager getInstance()
	{
		return (instance);
	}

	// The notes of the cycle, oldest first; only those with a temperature unless allNotes.
	private ArrayList<Ptnotes2> getCycleNotes(int startYyyymmdd, int endYyyymmdd, boolean allNotes)
	{
		ArrayList<Ptnotes2> result = new ArrayList<Ptnotes2>();

		for (Ptnotes2 note : Ptnotes2.getPtnotes2Between(startYyyymmdd, (endYyyymmdd == 0 ? PeriodUtils.OPEN_END : endYyyymmdd)))
		{
			if (allNotes || note.getTemp() > 0)
				result.add(note);
		}

		return (result);
	}

	/**
	 * The TTC data of the cycle's notes (end 0 = open), one JSON object each with yyyymmdd, temp,
	 * cm and intimate; only the notes with a temperature unless allNotes.
	 */
	public ArrayList<String> notesForTTCEvaluation(int startYyyymmdd, int endYyyymmdd, boolean allNotes)
	{
		ArrayList<String> result = new ArrayList<String>();

		for (Ptnotes2 note : getCycleNotes(startYyyymmdd, endYyyymmdd, allNotes))
		{
			try
			{
				JSONObject object = new JSONObject();
				object.put("yyyymmdd", note.getYyyymmdd());
				object.put("temp", note.getTemp());
				object.put("cm", note.getCm());
				object.put("intimate", note.getIntimate());
				result.add(object.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		return (result);
	}

	private int evaluateCycle(int startYyyymmdd, int endYyyymmdd)
	{
		ArrayList<Periods> manualOvulations = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodsOfTypeBetween(4, startYyyymmdd, (endYyyymmdd == 0 ? PeriodUtils.OPEN_END : endYyyymmdd));

		if (manualOvulations.size() > 0)
			return (manualOvulations.get(0).getYyyymmdd());

		ArrayList<Ptnotes2> temperatures = getCycleNotes(startYyyymmdd, endYyyymmdd, false);
		int shift = findShift(temperatures);

		return (shift > 0 ? temperatures.get(shift - 1).getYyyymmdd() : 0);
	}

	// The highest of the six temperatures before the index
	private static double getHighest(ArrayList<Ptnotes2> temperatures, int index)
	{
		double highest = 0;
		for (int j = index - 6; j < index; j++)
			highest = Math.max(highest, temperatures.get(j).getTemp());

		return (highest);
	}

	// The first of three temperatures in a row above the six before them, -1 if none.
	private static int findShift(ArrayList<Ptnotes2> temperatures)
	{
		for (int i = 6; i + 2 < temperatures.size(); i++)
		{
			double coverline = getHighest(temperatures, i);

			if (temperatures.get(i).getTemp() > coverline && temperatures.get(i + 1).getTemp() > coverline && temperatures.get(i + 2).getTemp() > coverline)
				return (i);
		}

		return (-1);
	}

	/** The cover line the temperatures of the cycle (end 0 = open) show: the highest of the six before the shift, 0 if none. */
	public double getCoverline(int startYyyymmdd, int endYyyymmdd)
	{
		ArrayList<Ptnotes2> temperatures = getCycleNotes(startYyyymmdd, endYyyymmdd, false);
		int shift = findShift(temperatures);

		return (shift > 0 ? getHighest(temperatures, shift) : 0);
	}

	/**
	 * Evaluates the cycle that holds the day (0 = every cycle), stores what changed and reports a
	 * change of the latest ovulation.
	 */
	private void evaluate(int yyyymmdd)
	{
		TTCOvulation prevLast = TTCOvulation.getLastTTCOvulation();
		HashMap<Integer, TTCOvulation> stored = new HashMap<Integer, TTCOvulation>();

		for (TTCOvulation ovulation : TTCOvulation.getAllTTCOvulations())
			stored.put(ovulation.getPeriodStart(), ovulation);

		int end = 0;

		// Newest first, so each start's cycle ends the day before the start seen last.
		for (Periods start : ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc())
		{
			int startYyyymmdd = start.getYyyymmdd();

			if (start.getType() == 0 && (yyyymmdd == 0 || (yyyymmdd >= startYyyymmdd && (end == 0 || yyyymmdd <= end))))
			{
				int ovMaster = evaluateCycle(startYyyymmdd, end);
				TTCOvulation old = stored.get(startYyyymmdd);

				if (ovMaster > 0 && (old == null || old.getOvMaster() != ovMaster))
					ApplicationPeriodTrackerLite.getDatabaseUtilities().saveTTCOvulation(new TTCOvulation(startYyyymmdd, ovMaster));
				else if (ovMaster == 0 && old != null)
					ApplicationPeriodTrackerLite.getDatabaseUtilities().deleteTTCOvulation(old);
			}

			stored.remove(startYyyymmdd);
			end = CalendarViewUtils.addDays(startYyyymmdd, -1);
		}

		// Ovulations of cycles whose start is gone
		if (yyyymmdd == 0)
		{
			for (TTCOvulation ovulation : stored.values())
				ApplicationPeriodTrackerLite.getDatabaseUtilities().deleteTTCOvulation(ovulation);
		}

		TTCOvulation currentLast = TTCOvulation.getLastTTCOvulation();

		if (currentLast != null ? currentLast.hasDifferenceInData(prevLast) : prevLast != null)
			DataChangeManager.ovulationsInfoHasUpdated(prevLast, currentLast);
	}

	/**
	 * With luteal prediction on, a new latest period start measures the luteal phase of the cycle
	 * before it, from its ovulation; when that differs from the ovulation setting the screens offer
	 * to take it.
	 */
	private void checkLutealPhase(Periods newStart)
	{
		TTCOvulation previous = null;

		for (TTCOvulation ovulation : TTCOvulation.getAllTTCOvulations())
		{
			if (ovulation.getPeriodStart() < newStart.getYyyymmdd())
				previous = ovulation;
		}

		if (previous == null)
			return;

		int lutealDays = PeriodUtils.getCycleLength(previous.getOvMaster(), newStart.getYyyymmdd());

		if (lutealDays >= 1 && lutealDays <= 30 && lutealDays != ApplicationPeriodTrackerLite.getOvulation())
		{
			Intent intent = new Intent("TTCLutealChanged");
			intent.putExtra("luteal_value", lutealDays);
			LocalBroadcastManager.getInstance(CommonUtils.getCommonContext()).sendBroadcast(intent);
		}
	}

	public void notesHasUpdated(Ptnotes2 note, Ptnotes2 prevNote, String type)
	{
		evaluate(note.getYyyymmdd());
	}

	public void periodHasUpdated(Periods period, Periods prevPeriod, String type)
	{
		evaluate(0);

		if (period.getType() == 0 && type.equalsIgnoreCase("add") && period.isLatestPeriodStart() && ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal())
			checkLutealPhase(period);
	}

	// No setting enters the evaluation.
	public void settingHasUpdated(DbInfo dbInfo)
	{
	}

	// The ovulations are this evaluation's own result; nothing to evaluate again.
	public void ovulationsInfoHasUpdated(TTCOvulation prevLastOvulation, TTCOvulation currentLastOvulation)
	{
	}

	public void databaseHasUpdated()
	{
		evaluate(0);
	}
}
