package com.solberix.tracker.container;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Map;

/**
 * The signed-in account as the login reply describes it (the map of its "response" object).
 */
public class UserProfile
{
	private String uniqueID;
	private String token;
	private String firstName;
	private int age;
	private boolean canModerate;
	private int postsCount;
	private double qualityScore;
	private int companionStatus;
	private final ArrayList<RemoteDevice> remoteDevices = new ArrayList<RemoteDevice>();

	public UserProfile(Map<String, Object> map)
	{
		uniqueID = getText(map, "unique_id");
		token = getText(map, "token");
		firstName = getText(map, "first_name");
		age = (int) getNumber(map, "age");
		canModerate = Boolean.parseBoolean(getText(map, "can_moderate"));
		postsCount = (int) getNumber(map, "posts_count");
		qualityScore = getNumber(map, "quality_score");
		companionStatus = (int) getNumber(map, "companion_status");
		Object devices = map.get("remote_devices");
		if (devices != null)
		{
			try
			{
				JSONArray array = new JSONArray(devices.toString());
				for (int i = 0; i < array.length(); i++)
				{
					remoteDevices.add(new RemoteDevice(array.getJSONObject(i).toString()));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	private static String getText(Map<String, Object> map, String key)
	{
		Object value = map.get(key);
		return (value == null) ? "" : value.toString();
	}

	private static double getNumber(Map<String, Object> map, String key)
	{
		String text = getText(map, key);
		return (text.length() == 0 || text.equals("null")) ? 0 : Double.parseDouble(text);
	}

	/**
	 * Forgets the session token and the registered devices when the account logs out.
	 */
	public void cleanup()
	{
		token = null;
		remoteDevices.clear();
	}

	public String getUniqueID()
	{
		return uniqueID;
	}

	public String getToken()
	{
		return token;
	}

	public String getFirstName()
	{
		return firstName;
	}

	/**
	 * 0 when the account has not said its age.
	 */
	public int getAge()
	{
		return age;
	}

	public boolean isCanModerate()
	{
		return canModerate;
	}

	public int getPostsCount()
	{
		return postsCount;
	}

	public double getQualityScore()
	{
		return qualityScore;
	}

	/**
	 * 0 no companion, above 0 linked to a partner; 2 also registers this device for pushes.
	 */
	public int getCompanionStatus()
	{
		return companionStatus;
	}

	public ArrayList<RemoteDevice> getRemoteDevices()
	{
		return remoteDevices;
	}
}
