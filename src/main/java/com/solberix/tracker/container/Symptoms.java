package com.solberix.tracker.container;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The symptoms table (seeded on creation): id, name (English, for TranslationHelper), image name.
 * The symptom named "Flow" holds the period flow, not a symptom of its own.
 */
public class Symptoms
{
	/** The symptom's name, "" if there is no such symptom. */
	public static String getSymptomNameById(String id)
	{
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getItemValue("symptoms", "name", id);
	}

	public static boolean isFlow(String id)
	{
		return getSymptomNameById(id).equalsIgnoreCase("flow");
	}

	/** Up to count symptom ids other than flow, the most often noted first. */
	public static ArrayList<String> getMostUsedSymptomIds(ArrayList<Ptnotes2> notes, int count)
	{
		ArrayList<String> ids = new ArrayList<String>();

		for (Ptnotes2 note : notes)
		{
			for (String entry : note.getSymptoms().split(","))
			{
				String id = entry.split(":")[0].trim();

				if (id.length() > 0 && !isFlow(id))
					ids.add(id);
			}
		}

		return Moods.getMostUsedIds(ids, count);
	}

	/** Every symptom: {id, name, image_name}. */
	public static JSONArray getAllSymptomsJSONArrayOrderByIDAsc()
	{
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getRowsInJSONArray("symptoms", "id ASC");
	}
}
