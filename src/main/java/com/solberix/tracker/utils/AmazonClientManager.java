package com.solberix.tracker.utils;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Puts and gets the signed-in account's backup (the database as XML) in the backup store. The store's
 * access key is handed out for the account's session and kept in the given preferences until
 * clearCredentials(). putBackup and getBackup block: call them off the main thread.
 */
public class AmazonClientManager
{
	private static final String ACCESS_KEY = "ACCESS_KEY_ID";

	private final SharedPreferences credentials;

	public AmazonClientManager(SharedPreferences credentials)
	{
		this.credentials = credentials;
	}

	public void clearCredentials()
	{
		credentials.edit().clear().commit();
	}

	/**
	 * Returns true once the store holds the XML as the account's backup.
	 */
	public boolean putBackup(String xml)
	{
		Map<String, Object> result = sendStoreRequest("PUT", xml);
		return result != null && (Integer) result.get("http_status") == 200;
	}

	/**
	 * Returns the XML of the account's backup, or null when there is none or the store can't be reached.
	 */
	public String getBackup()
	{
		Map<String, Object> result = sendStoreRequest("GET", null);
		return (result != null && (Integer) result.get("http_status") == 200) ? result.get("input_stream").toString() : null;
	}

	/**
	 * A key the store refuses (403: expired or revoked) is dropped and a new one asked for, once.
	 */
	private Map<String, Object> sendStoreRequest(String method, String body)
	{
		for (int attempt = 0; attempt < 2; attempt++)
		{
			String accessKey = getAccessKey();
			if (accessKey == null)
			{
				return null;
			}
			Map<String, Object> result = new GeneralHttpClient(CommonUtils.getBackupServer() + "backup.xml?access_key=" + accessKey, body, method, "backup").execute();
			if ((Integer) result.get("http_status") != 403)
			{
				return result;
			}
			clearCredentials();
		}
		return null;
	}

	private String getAccessKey()
	{
		String accessKey = credentials.getString(ACCESS_KEY, null);
		if (accessKey == null)
		{
			Map<String, Object> result = new GeneralHttpClient(CommonUtils.getBackupServer() + "credentials.json", null, "POST", "credentials").execute();
			if ((Integer) result.get("http_status") == 200)
			{
				try
				{
					accessKey = new JSONObject(result.get("input_stream").toString()).getString("access_key");
					credentials.edit().putString(ACCESS_KEY, accessKey).commit();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return accessKey;
	}
}
