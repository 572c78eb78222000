/*
 * Sends and removes this install's push token on the account server. Each call builds a
 * GeneralHttpClient aimed at CommonUtils.getHostServer(), starts it through a NetworkRequest bound
 * to the caller's Handler and returns that request. sendRemoteDevice registers the token, and
 * deleteRemoteDevice removes a device by the id the server gave it.
 */
package com.solberix.tracker.utils;

import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Registers this install's push token with the account server ("remote devices") and removes it.
 */
public class WebServiceManager
{
	/**
	 * Replies with request name "sendRemoteDevice" and the body {"remote_device":{"id","app_id",
	 * "operating_system","token"}}.
	 */
	public static NetworkRequest sendRemoteDevice(String token, String appPackage, Handler handler)
	{
		// This is still null when UTF-8 encoding throws, and it is returned as null with no
		// request started.
		NetworkRequest request = null;
		try
		{
			// A null token is sent as an empty value. A null appPackage makes URLEncoder.encode
			// throw NullPointerException, which the catch below does not handle. The body is form
			// data such as
			// remote_device[token]=abc&remote_device[app_id]=...&remote_device[operating_system]=android.
			String params = "remote_device[token]=" + URLEncoder.encode(token == null ? "" : token, "UTF-8")
					+ "&remote_device[app_id]=" + URLEncoder.encode(appPackage, "UTF-8")
					+ "&remote_device[operating_system]=android";
			request = new NetworkRequest(handler);
			request.execute(new GeneralHttpClient(CommonUtils.getHostServer() + "remote_devices.json", params, "POST", "sendRemoteDevice"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return request;
	}

	public static NetworkRequest deleteRemoteDevice(String remoteDeviceId, Handler handler)
	{
		NetworkRequest request = new NetworkRequest(handler);
		// The id goes straight into the path, e.g. remote_devices/42.json, and the DELETE carries
		// no body.
		request.execute(new GeneralHttpClient(CommonUtils.getHostServer() + "remote_devices/" + remoteDeviceId + ".json", null, "DELETE", "deleteRemoteDevice"));
		return request;
	}
}
