/*
 * Robolectric tests of data leaving the app: a text report sent by email, an export handed to a
 * separate Deluxe package that must read back to the same rows, and the skin screen keeping the
 * default theme. setUp seeds a fixed set of rows so the expected report text can be spelled out
 * exactly: a type 0 row, a type 1 row four days later and one note.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.solberix.tracker.activity.ActivityReports;
import com.solberix.tracker.activity.ActivitySelectSkin;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.activity.ActivitySponsor;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class SettingsExportTest
{
	/**
	 * Fetched after the reset so it refers to the freshly reset store.
	 */
	private NewDatabaseUtilities db;

	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
		ApplicationPeriodTrackerLite.setFirstStartFalse();
		db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
		// The report turns these two rows into one period of 5 days, from 5 through 9 March
		// inclusive.
		db.insertPeriod(new Periods(0, 0, 20240305, 20240305));
		db.insertPeriod(new Periods(0, 1, 20240309, 20240309));
		Ptnotes2 note = new Ptnotes2();
		note.setYyyymmdd(20240306);
		note.setMoods("1");
		// In the report, mood "1" appears as Happy and symptom "2:1" as Cramps.
		note.setSymptoms("2:1");
		note.setWeight(61.5f);
		note.setRemark("Long walk");
		db.insertNote(note);
	}

	@Test
	public void reportHoldsThePeriodsAndNotesAndGoesOutByEmail() throws Exception
	{
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		settings.onClickReport(null);
		ActivityReports reports = (ActivityReports) AppState.open(settings, next(settings));
		reports.findViewById(R.id.button_reports_email).performClick();

		// The started intent wraps the send intent in EXTRA_INTENT, so action and body are read
		// from the inner intent.
		Intent email = shadowOf(reports).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The weight 61.5 is reported in lb under the default units.
		assertEquals("Periods\nMar 5, 2024, 5 days\n\nNotes\nMar 6, 2024: Happy, Cramps, 61.5 lb, Long walk\n", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void deluxeExportHandsTheDatabaseXmlToDeluxeWhichReadsBackTheSameData() throws Exception
	{
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		settings.findViewById(R.id.deluxe_export_layout).performClick();
		ActivitySponsor sponsor = (ActivitySponsor) AppState.open(settings, next(settings));
		sponsor.findViewById(R.id.button_sponsor_export).performClick();
		// Without Deluxe installed, the export button opens its store page instead.
		assertEquals("market://details?id=com.solberix.tracker.deluxe", shadowOf(sponsor).getNextStartedActivity().getDataString());

		ComponentName deluxe = new ComponentName("com.solberix.tracker.deluxe", "com.solberix.tracker.activity.ActivitySplash");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launcher activity makes the package manager report Deluxe as installed, so
		// the second click starts it with the export flag and data.
		shadowOf(sponsor.getPackageManager()).addActivityIfNotPresent(deluxe);
		shadowOf(sponsor.getPackageManager()).addIntentFilterForActivity(deluxe, launcher);
		sponsor.findViewById(R.id.button_sponsor_export).performClick();
		Intent export = shadowOf(sponsor).getNextStartedActivity();
		assertEquals(deluxe, export.getComponent());
		assertTrue(export.getBooleanExtra("deluxe_export", false));

		// The rows are captured as JSON before the tables are emptied and the exported XML is
		// parsed back. Equal JSON afterwards shows the export loses nothing.
		String periods = Periods.getAllPeriodsJSONArrayAsc().toString();
		String notes = db.getRowsInJSONArray("ptnotes2", "yyyymmdd").toString();
		db.emptyUserData();
		db.xmlToDatabase(new BufferedReader(new StringReader(export.getStringExtra("export"))), new Handler(Looper.getMainLooper()));
		assertEquals(periods, Periods.getAllPeriodsJSONArrayAsc().toString());
		assertEquals(notes, db.getRowsInJSONArray("ptnotes2", "yyyymmdd").toString());
	}

	@Test
	public void appearanceInLiteKeepsTheDefaultSkin() throws Exception
	{
		// A non-default skin is set first, so the test shows that the selection restores the
		// default.
		ApplicationPeriodTrackerLite.setSkin("theme_other_");
		ActivitySelectSkin skins = Robolectric.buildActivity(ActivitySelectSkin.class).setup().get();
		skins.findViewById(R.id.radiogroup_select_skin).findViewWithTag(ApplicationPeriodTrackerLite.THEME_DEFAULT).performClick();
		assertTrue(((RadioButton) skins.findViewById(R.id.radiogroup_select_skin).findViewWithTag(ApplicationPeriodTrackerLite.THEME_DEFAULT)).isChecked());
		// In Lite the deluxe notice stays visible and the stored skin ends as the default.
		assertEquals(View.VISIBLE, skins.findViewById(R.id.textview_select_skin_deluxe).getVisibility());
		assertEquals(ApplicationPeriodTrackerLite.THEME_DEFAULT, ApplicationPeriodTrackerLite.getSkin());
	}
}
