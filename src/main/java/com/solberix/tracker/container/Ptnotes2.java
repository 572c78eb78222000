/*
 * Holds one day's note as a row of the notes table: the Cursor constructor reads it and
 * getContentValues writes it back under the same column names. The static finders query the
 * database utilities by yyyymmdd ranges and by non-empty text columns. The lifestyle totals parse
 * each stored lifestyle JSON through getLifestyleNote and collect one value per note. The summary
 * methods turn the stored integer codes into localized text through the app's string resources,
 * and the pregnancy info round-trips as its own JSON in the pregnancy_info column.
 */
package com.solberix.tracker.container;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The note of one day. Moods and pills are comma-separated ids, symptoms "id:amount" entries
 * (amount 0 light, 1 medium, 2 heavy); the amount of the "Flow" symptom is the day's flow.
 * Lifestyle data is kept as its JSON text, pregnancy info as its own JSON text.
 */
public class Ptnotes2
{
	/**
	 * Index 0 to 2 of each array holds code 1 to 3 of the matching field, read at code - 1 by
	 * getCervicalObservationString; code 0 means unset, e.g. coTexture 3 picks
	 * cervix_texture_soft.
	 */
	private static final int[] POSITIONS = {R.string.cervix_position_low, R.string.cervix_position_medium, R.string.cervix_position_high};
	private static final int[] TEXTURES = {R.string.cervix_texture_firm, R.string.cervix_texture_medium, R.string.cervix_texture_soft};
	private static final int[] OPENINGS = {R.string.cervix_opening_closed, R.string.cervix_opening_medium, R.string.cervix_opening_open};

	/**
	 * The date as a yyyymmdd integer, the key the finders compare with BETWEEN; 20240315 sorts
	 * after 20240229 because the digits run year, month, day.
	 */
	private int yyyymmdd;
	/**
	 * The text fields start as "" so a note made with the no-argument constructor can be split and
	 * summarised without null checks.
	 */
	private String remark = "";
	private String moods = "";
	private String symptoms = "";
	private String pills = "";
	private float weight;
	private float temp;
	private int intimate;
	/**
	 * 1 protected, 2 unprotected; any other value gives "" in getIntimacyNoteSummary.
	 */
	private int intimateProtection;
	private int cm;
	private int coPosition;
	private int coTexture;
	private int coOpening;
	/**
	 * 0 none, 1 negative, 2 positive; hasTTCNote counts any value above 0.
	 */
	private int ovulationTest;
	/**
	 * Null when there is no pregnancy data; written as "" by getContentValues, and any non-null
	 * instance makes hasOtherData true.
	 */
	private PregnancyInfo pregnancyInfo;
	private String lifestyle = "";
	/**
	 * Not stored: neither the Cursor constructor nor getContentValues touches it, so it lives only
	 * on this instance.
	 */
	private boolean processChangeOnce;

	public Ptnotes2()
	{
	}

	/**
	 * Looks up every column by name with getColumnIndexOrThrow, so a cursor lacking any of these
	 * columns throws IllegalArgumentException instead of leaving a field at its default.
	 */
	public Ptnotes2(Cursor cursor)
	{
		yyyymmdd = cursor.getInt(cursor.getColumnIndexOrThrow("yyyymmdd"));
		remark = cursor.getString(cursor.getColumnIndexOrThrow("remark"));
		moods = cursor.getString(cursor.getColumnIndexOrThrow("moods"));
		symptoms = cursor.getString(cursor.getColumnIndexOrThrow("symptoms"));
		pills = cursor.getString(cursor.getColumnIndexOrThrow("pills"));
		weight = cursor.getFloat(cursor.getColumnIndexOrThrow("weight"));
		temp = cursor.getFloat(cursor.getColumnIndexOrThrow("temp"));
		intimate = cursor.getInt(cursor.getColumnIndexOrThrow("intimate"));
		intimateProtection = cursor.getInt(cursor.getColumnIndexOrThrow("intimate_protection"));
		cm = cursor.getInt(cursor.getColumnIndexOrThrow("cm"));
		coPosition = cursor.getInt(cursor.getColumnIndexOrThrow("co_position"));
		coTexture = cursor.getInt(cursor.getColumnIndexOrThrow("co_texture"));
		coOpening = cursor.getInt(cursor.getColumnIndexOrThrow("co_opening"));
		ovulationTest = cursor.getInt(cursor.getColumnIndexOrThrow("ovulation_test"));
		// Text that fromJSON cannot parse as a JSON object, such as "", gives null here.
		pregnancyInfo = PregnancyInfo.fromJSON(cursor.getString(cursor.getColumnIndexOrThrow("pregnancy_info")));
		lifestyle = cursor.getString(cursor.getColumnIndexOrThrow("lifestyle"));
	}

	/**
	 * Uses the same column names as the Cursor constructor, so a note read and written back keeps
	 * every stored field.
	 */
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("yyyymmdd", yyyymmdd);
		values.put("remark", remark);
		values.put("moods", moods);
		values.put("symptoms", symptoms);
		values.put("pills", pills);
		values.put("weight", weight);
		values.put("temp", temp);
		values.put("intimate", intimate);
		values.put("intimate_protection", intimateProtection);
		values.put("cm", cm);
		values.put("co_position", coPosition);
		values.put("co_texture", coTexture);
		values.put("co_opening", coOpening);
		values.put("ovulation_test", ovulationTest);
		// A missing pregnancy info is stored as "", which fromJSON turns back into null on the
		// next read.
		values.put("pregnancy_info", pregnancyInfo == null ? "" : pregnancyInfo.toJSON());
		values.put("lifestyle", lifestyle);
		return values;
	}

	/**
	 * Resolves resource ids through the application object, so the summaries need no Context
	 * parameter.
	 */
	private static String getString(int resId)
	{
		return ApplicationPeriodTrackerLite.getStrFromStringsXML(resId);
	}

	// ---- Finders

	/** The note of the day, or null. */
	public static Ptnotes2 getNotesForDay(int yyyymmdd)
	{
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getNote(yyyymmdd);
	}

	public static Ptnotes2 getNotesForToday()
	{
		return getNotesForDay(CommonUtils.getTodayYyyyMmDd());
	}

	/** Notes from start to end, both included, oldest first. */
	public static ArrayList<Ptnotes2> getPtnotes2Between(int startYyyymmdd, int endYyyymmdd)
	{
		// The dates are bound as selection arguments; since yyyymmdd integers order like dates,
		// 20240101 to 20240131 covers all of January, both ends included.
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getNotes("yyyymmdd BETWEEN ? AND ?", NewDatabaseUtilities.args(startYyyymmdd, endYyyymmdd));
	}

	public static ArrayList<Ptnotes2> getNotesWithLifestyleBetween(int startYyyymmdd, int endYyyymmdd)
	{
		// Only empty lifestyle text is filtered in SQL; whether the text parses is not checked
		// here.
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getNotes("yyyymmdd BETWEEN ? AND ? AND lifestyle != ''",
				NewDatabaseUtilities.args(startYyyymmdd, endYyyymmdd));
	}

	/**
	 * Keeps only notes whose lifestyle text parses. Each getAllTotal method calls this, so each
	 * one queries and parses all notes again.
	 */
	private static ArrayList<Lifestyle> getAllLifestyleNotes()
	{
		ArrayList<Lifestyle> lifestyleNotes = new ArrayList<Lifestyle>();

		for (Ptnotes2 note : ApplicationPeriodTrackerLite.getDatabaseUtilities().getNotes("lifestyle != ''", null))
			if (note.hasLifestyleData())
				lifestyleNotes.add(note.getLifestyleNote());

		return lifestyleNotes;
	}

	/**
	 * One entry per parsed lifestyle note, in the order the database returns them, including days
	 * whose step total is 0.
	 */
	public static ArrayList<Integer> getAllTotalStepNotes()
	{
		ArrayList<Integer> totals = new ArrayList<Integer>();

		for (Lifestyle lifestyleNote : getAllLifestyleNotes())
			totals.add(lifestyleNote.getTotalSteps());

		return totals;
	}

	public static ArrayList<Long> getAllTotalSleepNotes()
	{
		ArrayList<Long> totals = new ArrayList<Long>();

		for (Lifestyle lifestyleNote : getAllLifestyleNotes())
			totals.add(lifestyleNote.getTotalSleep());

		return totals;
	}

	public static ArrayList<Float> getAllTotalNutritionNotes()
	{
		ArrayList<Float> totals = new ArrayList<Float>();

		for (Lifestyle lifestyleNote : getAllLifestyleNotes())
			totals.add(lifestyleNote.getTotalCaloriesConsumed());

		return totals;
	}

	public static ArrayList<Integer> getAllTotalWaterNotes()
	{
		ArrayList<Integer> totals = new ArrayList<Integer>();

		for (Lifestyle lifestyleNote : getAllLifestyleNotes())
			totals.add(lifestyleNote.getTotalWaterAmount());

		return totals;
	}

	public static ArrayList<Float> getAllTotalExerciseNotes()
	{
		ArrayList<Float> totals = new ArrayList<Float>();

		for (Lifestyle lifestyleNote : getAllLifestyleNotes())
			totals.add(lifestyleNote.getTotalCaloriesBurned());

		return totals;
	}

	/** Notes with the column set, from the last period start through today; none without a start. */
	private static ArrayList<Ptnotes2> getNotesForTheCurrentCycle(String column)
	{
		Periods lastPeriodStart = Periods.getLastPeriodStart();

		if (lastPeriodStart == null)
			return new ArrayList<Ptnotes2>();

		// The column name is joined into the SQL rather than bound, so it must be a fixed column
		// name like the "symptoms" and "moods" passed below. The range ends today, so notes dated
		// after today are left out.
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getNotes("yyyymmdd BETWEEN ? AND ? AND " + column + " != ''",
				NewDatabaseUtilities.args(lastPeriodStart.getYyyymmdd(), CommonUtils.getTodayYyyyMmDd()));
	}

	public static ArrayList<Ptnotes2> getSymptomsNotesForTheCurrentCycle()
	{
		return getNotesForTheCurrentCycle("symptoms");
	}

	public static ArrayList<Ptnotes2> getMoodsNotesForTheCurrentCycle()
	{
		return getNotesForTheCurrentCycle("moods");
	}

	// ---- Fields

	public int getYyyymmdd()
	{
		return yyyymmdd;
	}

	public void setYyyymmdd(int yyyymmdd)
	{
		this.yyyymmdd = yyyymmdd;
	}

	public boolean isProcessChangeOnce()
	{
		return processChangeOnce;
	}

	public void setProcessChangeOnce(boolean processChangeOnce)
	{
		this.processChangeOnce = processChangeOnce;
	}

	public PregnancyInfo getPregnancyInfo()
	{
		return pregnancyInfo;
	}

	public void setPregnancyInfo(PregnancyInfo pregnancyInfo)
	{
		this.pregnancyInfo = pregnancyInfo;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public String getMoods()
	{
		return moods;
	}

	public void setMoods(String moods)
	{
		this.moods = moods;
	}

	public String getSymptoms()
	{
		return symptoms;
	}

	public void setSymptoms(String symptoms)
	{
		this.symptoms = symptoms;
	}

	public String getPills()
	{
		return pills;
	}

	public void setPills(String pills)
	{
		this.pills = pills;
	}

	public float getWeight()
	{
		return weight;
	}

	public void setWeight(float weight)
	{
		this.weight = weight;
	}

	public float getTemp()
	{
		return temp;
	}

	public void setTemp(float temp)
	{
		this.temp = temp;
	}

	public int getIntimate()
	{
		return intimate;
	}

	public void setIntimate(int intimate)
	{
		this.intimate = intimate;
	}

	public int getCm()
	{
		return cm;
	}

	public int getCoPosition()
	{
		return coPosition;
	}

	public int getCoTexture()
	{
		return coTexture;
	}

	public int getCoOpening()
	{
		return coOpening;
	}

	/** The cervical observations of the fertility screen; its "ovulated today" is a period row. */
	public void setFertilityData(FertilityData fertilityData)
	{
		// Copies only the four cervical fields; ovulationTest and the other fields keep their
		// values.
		cm = fertilityData.getCervicalMucus();
		coPosition = fertilityData.getCervicalPosition();
		coTexture = fertilityData.getCervicalTexture();
		coOpening = fertilityData.getCervicalOpening();
	}

	/** The lifestyle data as its JSON text, "" for none. */
	public String getLifestyle()
	{
		return lifestyle;
	}

	public void setLifestyle(String lifestyle)
	{
		this.lifestyle = lifestyle;
	}

	/** Keeps the date and the pregnancy info; clears everything else. */
	public void resetNoteDataExceptPregnancy()
	{
		// The chained assignments clear every text field; yyyymmdd, pregnancyInfo and
		// processChangeOnce stay as they are.
		remark = moods = symptoms = pills = lifestyle = "";
		weight = temp = 0;
		intimate = intimateProtection = cm = coPosition = coTexture = coOpening = ovulationTest = 0;
	}

	/** The amount of the Flow symptom: -1 none, 0 light, 1 medium, 2 heavy. */
	public int getFlowValue()
	{
		// For symptoms "5:2,3:1" where id 3 is Flow, returns 1. Each entry costs a name lookup
		// through Symptoms.isFlow, and the first Flow entry wins. An entry without a colon splits
		// to length 1 and is skipped, so "" gives -1. A non-numeric amount makes Integer.parseInt
		// throw NumberFormatException.
		for (String entry : symptoms.split(","))
		{
			String[] idAndAmount = entry.split(":");

			if (idAndAmount.length == 2 && Symptoms.isFlow(idAndAmount[0]))
				return Integer.parseInt(idAndAmount[1].trim());
		}

		return -1;
	}

	// ---- Summaries

	/** The lifestyle data, or null when there is none. */
	public Lifestyle getLifestyleNote()
	{
		try
		{
			// Empty text returns null without parsing, and text that throws JSONException also
			// returns null, so callers cannot tell the two cases apart.
			return (lifestyle.length() == 0 ? null : new Lifestyle(lifestyle));
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	public boolean hasLifestyleData()
	{
		return (getLifestyleNote() != null);
	}

	/** "Steps: 8000, Sleep: 7 h 30 min, ..." with the parts that are set. */
	public String getLifeStyleCalendarSummaryNote()
	{
		// The result of getLifestyleNote is used without a null check, so this method needs
		// hasLifestyleData to be true; otherwise the first getter throws NullPointerException.
		Lifestyle lifestyleNote = getLifestyleNote();
		ArrayList<String> parts = new ArrayList<String>();

		if (lifestyleNote.getTotalSteps() > 0)
			parts.add(getString(R.string.steps_text) + ": " + lifestyleNote.getTodayStepsInformation());
		if (lifestyleNote.getTotalSleep() > 0)
			parts.add(getString(R.string.sleep_text) + ": " + lifestyleNote.getTodaySleepInformation());
		if (lifestyleNote.getTotalCaloriesConsumed() > 0)
			parts.add(getString(R.string.nutrition_text) + ": " + lifestyleNote.getTodayNutritionInformation());
		if (lifestyleNote.getTotalWaterAmount() > 0)
			parts.add(getString(R.string.water_text) + ": " + lifestyleNote.getTodayWaterInformation());
		if (!lifestyleNote.getExerciseNoteList().isEmpty())
			parts.add(getString(R.string.exercise_text) + ": " + lifestyleNote.getTodayExerciseInformation());

		// Returns "" when no part is set.
		return TextUtils.join(", ", parts);
	}

	/** "Protected", "Unprotected" or "". */
	public String getIntimacyNoteSummary()
	{
		if (intimateProtection == 1)
			return getString(R.string.intimate_protected);
		if (intimateProtection == 2)
			return getString(R.string.intimate_unprotected);

		return "";
	}

	/** An ovulation test (1 negative, 2 positive) is logged. */
	public boolean hasTTCNote()
	{
		return (ovulationTest > 0);
	}

	/** The ovulation test result, then the cervix line when there is one. */
	public String getTTCNoteSummary()
	{
		// Any code other than 2, including 0, reads as negative, so this summary is meaningful
		// only when hasTTCNote is true.
		String summary = getString(R.string.ttc_ovulation_test) + ": "
				+ getString(ovulationTest == 2 ? R.string.ttc_test_positive : R.string.ttc_test_negative);

		if (hasCervicalNotes())
		{
			ArrayList<String> parts = new ArrayList<String>();

			if (cm > 0)
				parts.add(FertilityData.getCervicalMucusOriginal(cm));
			if (coPosition > 0 || coTexture > 0 || coOpening > 0)
				parts.add(getCervicalObservationString(false));

			// The mucus text and the cervical observations are joined with ", " onto one second
			// line after the cervix label.
			summary += "\n" + getString(R.string.activity_others_fertility_cervix) + ": " + TextUtils.join(", ", parts);
		}

		return summary;
	}

	public boolean hasCervicalNotes()
	{
		return (cm > 0 || coPosition > 0 || coTexture > 0 || coOpening > 0);
	}

	/** "Position: High, Texture: Soft, Opening: Open" with the parts set, one a line if multiline. */
	public String getCervicalObservationString(boolean multiline)
	{
		ArrayList<String> parts = new ArrayList<String>();

		// Codes outside 1 to 3 are left out, which keeps the index code - 1 inside the three-entry
		// arrays.
		if (coPosition > 0 && coPosition <= 3)
			parts.add(getString(R.string.cervix_position) + ": " + getString(POSITIONS[coPosition - 1]));
		if (coTexture > 0 && coTexture <= 3)
			parts.add(getString(R.string.cervix_texture) + ": " + getString(TEXTURES[coTexture - 1]));
		if (coOpening > 0 && coOpening <= 3)
			parts.add(getString(R.string.cervix_opening) + ": " + getString(OPENINGS[coOpening - 1]));

		return TextUtils.join(multiline ? "\n" : ", ", parts);
	}

	/** Data the calendar has no own mark for: lifestyle, pregnancy info, a TTC note. */
	public boolean hasOtherData()
	{
		// Any non-null pregnancyInfo counts, even one with end date 0 and an empty note.
		return (hasLifestyleData() || pregnancyInfo != null || hasTTCNote());
	}
}
