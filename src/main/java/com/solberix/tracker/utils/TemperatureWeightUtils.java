package com.solberix.tracker.utils;

import android.content.Context;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Ptnotes2;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Weights and temperatures are kept in the notes in the unit chosen here (Fahrenheit or
 * Celsius, lb or kg); switching the unit in ActivityGeneral converts the stored values
 * (NewDatabaseUtilities.convertUnit). A value of 0 means none.
 */
public class TemperatureWeightUtils
{
	private static final String FAHRENHEIT = "F";
	private static final String CELSIUS = "C";
	private static final String POUNDS = "lb";
	private static final String KILOGRAMS = "kg";

	public static void setFahrenheit()
	{
		ApplicationPeriodTrackerLite.getSharedPreferences().edit().putString(ApplicationPeriodTrackerLite.TAG_TEMPERATURE, FAHRENHEIT).commit();
	}

	public static void setCelsius()
	{
		ApplicationPeriodTrackerLite.getSharedPreferences().edit().putString(ApplicationPeriodTrackerLite.TAG_TEMPERATURE, CELSIUS).commit();
	}

	public static boolean isFahrenheit()
	{
		return (ApplicationPeriodTrackerLite.getSharedPreferences().getString(ApplicationPeriodTrackerLite.TAG_TEMPERATURE, FAHRENHEIT).equals(FAHRENHEIT));
	}

	public static void setPounds()
	{
		ApplicationPeriodTrackerLite.getSharedPreferences().edit().putString(ApplicationPeriodTrackerLite.TAG_WEIGHT, POUNDS).commit();
	}

	public static void setKilograms()
	{
		ApplicationPeriodTrackerLite.getSharedPreferences().edit().putString(ApplicationPeriodTrackerLite.TAG_WEIGHT, KILOGRAMS).commit();
	}

	public static boolean isPounds()
	{
		return (ApplicationPeriodTrackerLite.getSharedPreferences().getString(ApplicationPeriodTrackerLite.TAG_WEIGHT, POUNDS).equals(POUNDS));
	}

	public static String getTemperatureDegreesLabel()
	{
		return (isFahrenheit() ? "\u00B0F" : "\u00B0C");
	}

	public static String getWeightMeasurementLabel(Context context)
	{
		return (context.getString(isPounds() ? R.string.weight_unit_lb : R.string.weight_unit_kg));
	}

	// e.g. 61.5 (or 62 without decimals)
	public static String getWeightStringForUI(double weight, boolean withDecimals)
	{
		return (String.format(Locale.getDefault(), withDecimals ? "%.1f" : "%.0f", weight));
	}

	// e.g. 97.85 (or 98 without decimals)
	public static String getTemperatureStringForUI(double temperature, boolean withDecimals)
	{
		return (String.format(Locale.getDefault(), withDecimals ? "%.2f" : "%.0f", temperature));
	}

	public static String getWeightStringWithUnit(double weight)
	{
		return (getWeightStringForUI(weight, true) + " " + getWeightMeasurementLabel(CommonUtils.getCommonContext()));
	}

	public static String getTemperatureStringWithUnit(double temperature)
	{
		return (getTemperatureStringForUI(temperature, true) + " " + getTemperatureDegreesLabel());
	}

	// The notes of the range that hold a weight (or a temperature), oldest first.
	private static ArrayList<Ptnotes2> getNotesWith(boolean weight, int startYyyymmdd, int endYyyymmdd)
	{
		ArrayList<Ptnotes2> result = new ArrayList<Ptnotes2>();

		for (Ptnotes2 note : Ptnotes2.getPtnotes2Between(startYyyymmdd, endYyyymmdd))
		{
			if ((weight ? note.getWeight() : note.getTemp()) > 0)
				result.add(note);
		}

		return (result);
	}

	private static float getLatestSaved(boolean weight)
	{
		ArrayList<Ptnotes2> notes = getNotesWith(weight, 0, CommonUtils.getTodayYyyyMmDd());

		if (notes.isEmpty())
			return (0);

		Ptnotes2 latest = notes.get(notes.size() - 1);

		return ((float) (weight ? latest.getWeight() : latest.getTemp()));
	}

	public static float getLatestWeightSaved()
	{
		return (getLatestSaved(true));
	}

	/**
	 * The last weight saved 30 or more days ago; without one, the first weight saved since then,
	 * so the change over the month is measured from it. 0 without any weight.
	 */
	public static float getWeightFromPast30Days()
	{
		int monthAgo = CalendarViewUtils.addDays(CommonUtils.getTodayYyyyMmDd(), -30);
		ArrayList<Ptnotes2> notes = getNotesWith(true, 0, CommonUtils.getTodayYyyyMmDd());
		float result = 0;

		for (Ptnotes2 note : notes)
		{
			if (note.getYyyymmdd() <= monthAgo || result == 0)
				result = (float) note.getWeight();
		}

		return (result);
	}

	private static ArrayList<Float> getAllSaved(boolean weight)
	{
		ArrayList<Float> result = new ArrayList<Float>();

		for (Ptnotes2 note : getNotesWith(weight, 0, PeriodUtils.OPEN_END))
			result.add((float) (weight ? note.getWeight() : note.getTemp()));

		return (result);
	}

	public static ArrayList<Float> getAllWeightSaved()
	{
		return (getAllSaved(true));
	}

	public static ArrayList<Float> getAllTemperaturesSaved()
	{
		return (getAllSaved(false));
	}

	// Tile text of the latest weight, "" without one.
	public static String getChartSummaryWeight()
	{
		float weight = getLatestWeightSaved();

		return (weight > 0 ? getWeightStringWithUnit(weight) : "");
	}

	public static String getChartSummaryTemperature(Context context)
	{
		float temperature = getLatestSaved(false);

		return (temperature > 0 ? getTemperatureStringWithUnit(temperature) : "");
	}
}
