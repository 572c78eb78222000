/*
 * Gathers app-wide helpers: the base URL of each remote service for the app's server type, strings
 * and context from the application instance, today's date as yyyymmdd, display sizes and dp
 * conversion, flattening a JSON object to a map, span colouring and runtime permission checks.
 * Every server getter goes through getServer, so changing serverType moves all services at once.
 */
package com.solberix.tracker.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class CommonUtils
{
	// Base URL of the development server, ending in "/". Set by tests and the launcher.
	public static String developmentServer;

	/**
	 * "Production" and "Staging" match in any letter case; any other serverType gives
	 * developmentServer followed by the service's own path, so developmentServer must be set
	 * before a development URL is built.
	 */
	private static String getServer(String production, String staging, String developmentPath)
	{
		if (ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Production"))
			return (production);
		else if (ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Staging"))
			return (staging);

		return (developmentServer + developmentPath);
	}

	public static String getHostServer()
	{
		return (getServer("https://api.solberix.example/", "https://staging-api.solberix.example/", ""));
	}

	public static String getWebSocialUrlHost()
	{
		return (getServer("https://community.solberix.example/", "https://staging-community.solberix.example/", "social/"));
	}

	/**
	 * The method is appended as it is, so it should not start with "/", since the host already
	 * ends in one.
	 */
	public static String getWebSocialUrlStringWithMethod(String method)
	{
		return (getWebSocialUrlHost() + method);
	}

	public static String getFAQServer()
	{
		return (getServer("https://faq.solberix.example/", "https://staging-faq.solberix.example/", "faq/"));
	}

	public static String getBackupServer()
	{
		return (getServer("https://backups.solberix.example/", "https://staging-backups.solberix.example/", "backups/"));
	}

	public static boolean isLanguageEnglish()
	{
		// The locale lock wins over the device language, so with the lock on, a device set to
		// German still counts as English.
		return (ApplicationPeriodTrackerLite.isLocaleLockedToEN() || Locale.getDefault().getLanguage().equals("en"));
	}

	// Social pages are offered in English only, and never to a companion.
	public static boolean canShowSocial()
	{
		return (isLanguageEnglish() && ApplicationPeriodTrackerLite.getAppMode() != ApplicationPeriodTrackerLite.COMPANION_APP_MODE);
	}

	public static Context getCommonContext()
	{
		return (ApplicationPeriodTrackerLite.getInstance());
	}

	public static String getStringOfId(int resId)
	{
		return (getCommonContext().getString(resId));
	}

	public static String getStringOfIdWithParams(int resId, String param)
	{
		return (getCommonContext().getString(resId, param));
	}

	public static String getAppSpecificPackageName()
	{
		return (getCommonContext().getPackageName());
	}

	public static Calendar getTodayCalendar()
	{
		return (Calendar.getInstance());
	}

	/**
	 * Today's date in the default time zone, packed as year * 10000 + month * 100 + day.
	 */
	public static int getTodayYyyyMmDd()
	{
		return (CalendarViewUtils.getYyyymmddFromCalendar(getTodayCalendar()));
	}

	public static String getDeviceModel()
	{
		return (Build.MANUFACTURER + " " + Build.MODEL);
	}

	// Top-level keys of the object; nested arrays and objects are kept as they are.
	public static Map<String, Object> getMapOfJSonObject(JSONObject object)
	{
		Map<String, Object> result = new HashMap<String, Object>();

		Iterator<String> keys = object.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = object.opt(key);
			// opt returns JSONObject.NULL for an explicit JSON null; turning it into null lets
			// callers test values with == null.
			result.put(key, (value == JSONObject.NULL ? null : value));
		}

		return (result);
	}

	public static DisplayMetrics getDisplayMetrics(Context context)
	{
		return (context.getResources().getDisplayMetrics());
	}

	public static float getDensity()
	{
		return (getDisplayMetrics(getCommonContext()).density);
	}

	public static int convertToPixels(int dp)
	{
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// plus 0.5 gives 5 instead of 4.
		return ((int) (dp * getDensity() + 0.5f));
	}

	public static int getDeviceWidth()
	{
		return (getDisplayMetrics(getCommonContext()).widthPixels);
	}

	public static SpannableString highlightWithColor(SpannableString text, int color, int start, int end)
	{
		// The span is set on the passed object itself, which is also returned; exclusive-exclusive
		// keeps text later inserted at start or end uncoloured.
		text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return (text);
	}

	public static boolean hasCameraHardware(Context context)
	{
		// FEATURE_CAMERA_ANY is true for a front, back or external camera.
		return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
	}

	// Returns whether the permission is granted; when it is not, asks for it with requestCode.
	private static boolean isPermissionGranted(Activity activity, String permission, int requestCode)
	{
		boolean granted = (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);

		// The request is asynchronous: false is returned at once, and the user's answer arrives
		// later in the activity's onRequestPermissionsResult with the same requestCode.
		if (!granted)
			ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);

		return (granted);
	}

	public static boolean isReadExternalPermissionGranted(Activity activity, int requestCode)
	{
		return (isPermissionGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE, requestCode));
	}

	public static boolean isWriteExternalPermissionGranted(Activity activity, int requestCode)
	{
		return (isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode));
	}
}
