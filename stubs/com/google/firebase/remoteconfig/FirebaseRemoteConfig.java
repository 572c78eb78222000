// Stand-in for Firebase Remote Config (not served here). Serves the defaults read from the app's
// defaults XML; values published with setConsoleValue (what the Firebase console does) reach the
// app on the next fetch() and activateFetched(), as with the real service.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig
{
	private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
	private static final Map<String, String> console = new HashMap<>();

	private final Map<String, String> defaults = new HashMap<>();
	private final Map<String, String> fetched = new HashMap<>();
	private final Map<String, String> active = new HashMap<>();
	private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

	public static FirebaseRemoteConfig getInstance()
	{
		return instance;
	}

	/** Publishes a value, as the Firebase console does. */
	public static synchronized void setConsoleValue(String key, String value)
	{
		console.put(key, value);
	}

	public void setConfigSettings(FirebaseRemoteConfigSettings settings)
	{
		this.settings = settings;
	}

	public FirebaseRemoteConfigInfo getInfo()
	{
		return new FirebaseRemoteConfigInfo(settings);
	}

	/** Reads the {@code <entry><key/><value/></entry>} pairs of a defaults XML resource. */
	public void setDefaults(int xmlResourceId)
	{
		defaults.clear();
		try
		{
			Application application = (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			XmlResourceParser parser = application.getResources().getXml(xmlResourceId);
			String tag = null, key = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
					tag = parser.getName();
				else if (event == XmlPullParser.TEXT && "key".equals(tag))
					key = parser.getText().trim();
				else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null)
					defaults.put(key, parser.getText().trim());
				else if (event == XmlPullParser.END_TAG)
					tag = null;
			}
			parser.close();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Remote config defaults unreadable", e);
		}
	}

	public Task<Void> fetch(long cacheExpirationSeconds)
	{
		synchronized (FirebaseRemoteConfig.class)
		{
			fetched.clear();
			fetched.putAll(console);
		}
		return new Task<>(true);
	}

	public boolean activateFetched()
	{
		active.clear();
		active.putAll(fetched);
		return true;
	}

	public String getString(String key)
	{
		String value = active.get(key);
		if (value == null)
			value = defaults.get(key);
		return value == null ? "" : value;
	}
}
