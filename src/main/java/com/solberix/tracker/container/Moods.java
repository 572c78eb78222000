package com.solberix.tracker.container;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/** The moods table (seeded on creation): id, name (English, for TranslationHelper), image name. */
public class Moods
{
	/** The mood's name, "" if there is no such mood. */
	public static String getMoodNameById(String id)
	{
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getItemValue("moods", "name", id);
	}

	/** Up to count mood ids, the most often noted first. */
	public static ArrayList<String> getMostUsedMoods(ArrayList<Ptnotes2> notes, int count)
	{
		ArrayList<String> ids = new ArrayList<String>();

		for (Ptnotes2 note : notes)
			for (String id : note.getMoods().split(","))
				if (id.trim().length() > 0)
					ids.add(id.trim());

		return getMostUsedIds(ids, count);
	}

	/** Up to count of the ids, the most frequent first, ties in order of first appearance. */
	static ArrayList<String> getMostUsedIds(ArrayList<String> ids, int count)
	{
		final HashMap<String, Integer> counts = new HashMap<String, Integer>();
		ArrayList<String> distinctIds = new ArrayList<String>();

		for (String id : ids)
		{
			if (!counts.containsKey(id))
			{
				counts.put(id, 0);
				distinctIds.add(id);
			}

			counts.put(id, counts.get(id) + 1);
		}

		Collections.sort(distinctIds, new Comparator<String>()
		{
			@Override
			public int compare(String a, String b)
			{
				return counts.get(b) - counts.get(a);
			}
		});

		return new ArrayList<String>(distinctIds.subList(0, Math.min(count, distinctIds.size())));
	}

	/** Every mood: {id, name, image_name}. */
	public static JSONArray getAllMoodsInJSONArrayOrderByIDAsc()
	{
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getRowsInJSONArray("moods", "id ASC");
	}
}
