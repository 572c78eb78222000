package com.solberix.tracker.utils;

import android.content.Context;

public class TranslationHelper
{
	// Names stored in English (moods, symptoms) are shown through a string resource named after
	// them, e.g. "Back Pain" -> R.string.back_pain; a name without one is shown as it is.
	public static String getTranslation(String name, Context context)
	{
		if (name == null)
			return ("");

		String key = name.trim().toLowerCase().replaceAll("[^a-z0-9]+", "_");
		int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());

		return (resId != 0 ? context.getString(resId) : name);
	}
}
