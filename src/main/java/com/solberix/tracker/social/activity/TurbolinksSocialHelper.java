package com.solberix.tracker.social.activity;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * URLs of the social pages: queries, the page of a tapped notification, and the script that ends a page's Pusher
 * connection.
 */
public class TurbolinksSocialHelper
{
	public static String urlStringByAddingQueryString(String urlString, String queryString)
	{
		if (queryString == null || queryString.length() == 0)
			return (urlString);

		return (urlString + (urlString.contains("?") ? "&" : "?") + queryString);
	}

	// The notification's keys in a fixed order, e.g. "post_id=12&type=post".
	public static String getQueryParametersForNotificationVisit(Map<String, String> notificationData)
	{
		StringBuilder query = new StringBuilder();

		try
		{
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(notificationData).entrySet())
			{
				if (query.length() > 0)
					query.append("&");
				query.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return (query.toString());
	}

	// True when the location's query already holds every id of the notification.
	public static boolean isCurrentLocationShowingNotification(Map<String, String> notificationData, String location)
	{
		if (location == null)
			return (false);

		Uri uri = Uri.parse(location);
		for (Map.Entry<String, String> entry : notificationData.entrySet())
		{
			if (!entry.getKey().equals("type") && !entry.getValue().equals(uri.getQueryParameter(entry.getKey())))
				return (false);
		}

		return (true);
	}

	public static String getDisconnectPusherJSString()
	{
		return ("javascript:if (window.pusher) { window.pusher.disconnect(); }");
	}
}
