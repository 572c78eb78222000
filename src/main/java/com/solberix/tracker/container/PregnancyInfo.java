package com.solberix.tracker.container;

import android.content.Context;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CalendarViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is kept about a pregnancy in the note of its day: the day it ended and a free note. Stored
 * as JSON text {"end_yyyymmdd":20240101, "note":"..."}.
 */
public class PregnancyInfo
{
	private int endYyyymmdd;
	private String note = "";

	/** The pregnancy info in the JSON text, or null for "" or bad text. */
	static PregnancyInfo fromJSON(String json)
	{
		try
		{
			JSONObject object = new JSONObject(json);
			PregnancyInfo pregnancyInfo = new PregnancyInfo();
			pregnancyInfo.endYyyymmdd = object.optInt("end_yyyymmdd");
			pregnancyInfo.note = object.optString("note");
			return pregnancyInfo;
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	String toJSON()
	{
		try
		{
			return new JSONObject().put("end_yyyymmdd", endYyyymmdd).put("note", note).toString();
		}
		catch (JSONException e)
		{
			return "";
		}
	}

	public void copyDetails(PregnancyInfo pregnancyInfo)
	{
		endYyyymmdd = pregnancyInfo.endYyyymmdd;
		note = pregnancyInfo.note;
	}

	/** "Pregnancy ended: <date>" and the note, one a line, with the parts that are set. */
	public String getPregnancyInfoSummary(Context context)
	{
		StringBuilder summary = new StringBuilder();

		if (endYyyymmdd > 0)
			summary.append(context.getString(R.string.pregnancy_info_ended, CalendarViewUtils.getDateString(endYyyymmdd, true)));

		if (note.length() > 0)
			summary.append(summary.length() > 0 ? "\n" : "").append(note);

		return summary.toString();
	}
}
