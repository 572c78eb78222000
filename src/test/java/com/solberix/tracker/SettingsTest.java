/*
 * Robolectric tests of the settings screens. They cover General's number pickers, saved on back
 * and used by home predictions, its switches for calendar, home and units, support and FAQ rows
 * backed by a local server, the settings summaries with the screen each row opens, and settings
 * closing when the TTC screen returns a result. openRow clicks a row found by tag and opens the
 * screen it started. pick sets the NumberPicker in the latest dialog's custom view, and click
 * clicks the parent of a view found by its text. startServer directs the app to a freshly started
 * server. Each test resets state and marks the first start as done.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static com.solberix.tracker.AppState.open;
import static com.solberix.tracker.AppState.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.standin.StandInServer;
import com.solberix.tracker.activity.ActivityCalendar;
import com.solberix.tracker.activity.ActivityFAQ;
import com.solberix.tracker.activity.ActivityGeneral;
import com.solberix.tracker.activity.ActivityGeneralSignup;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityNotifications;
import com.solberix.tracker.activity.ActivityPregnancyMode;
import com.solberix.tracker.activity.ActivityReports;
import com.solberix.tracker.activity.ActivitySecurity;
import com.solberix.tracker.activity.ActivitySelectSkin;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.activity.ActivitySettingsNumbers;
import com.solberix.tracker.activity.ActivitySponsor;
import com.solberix.tracker.activity.ActivitySupport;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.partner.ActivityDataShareSettings;
import com.solberix.tracker.ttc.activity.ActivitySettingsTTC;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.widgets.PeriodCalendarView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
		ApplicationPeriodTrackerLite.setFirstStartFalse();
	}

	/**
	 * The tag is searched across the whole window; next then hands the requested intent to open,
	 * which builds that activity.
	 */
	private static Activity openRow(Activity screen, String tag) throws Exception
	{
		screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
		return open(screen, next(screen));
	}

	private static void pick(int index)
	{
		// Idles so the picker dialog exists. index is the raw NumberPicker value, which each
		// screen maps to its own label: 34 shows as 35 days and 6 saves a 7-day period.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0)).setValue(index);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cycleLengthPickedInGeneralIsSavedOnBackAndHomePredictsWithIt() throws Exception
	{
		int today = CommonUtils.getTodayYyyyMmDd();
		// Home's count follows the cycle length less 20, so the default 28-day cycle shows 8.
		// After the change to 35 it shows 15.
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, today, CalendarViewUtils.addDays(today, -20)));
		assertEquals("8", text(Robolectric.buildActivity(ActivityHome.class).setup().get(), R.id.textview_home_day_count));

		ActivitySettingsNumbers numbers = (ActivitySettingsNumbers) openRow(Robolectric.buildActivity(ActivityGeneral.class).setup().get(), "1");
		assertEquals("28 days", text(numbers, R.id.textview_default_value));
		numbers.clickDefaultCycle(null);
		pick(34);
		assertEquals("35 days", text(numbers, R.id.textview_default_value));
		numbers.clickIgnoreMore(null);
		// Value 51 on the ignore-more picker shows as None.
		pick(51);
		assertEquals("None", text(numbers, R.id.textview_ignore_more_value));

		// The chosen values are stored only on back, which is why the stored-value checks follow
		// onBackPressed.
		numbers.onBackPressed();
		assertTrue(numbers.isFinishing());
		assertEquals(35, ApplicationPeriodTrackerLite.getDefaultCycleLength());
		assertEquals(1, DbInfo.hasSetNoneIgnoreMaxCycleValue());
		assertEquals("15", text(Robolectric.buildActivity(ActivityHome.class).setup().get(), R.id.textview_home_day_count));

		// Reopening shows that the None choice is restored as picker value 51.
		numbers = (ActivitySettingsNumbers) openRow(Robolectric.buildActivity(ActivityGeneral.class).setup().get(), "1");
		numbers.clickIgnoreMore(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(51, ((NumberPicker) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).getValue());
	}

	@Test
	public void periodAndOvulationNumbersAreSavedOnBack() throws Exception
	{
		ActivityGeneral general = Robolectric.buildActivity(ActivityGeneral.class).setup().get();
		// Tag "2" opens period length and tag "3" opens ovulation; value 0 on the ovulation picker
		// means one day before the period.
		ActivitySettingsNumbers period = (ActivitySettingsNumbers) openRow(general, "2");
		period.onClickSetting(null);
		pick(6);
		period.onBackPressed();
		ActivitySettingsNumbers ovulation = (ActivitySettingsNumbers) openRow(general, "3");
		ovulation.onClickSetting(null);
		pick(0);
		assertEquals("1 day before the period", text(ovulation, R.id.textview_setting_value));
		ovulation.onBackPressed();
		assertEquals(7, ApplicationPeriodTrackerLite.getDefaultPeriodLength());
		assertEquals(1, ApplicationPeriodTrackerLite.getOvulation());
	}

	@Test
	public void generalSwitchesSetWhatTheCalendarAndHomeShowAndTheUnits() throws Exception
	{
		int today = CommonUtils.getTodayYyyyMmDd();
		Ptnotes2 note = new Ptnotes2();
		note.setYyyymmdd(today);
		note.setWeight(132);
		note.setTemp(97.7f);
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(note);
		ActivityGeneral general = Robolectric.buildActivity(ActivityGeneral.class).setup().get();
		// toggle flips each switch from its default. The checks show the unit switches then select
		// Celsius and kilograms.
		for (int id : new int[] { R.id.toggle_general_monday_first, R.id.toggle_general_cycle_day_calendar, R.id.toggle_general_cycle_day_home,
				R.id.toggle_general_hide_intimacy, R.id.toggle_general_hide_fertility, R.id.toggle_general_fahrenheit, R.id.toggle_general_pounds })
			((Switch) general.findViewById(id)).toggle();

		assertTrue(ApplicationPeriodTrackerLite.isHideIntimacy());
		assertTrue(ApplicationPeriodTrackerLite.isHideOvulAndFertility());
		assertEquals("\u00B0C", TemperatureWeightUtils.getTemperatureDegreesLabel());
		assertEquals("kg", TemperatureWeightUtils.getWeightMeasurementLabel(general));
		// The stored 132 lb shows as 59.9 kg (132 × 0.4536 ≈ 59.87), and 97.7 °F shows as 36.50 °C
		// ((97.7 − 32) × 5 / 9).
		assertEquals("59.9 kg", TemperatureWeightUtils.getChartSummaryWeight());
		assertEquals("36.50 \u00B0C", TemperatureWeightUtils.getChartSummaryTemperature(general));
		// A row 19 days back makes today cycle day 20 in its calendar cell corner.
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, today, CalendarViewUtils.addDays(today, -19)));
		PeriodCalendarView grid = Robolectric.buildActivity(ActivityCalendar.class).setup().get().findViewById(R.id.calendarview_calendar);
		// The grid's second child is the weekday header, whose first cell reads Mon once
		// Monday-first is on.
		assertEquals("Mon", ((TextView) ((ViewGroup) grid.getChildAt(1)).getChildAt(0)).getText().toString());
		// today % 100 − 1 turns the day of the month into a zero-based cell index; for the 7th
		// that is cell 6.
		assertEquals("20", ((TextView) grid.getCells().get(today % 100 - 1).findViewWithTag("corner_text")).getText().toString());
		// With cycle day on home switched, home hides that text.
		assertEquals(View.GONE, Robolectric.buildActivity(ActivityHome.class).setup().get().findViewById(R.id.textview_home_cycle_day).getVisibility());

		((Switch) general.findViewById(R.id.toggle_general_pounds)).toggle();
		((Switch) general.findViewById(R.id.toggle_general_fahrenheit)).toggle();
		// Switching both units back shows the stored values unchanged in lb and °F.
		assertEquals("132.0 lb", TemperatureWeightUtils.getChartSummaryWeight());
		assertEquals("97.70 \u00B0F", TemperatureWeightUtils.getChartSummaryTemperature(general));
	}

	private static StandInServer startServer() throws Exception
	{
		StandInServer server = StandInServer.start();
		CommonUtils.developmentServer = server.getBaseUrl();
		ApplicationPeriodTrackerLite.serverType = "Development";
		return server;
	}

	private static ListView loadedFaq(Activity faq) throws Exception
	{
		final ListView list = faq.findViewById(R.id.listview_faq_list);
		// Waits until the loading indicator is no longer visible. populateItems then makes the
		// ListView build its rows so counts and children can be read.
		AppState.waitFor(() -> faq.findViewById(R.id.textview_loading).getVisibility() != View.VISIBLE);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void emailSupportOpensTheFaqWhoseFooterSendsTheEmail() throws Exception
	{
		StandInServer server = startServer();
		try
		{
			ActivitySupport support = Robolectric.buildActivity(ActivitySupport.class).setup().get();
			// The email row opens the FAQ first, and the email itself comes from the FAQ footer.
			support.emailClick(null);
			Activity faq = open(support, next(support));
			ListView list = loadedFaq(faq);
			assertEquals(4, list.getCount());
			faq.findViewById(R.id.textview_footer).performClick();
			// The email intent is wrapped in EXTRA_INTENT; address and subject are read from the
			// inner intent.
			Intent email = shadowOf(faq).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			assertEquals("Period Tracker Lite support", email.getStringExtra(Intent.EXTRA_SUBJECT));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void supportRowsSendTheirIntentsAndAboutShowsTheVersion() throws Exception
	{
		ActivitySupport support = Robolectric.buildActivity(ActivitySupport.class).setup().get();
		support.eulaClick(null);
		// Each support click starts one intent, read back straight after the click that started
		// it.
		assertEquals("https://vendor.example/terms", shadowOf(support).getNextStartedActivity().getDataString());
		support.writeReviewClick(null);
		assertEquals("market://details?id=com.solberix.tracker.lite", shadowOf(support).getNextStartedActivity().getDataString());
		support.tellFriendClick(null);
		IntentForResult tell = shadowOf(support).getNextStartedActivityForResult();
		// Tell-a-friend is started for result with request code 1333 and wraps a send intent.
		assertEquals(1333, tell.requestCode);
		assertEquals(Intent.ACTION_SEND, ((Intent) tell.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		support.blogClick(null);
		assertEquals("https://vendor.example/", shadowOf(support).getNextStartedActivity().getDataString());
		support.aboutClick(null);
		assertEquals("Version 3.1.3", text(open(support, next(support)), R.id.textview_about_version));
	}

	@Test
	public void faqLoadsFromTheServiceAndARowOpensItsAnswer() throws Exception
	{
		StandInServer server = startServer();
		try
		{
			server.addFaq("de", "Frage?", "Antwort.");
			Activity faq = Robolectric.buildActivity(ActivityFAQ.class).setup().get();
			ListView list = loadedFaq(faq);
			assertEquals(3, list.getCount());
			// populateItems built the rows, so getChildAt(1) returns a clickable row; its answer
			// screen shows that row's question and answer.
			list.getChildAt(1).performClick();
			Activity answer = open(faq, next(faq));
			assertEquals("How do I back up my data?", text(answer, R.id.textview_faq_answer_question));
			assertTrue(text(answer, R.id.textview_faq_answer_answer).startsWith("Create an account"));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void faqShowsTheErrorDialogWhenTheServiceIsDown() throws Exception
	{
		// The server is started and stopped at once, so the app's request fails. Loading still
		// ends, the error dialog shows and the list stays empty.
		startServer().stop();
		Activity faq = Robolectric.buildActivity(ActivityFAQ.class).setup().get();
		loadedFaq(faq);
		assertEquals("There was a problem reaching the server. Please try again later.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(0, ((ListView) faq.findViewById(R.id.listview_faq_list)).getCount());
	}

	private static void click(Activity screen, String label)
	{
		ArrayList<View> found = new ArrayList<View>();
		// Collects views whose text contains the label; only the first match is used. Its parent
		// is clicked because the row container holds the click handler.
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
	}

	@Test
	public void settingsShowsTheSummariesAndEachRowOpensItsScreen() throws Exception
	{
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		home.findViewById(R.id.button_home_settings).performClick();
		// Settings is built from the intent the home button requested, not through open.
		ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class, next(home).intent).setup();
		ActivitySettings settings = controller.get();
		assertEquals("Off", text(settings, R.id.textview_notifications_value));
		assertEquals("Off", text(settings, R.id.textview_ttc_value));
		// With nothing set, notifications and TTC read Off, the pregnancy value is hidden, and the
		// deluxe export and activate-account badge are visible.
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.textview_pregnancy_value).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.deluxe_export_layout).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.badgeview_activate_account).getVisibility());

		ApplicationPeriodTrackerLite.setPasswordProtect(true, "1234");
		ApplicationPeriodTrackerLite.setAlarmOvulation(5, "07:00");
		// Pausing and resuming makes settings reread its summaries, so security and notifications
		// now read On.
		controller.pause().resume();
		assertEquals("On", text(settings, R.id.textview_security_value));
		assertEquals("On", text(settings, R.id.textview_notifications_value));

		Object[][] rows = { { "Account", ActivityGeneralSignup.class }, { "General", ActivityGeneral.class }, { "Notifications", ActivityNotifications.class },
				{ "Security", ActivitySecurity.class }, { "Pregnancy", ActivityPregnancyMode.class }, { "Trying", ActivitySettingsTTC.class },
				{ "Data share", ActivityDataShareSettings.class }, { "Appearance", ActivitySelectSkin.class }, { "Reports", ActivityReports.class },
				{ "FAQ", ActivityFAQ.class }, { "Support", ActivitySupport.class }, { "Move to Deluxe", ActivitySponsor.class } };
		// Each row is clicked by its label and must start its paired activity class.
		for (Object[] row : rows)
		{
			click(settings, (String) row[0]);
			assertEquals(((Class<?>) row[1]).getName(), next(settings).intent.getComponent().getClassName());
		}
	}

	@Test
	public void settingsClosesWhenTtcReturnsAResultButNotWhenCancelled() throws Exception
	{
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		// onClickTTC starts the TTC screen for result. A cancelled result leaves settings open,
		// while RESULT_OK finishes it.
		settings.onClickTTC(null);
		IntentForResult ttc = next(settings);
		shadowOf(settings).receiveResult(ttc.intent, Activity.RESULT_CANCELED, null);
		assertFalse(settings.isFinishing());
		shadowOf(settings).receiveResult(ttc.intent, Activity.RESULT_OK, null);
		assertTrue(settings.isFinishing());
	}
}
