package com.solberix.tracker.container;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device registered for push messages on the account server, read from the JSON text of a
 * "remote_device" object.
 */
public class RemoteDevice
{
	private final String id;
	private final String appId;
	private final String operatingSystem;
	private final String token;

	public RemoteDevice(String json) throws JSONException
	{
		JSONObject object = new JSONObject(json);
		id = object.getString("id");
		appId = object.optString("app_id");
		operatingSystem = object.optString("operating_system");
		token = object.optString("token");
	}

	public String getId()
	{
		return id;
	}

	public String getAppId()
	{
		return appId;
	}

	public String getOperatingSystem()
	{
		return operatingSystem;
	}

	public String getToken()
	{
		return token;
	}
}
