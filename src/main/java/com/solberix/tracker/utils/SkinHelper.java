package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Assets of each skin, keyed by skin name + asset name ("theme_natureg_titlebar"). Lite ships
 * only the default skin; an asset missing for a skin gives null.
 */
public class SkinHelper
{
	private static final int theme_natureg_color = 0xFF4A8000;
	public static int theme_natureg_calendarColor = 0xFF8CC63F;

	private static final Map<String, Object> assets = new HashMap<String, Object>();

	static
	{
		assets.put("theme_natureg_color", theme_natureg_color);
		assets.put("theme_natureg_calendarColor", theme_natureg_calendarColor);
		// Backgrounds given by SuperActivity.setBackgroundById: buttons and everything else
		assets.put("theme_natureg_button", R.drawable.theme_natureg_button);
		assets.put("theme_natureg_titlebar", R.drawable.theme_natureg_titlebar);
	}

	public static Object getAssets(String name)
	{
		return (assets.get(name));
	}

	public static int getSelectedThemeSkinColor()
	{
		Object color = getAssets(ApplicationPeriodTrackerLite.getSkin() + "color");

		return (color != null ? (Integer) color : theme_natureg_color);
	}
}
