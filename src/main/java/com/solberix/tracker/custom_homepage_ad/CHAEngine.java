/*
 * Records which ad ids the user has clicked, as a JSON object mapping each id to true, stored
 * under one SharedPreferences key. One shared instance loads the stored object when it is created,
 * and start reloads it. setAdAsClicked changes only the in-memory object, and stop writes it back.
 * Marks set after the last stop are therefore lost by a later start.
 */
package com.solberix.tracker.custom_homepage_ad;

import android.content.SharedPreferences;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONException;
import org.json.JSONObject;

public class CHAEngine
{
	private static CHAEngine instance = null;
	
	private static final String ADUNIT_KEY = "CHA_ADUNIT_ID_KEY";
	private static JSONObject adIdsObject;
	
	private CHAEngine()
	{
		readFromSharedPreferences();
	}
	
	public static CHAEngine getInstance()
	{
		// The instance is created on the first call, and its constructor loads the stored ids.
		if(instance == null)
			instance = new CHAEngine();
		
		return instance;
	}
	
	public void start()
	{
		readFromSharedPreferences();
	}
	public void stop()
	{
		saveToSharedPreferences();
	}
	
	public boolean isAdClicked(String adId)
	{
		// optBoolean gives false for an id never marked or stored as a non-boolean value.
		return adIdsObject.optBoolean(adId);
	}
	public void setAdAsClicked(String adId)
	{
		try
		{
			adIdsObject.put(adId, true);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private void readFromSharedPreferences()
	{
		SharedPreferences sharedPreferences = ApplicationPeriodTrackerLite.getSharedPreferences();
		String convertedString = sharedPreferences.getString(ADUNIT_KEY, "");
		
		// A missing key, an empty string or JSON that fails to parse each leave an empty object,
		// so later calls never see null.
		if(convertedString.length() > 0)
		{
			try
			{
				adIdsObject = new JSONObject(convertedString);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				adIdsObject = new JSONObject();
			}
		}
		else
			adIdsObject = new JSONObject();
	}
	private void saveToSharedPreferences()        // Save the "adIdsObject" in SharedPreferences
	{
		String convertedString = adIdsObject.toString();
		// commit writes the value synchronously before returning.
		ApplicationPeriodTrackerLite.getSharedPreferences().edit().putString(ADUNIT_KEY, convertedString).commit();
	}
}
