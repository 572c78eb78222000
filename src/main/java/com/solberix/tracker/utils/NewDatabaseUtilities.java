package com.solberix.tracker.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.ttc.other.TTCOvulation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The app's one database: periods, daily notes, settings (key/value), pills, moods, symptoms,
 * TTC ovulations and cover lines. Every write tells DataChangeManager about it.
 */
public class NewDatabaseUtilities extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "periodtracker.db";
	private static final int DATABASE_VERSION = 1;

	// Each table: its name, then its column definitions. The XML form uses the same names.
	private static final String[][] TABLES = {
		{"periods", "id INTEGER PRIMARY KEY AUTOINCREMENT", "type INTEGER NOT NULL", "date REAL NOT NULL DEFAULT 0", "yyyymmdd INTEGER NOT NULL"},
		{"ptnotes2", "yyyymmdd INTEGER PRIMARY KEY", "remark TEXT NOT NULL DEFAULT ''", "moods TEXT NOT NULL DEFAULT ''",
			"symptoms TEXT NOT NULL DEFAULT ''", "pills TEXT NOT NULL DEFAULT ''", "weight REAL NOT NULL DEFAULT 0", "temp REAL NOT NULL DEFAULT 0",
			"intimate INTEGER NOT NULL DEFAULT 0", "intimate_protection INTEGER NOT NULL DEFAULT 0", "cm INTEGER NOT NULL DEFAULT 0",
			"co_position INTEGER NOT NULL DEFAULT 0", "co_texture INTEGER NOT NULL DEFAULT 0", "co_opening INTEGER NOT NULL DEFAULT 0",
			"ovulation_test INTEGER NOT NULL DEFAULT 0", "pregnancy_info TEXT NOT NULL DEFAULT ''", "lifestyle TEXT NOT NULL DEFAULT ''"},
		{"dbinfo", "key TEXT PRIMARY KEY", "value TEXT NOT NULL DEFAULT ''"},
		{"pills", "id INTEGER PRIMARY KEY AUTOINCREMENT", "name TEXT NOT NULL", "hidden INTEGER NOT NULL DEFAULT 0", "image_name TEXT NOT NULL DEFAULT ''"},
		{"moods", "id INTEGER PRIMARY KEY AUTOINCREMENT", "name TEXT NOT NULL", "image_name TEXT NOT NULL DEFAULT ''"},
		{"symptoms", "id INTEGER PRIMARY KEY AUTOINCREMENT", "name TEXT NOT NULL", "image_name TEXT NOT NULL DEFAULT ''"},
		{"ttc_ovulations", "period_start INTEGER PRIMARY KEY", "ov_master INTEGER NOT NULL DEFAULT 0"},
		{"ttc_coverlines", "period_start INTEGER PRIMARY KEY", "coverline REAL NOT NULL DEFAULT 0"}
	};

	// Seed: name (an English key for TranslationHelper) and image name (drawables
	// "<image>_calendar_button" / "<image>_calendar_icon", spaces as "_"). "Flow" is the period flow.
	private static final String[][] MOODS = {
		{"Happy", "happy"}, {"Calm", "calm"}, {"Sad", "sad"}, {"Angry", "angry"}, {"Anxious", "anxious"}, {"Tired", "tired"}
	};
	private static final String[][] SYMPTOMS = {
		{"Flow", "flow"}, {"Cramps", "cramps"}, {"Headache", "headache"}, {"Bloating", "bloating"}, {"Acne", "acne"},
		{"Tender breasts", "tender breasts"}, {"Backache", "backache"}, {"Nausea", "nausea"}
	};

	private static final String[][] DEFAULT_SETTINGS = {
		{ApplicationPeriodTrackerLite.DEFAULT_CYCLE_LENGTH, "28"}, {ApplicationPeriodTrackerLite.DEFAULT_PERIOD_LENGTH, "5"},
		{ApplicationPeriodTrackerLite.OVULATION, "14"}, {"AlwaysDefaultCycleKey", "0"}, {PregnancyModeManager.PREGNANCY_MODE_KEY, "0"},
		{DbInfo.IGNORE_LESS_CYCLE_DAYS_KEY, "15"}, {DbInfo.IGNORE_MORE_CYCLE_DAYS_KEY, "90"}, {DbInfo.NONE_IGNORE_MAX_CYCLE_KEY, "0"},
		{DbInfo.WEIGHT_GOAL_KEY, "0"}, {DbInfo.STEPS_GOAL_KEY, "10000"}, {DbInfo.SLEEP_GOAL_KEY, "28800"},
		{DbInfo.CALORIE_INTAKE_GOAL_KEY, "2000"}, {DbInfo.WATER_INTAKE_GOAL_KEY, "64"}, {DbInfo.WATER_INTAKE_UNIT_KEY, "0"}
	};

	public NewDatabaseUtilities(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		for (String[] table : TABLES)
			db.execSQL("CREATE TABLE " + table[0] + " (" + TextUtils.join(", ", Arrays.copyOfRange(table, 1, table.length)) + ")");

		for (String[] mood : MOODS)
			db.insert("moods", null, item(mood));

		for (String[] symptom : SYMPTOMS)
			db.insert("symptoms", null, item(symptom));

		writeDefaultSettings(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	private static ContentValues item(String[] nameAndImage)
	{
		ContentValues values = new ContentValues();
		values.put("name", nameAndImage[0]);
		values.put("image_name", nameAndImage[1]);
		return values;
	}

	public static String[] args(Object... values)
	{
		String[] result = new String[values.length];

		for (int i = 0; i < values.length; i++)
			result[i] = String.valueOf(values[i]);

		return result;
	}

	// ---- Settings

	private void writeDefaultSettings(SQLiteDatabase db)
	{
		for (String[] setting : DEFAULT_SETTINGS)
		{
			ContentValues values = new ContentValues();
			values.put("key", setting[0]);
			values.put("value", setting[1]);
			db.insertWithOnConflict("dbinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public void setDbInfoValuesToDefault()
	{
		writeDefaultSettings(getWritableDatabase());
		DataChangeManager.databaseHasUpdated();
	}

	/** The stored text of a setting, "" when it is not set. */
	public String getDbInfoValue(String key)
	{
		String value = "";
		Cursor cursor = getReadableDatabase().query("dbinfo", new String[]{"value"}, "key = ?", args(key), null, null, null);

		if (cursor.moveToFirst())
			value = cursor.getString(0);

		cursor.close();
		return value;
	}

	/** A setting as a whole number, 0 when it is not set. */
	public int getDbInfo(String key)
	{
		try
		{
			return (int) Float.parseFloat(getDbInfoValue(key));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void setDbInfo(String key, int value)
	{
		setDbInfo(key, value, false);
	}

	public void setDbInfo(String key, int value, boolean shouldProcessChangeOnce)
	{
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", String.valueOf(value));
		getWritableDatabase().insertWithOnConflict("dbinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);

		DataChangeManager.settingHasUpdated(new DbInfo(key, String.valueOf(value), shouldProcessChangeOnce));
	}

	// ---- Periods (type 0 start, 1 end, 3 pregnancy on its due date, 4 manual ovulation)

	public ArrayList<Periods> getPeriods(String selection, String[] selectionArgs, String orderBy, String limit)
	{
		ArrayList<Periods> periods = new ArrayList<Periods>();
		Cursor cursor = getReadableDatabase().query("periods", new String[]{"id", "type", "date", "yyyymmdd"},
				selection, selectionArgs, null, null, orderBy, limit);

		while (cursor.moveToNext())
			periods.add(new Periods(cursor.getInt(0), cursor.getInt(1), cursor.getDouble(2), cursor.getInt(3)));

		cursor.close();
		return periods;
	}

	/** The first period matching, or null. */
	public Periods getPeriod(String selection, String[] selectionArgs, String orderBy)
	{
		ArrayList<Periods> periods = getPeriods(selection, selectionArgs, orderBy, "1");

		return (periods.isEmpty() ? null : periods.get(0));
	}

	/** Periods of the type from start to end, both included, oldest first. */
	public ArrayList<Periods> getPeriodsOfTypeBetween(int type, int startYyyymmdd, int endYyyymmdd)
	{
		return getPeriods("type = ? AND yyyymmdd BETWEEN ? AND ?", args(type, startYyyymmdd, endYyyymmdd), "yyyymmdd ASC", null);
	}

	/** Period starts and pregnancies, newest first. */
	public ArrayList<Periods> getStartPeriodsDesc()
	{
		return getPeriods("type IN (0, 3)", null, "yyyymmdd DESC", null);
	}

	/** Dates of the period starts (type 0 only), newest first. */
	public Collection<Integer> getStartPeriodsYyyymmddDesc()
	{
		ArrayList<Integer> dates = new ArrayList<Integer>();

		for (Periods period : getPeriods("type = 0", null, "yyyymmdd DESC", null))
			dates.add(period.getYyyymmdd());

		return dates;
	}

	/** The latest period start or pregnancy, or null. */
	public Periods getLastStartPregPeriod()
	{
		return getPeriod("type IN (0, 3)", null, "yyyymmdd DESC");
	}

	public Periods getLastPregnancy()
	{
		return getPeriod("type = 3", null, "yyyymmdd DESC");
	}

	public Periods getPeriodForDayAndType(int yyyymmdd, int type)
	{
		return getPeriod("yyyymmdd = ? AND type = ?", args(yyyymmdd, type), null);
	}

	public boolean periodOnDateExists(int yyyymmdd, int type)
	{
		return (getPeriodForDayAndType(yyyymmdd, type) != null);
	}

	private static ContentValues periodValues(Periods period)
	{
		ContentValues values = new ContentValues();
		values.put("type", period.getType());
		values.put("date", period.getDate());
		values.put("yyyymmdd", period.getYyyymmdd());
		return values;
	}

	/** Stores a new period and returns its row id, which the period also takes. */
	public long insertPeriod(Periods period)
	{
		long id = getWritableDatabase().insert("periods", null, periodValues(period));
		period.setId((int) id);

		DataChangeManager.periodHasUpdated(period, null, "add");
		return id;
	}

	/** Rewrites the period with the same id. */
	public void updatePeriod(Periods period)
	{
		Periods prevPeriod = getPeriod("id = ?", args(period.getId()), null);
		getWritableDatabase().update("periods", periodValues(period), "id = ?", args(period.getId()));

		DataChangeManager.periodHasUpdated(period, prevPeriod, "edit");
	}

	/** Deletes the period; a period start takes its end with it. */
	public void deletePeriod(Periods period)
	{
		Periods end = (period.getType() == 0 ? PeriodUtils.getPeriodEndForPeriodStart(period.getYyyymmdd()) : null);

		if (end != null)
			deletePeriod(end);

		getWritableDatabase().delete("periods", "id = ?", args(period.getId()));

		DataChangeManager.periodHasUpdated(period, null, "delete");
	}

	// ---- Notes (one per day)

	/** Notes matching, in date order. */
	public ArrayList<Ptnotes2> getNotes(String selection, String[] selectionArgs)
	{
		ArrayList<Ptnotes2> notes = new ArrayList<Ptnotes2>();
		Cursor cursor = getReadableDatabase().query("ptnotes2", null, selection, selectionArgs, null, null, "yyyymmdd ASC");

		while (cursor.moveToNext())
			notes.add(new Ptnotes2(cursor));

		cursor.close();
		return notes;
	}

	/** The note of the day, or null. */
	public Ptnotes2 getNote(int yyyymmdd)
	{
		ArrayList<Ptnotes2> notes = getNotes("yyyymmdd = ?", args(yyyymmdd));

		return (notes.isEmpty() ? null : notes.get(0));
	}

	public boolean noteOnDateExists(int yyyymmdd)
	{
		return (getNote(yyyymmdd) != null);
	}

	/** Stores the note, replacing any note already on its date. */
	public void insertNote(Ptnotes2 note)
	{
		Ptnotes2 prevNote = getNote(note.getYyyymmdd());
		getWritableDatabase().insertWithOnConflict("ptnotes2", null, note.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

		DataChangeManager.noteHasUpdated(note, prevNote, "add");
	}

	public void updateNote(Ptnotes2 note)
	{
		updateNoteWithNewYyyymmdd(note, note.getYyyymmdd());
	}

	/** Rewrites the note stored on oldYyyymmdd, moving it to the note's own date. */
	public void updateNoteWithNewYyyymmdd(Ptnotes2 note, int oldYyyymmdd)
	{
		Ptnotes2 prevNote = getNote(oldYyyymmdd);
		getWritableDatabase().update("ptnotes2", note.getContentValues(), "yyyymmdd = ?", args(oldYyyymmdd));

		DataChangeManager.noteHasUpdated(note, prevNote, "edit");
	}

	/** Returns true when a note was deleted. */
	public boolean deleteNote(Ptnotes2 note)
	{
		boolean deleted = getWritableDatabase().delete("ptnotes2", "yyyymmdd = ?", args(note.getYyyymmdd())) > 0;

		DataChangeManager.noteHasUpdated(note, null, "delete");
		return deleted;
	}

	/**
	 * On a unit switch, rewrites every stored weight (notes, weight goal) or temperature (notes, moved
	 * cover lines) as value * factor + offset, to 2 decimals; 0 (none) stays 0.
	 */
	public void convertUnit(boolean weight, double factor, double offset)
	{
		Object[] values = {factor, offset};
		String column = (weight ? "weight" : "temp");

		getWritableDatabase().execSQL("UPDATE ptnotes2 SET " + column + " = ROUND(" + column + " * ? + ?, 2) WHERE " + column + " != 0", values);

		if (weight)
			getWritableDatabase().execSQL("UPDATE dbinfo SET value = ROUND(value * ? + ?, 2) WHERE key = ? AND value != '0'", new Object[]{factor, offset, DbInfo.WEIGHT_GOAL_KEY});
		else
			getWritableDatabase().execSQL("UPDATE ttc_coverlines SET coverline = ROUND(coverline * ? + ?, 2) WHERE coverline != 0", values);
	}

	// ---- Moods, symptoms and pills

	/** One column of the row with this id in a table of the code's own, "" if there is none. */
	public String getItemValue(String table, String column, String id)
	{
		String value = "";
		Cursor cursor = getReadableDatabase().query(table, new String[]{column}, "id = ?", args(id.trim()), null, null, null);

		if (cursor.moveToFirst())
			value = cursor.getString(0);

		cursor.close();
		return value;
	}

	public String getMoodImageNameById(String id)
	{
		return getItemValue("moods", "image_name", id);
	}

	public String getSymptomImageNameById(String id)
	{
		return getItemValue("symptoms", "image_name", id);
	}

	public String getPillNameById(String id)
	{
		return getItemValue("pills", "name", id);
	}

	public boolean isPillVisible(String id)
	{
		return getItemValue("pills", "hidden", id).equals("0");
	}

	public ArrayList<Pill> getPills(String selection, String[] selectionArgs)
	{
		ArrayList<Pill> pills = new ArrayList<Pill>();
		Cursor cursor = getReadableDatabase().query("pills", new String[]{"id", "name", "hidden", "image_name"},
				selection, selectionArgs, null, null, "id ASC");

		while (cursor.moveToNext())
			pills.add(new Pill(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3)));

		cursor.close();
		return pills;
	}

	public Collection<Pill> getAllPills()
	{
		return getPills(null, null);
	}

	private static ContentValues pillValues(Pill pill)
	{
		ContentValues values = new ContentValues();
		values.put("name", pill.name);
		values.put("hidden", pill.getHidden());
		values.put("image_name", pill.getImageName());
		return values;
	}

	public long insertPill(Pill pill)
	{
		return getWritableDatabase().insert("pills", null, pillValues(pill));
	}

	public void updatePill(Pill pill)
	{
		getWritableDatabase().update("pills", pillValues(pill), "id = ?", args(pill.getId()));
	}

	public void deletePill(Pill pill)
	{
		getWritableDatabase().delete("pills", "id = ?", args(pill.getId()));
	}

	/** Takes the pill out of every note's pill list. */
	public void deletePillFromNotes(int pillId)
	{
		for (Ptnotes2 note : getNotes("pills != ''", null))
		{
			ArrayList<String> pills = new ArrayList<String>(Arrays.asList(note.getPills().split(",")));

			if (pills.remove(String.valueOf(pillId)))
			{
				note.setPills(TextUtils.join(",", pills));
				updateNote(note);
			}
		}
	}

	// ---- TTC ovulations (one per cycle, keyed by the cycle's period start)

	/** Every stored ovulation, oldest cycle first. */
	public ArrayList<TTCOvulation> getTTCOvulations()
	{
		ArrayList<TTCOvulation> ovulations = new ArrayList<TTCOvulation>();
		Cursor cursor = getReadableDatabase().query("ttc_ovulations", new String[]{"period_start", "ov_master"},
				null, null, null, null, "period_start ASC");

		while (cursor.moveToNext())
			ovulations.add(new TTCOvulation(cursor.getInt(0), cursor.getInt(1)));

		cursor.close();
		return ovulations;
	}

	/** Stores the ovulation of its cycle, replacing the one stored before. TTCOvulationsUpdateManager reports the change. */
	public void saveTTCOvulation(TTCOvulation ovulation)
	{
		ContentValues values = new ContentValues();
		values.put("period_start", ovulation.getPeriodStart());
		values.put("ov_master", ovulation.getOvMaster());
		getWritableDatabase().insertWithOnConflict("ttc_ovulations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteTTCOvulation(TTCOvulation ovulation)
	{
		getWritableDatabase().delete("ttc_ovulations", "period_start = ?", args(ovulation.getPeriodStart()));
	}

	/** The cover line the user set for the cycle starting on the day, 0 if none. */
	public double getTTCCoverline(int periodStart)
	{
		Cursor cursor = getReadableDatabase().query("ttc_coverlines", new String[]{"coverline"}, "period_start = ?", args(periodStart), null, null, null);
		double coverline = (cursor.moveToFirst() ? cursor.getDouble(0) : 0);

		cursor.close();
		return coverline;
	}

	public void saveTTCCoverline(int periodStart, double coverline)
	{
		ContentValues values = new ContentValues();
		values.put("period_start", periodStart);
		values.put("coverline", coverline);
		getWritableDatabase().insertWithOnConflict("ttc_coverlines", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ---- Whole database

	/** Rows of a table as JSON objects, one member per non-null column. */
	public JSONArray getRowsInJSONArray(String table, String orderBy)
	{
		JSONArray rows = new JSONArray();
		Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, orderBy);

		try
		{
			while (cursor.moveToNext())
			{
				JSONObject row = new JSONObject();

				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					int type = cursor.getType(i);

					if (type == Cursor.FIELD_TYPE_INTEGER)
						row.put(cursor.getColumnName(i), cursor.getLong(i));
					else if (type == Cursor.FIELD_TYPE_FLOAT)
						row.put(cursor.getColumnName(i), cursor.getDouble(i));
					else if (type != Cursor.FIELD_TYPE_NULL)
						row.put(cursor.getColumnName(i), cursor.getString(i));
				}

				rows.put(row);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		finally
		{
			cursor.close();
		}

		return rows;
	}

	/** True when no period and no note is stored. */
	public boolean isDBEmpty()
	{
		SQLiteDatabase db = getReadableDatabase();

		return (DatabaseUtils.queryNumEntries(db, "periods") + DatabaseUtils.queryNumEntries(db, "ptnotes2") == 0);
	}

	/** Deletes periods, notes, pills, TTC ovulations and cover lines. Settings, moods and symptoms stay. */
	public void emptyUserData()
	{
		SQLiteDatabase db = getWritableDatabase();

		for (String table : new String[]{"periods", "ptnotes2", "pills", "ttc_ovulations", "ttc_coverlines"})
			db.delete(table, null, null);

		DataChangeManager.databaseHasUpdated();
	}

	/**
	 * The whole database as XML: a "database" element holding one element per table, named after
	 * it, with a "row" element per row whose attributes are the row's non-null columns.
	 */
	public String databaseToXml()
	{
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();

		try
		{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "database");

			for (String[] table : TABLES)
			{
				serializer.startTag(null, table[0]);
				Cursor cursor = getReadableDatabase().query(table[0], null, null, null, null, null, null);

				while (cursor.moveToNext())
				{
					serializer.startTag(null, "row");

					// Reals through getDouble: getString gives only 6 digits of them
					for (int i = 0; i < cursor.getColumnCount(); i++)
						if (!cursor.isNull(i))
							serializer.attribute(null, cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT
									? String.valueOf(cursor.getDouble(i)) : cursor.getString(i));

					serializer.endTag(null, "row");
				}

				cursor.close();
				serializer.endTag(null, table[0]);
			}

			serializer.endTag(null, "database");
			serializer.endDocument();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		return writer.toString();
	}

	/**
	 * Reads the form databaseToXml writes. Each table present replaces the stored one; settings
	 * are merged over the stored ones. All or nothing: on any error nothing changes. Then sends
	 * the handler IMPORT_XML_DATABASE with obj "true" or "false".
	 */
	public void xmlToDatabase(BufferedReader reader, Handler handler)
	{
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);
			String[] table = null;

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event != XmlPullParser.START_TAG)
					continue;

				if (parser.getDepth() == 1)
				{
					if (!parser.getName().equals("database"))
						throw new XmlPullParserException("Not a database: " + parser.getName());

					result = true;
				}
				else if (parser.getDepth() == 2)
				{
					table = null;

					for (String[] known : TABLES)
						if (known[0].equals(parser.getName()))
							table = known;

					if (table != null && !table[0].equals("dbinfo"))
						db.delete(table[0], null, null);
				}
				else if (parser.getDepth() == 3 && table != null)
				{
					ContentValues values = new ContentValues();

					for (int i = 0; i < parser.getAttributeCount(); i++)
						for (int j = 1; j < table.length; j++)
							if (table[j].startsWith(parser.getAttributeName(i) + " "))
								values.put(parser.getAttributeName(i), parser.getAttributeValue(i));

					db.insertWithOnConflict(table[0], null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}

			if (result)
				db.setTransactionSuccessful();
		}
		catch (XmlPullParserException | IOException | SQLException e)
		{
			e.printStackTrace();
			result = false;
		}
		finally
		{
			db.endTransaction();
		}

		handler.sendMessage(handler.obtainMessage(GeneralHttpClient.IMPORT_XML_DATABASE, String.valueOf(result)));
	}
}
