/*
 * Exercises how the splash screen routes a launch: onboarding on the first start, the passcode
 * screen when a pin is set, and home otherwise. Each test resets AppState, builds activities with
 * Robolectric and follows the started intents with next and open. A finished screen's result is
 * fed back to the splash with returnResult, after which the splash starts its next screen. The
 * passcode tests also cover the failed attempt counter, the secret question help screen and the
 * security switch that sets and clears the pin, with preferences read and written through
 * ApplicationPeriodTrackerLite's static methods.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static com.solberix.tracker.AppState.open;
import static com.solberix.tracker.AppState.returnResult;
import static com.solberix.tracker.AppState.text;
import static com.solberix.tracker.AppState.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivitySecurity;
import com.solberix.tracker.activity.ActivitySetPasscode;
import com.solberix.tracker.activity.ActivitySplash;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
	}

	private static ActivitySplash launch()
	{
		// MAIN with LAUNCHER matches the intent the system uses to start the app from its icon.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();
	}

	private static void laterStart()
	{
		// Clearing the first-start flag makes the splash skip onboarding, as
		// laterLaunchGoesStraightHome shows.
		ApplicationPeriodTrackerLite.setFirstStartFalse();
	}

	@Test
	public void firstLaunchRecordsThePeriodAndHomeShowsItsCycleDay() throws Exception
	{
		ActivitySplash splash = launch();
		IntentForResult toGetStarted = next(splash);
		Activity getStarted = open(splash, toGetStarted);

		// The date button opens a DatePickerDialog; idling the main looper lets it show, so
		// getLatestDialog returns it.
		getStarted.findViewById(R.id.button_get_started_date).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The period start is set to three days before today and confirmed with the picker's
		// positive button.
		Calendar threeDaysAgo = CommonUtils.getTodayCalendar();
		threeDaysAgo.add(Calendar.DATE, -3);
		picker.updateDate(threeDaysAgo.get(Calendar.YEAR), threeDaysAgo.get(Calendar.MONTH), threeDaysAgo.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Confirming the date stores it as the last period start, clears the first-start flag and
		// finishes the onboarding screen.
		assertEquals(CalendarViewUtils.getYyyymmddFromCalendar(threeDaysAgo), Periods.getLastPeriodStart().getYyyymmdd());
		assertFalse(ApplicationPeriodTrackerLite.isFirstStart());
		assertTrue(getStarted.isFinishing());
		// The onboarding result is passed back to the splash, which then starts home.
		returnResult(splash, toGetStarted, getStarted);
		Activity home = open(splash, next(splash));
		// A start three days ago counts as day 1, so today is day 4: three days ago is day 1, two
		// days ago day 2, yesterday day 3.
		assertEquals("4", text(home, R.id.textview_home_day_count));
		assertEquals("Cycle day 4", text(home, R.id.textview_home_cycle_day));
	}

	@Test
	public void laterLaunchGoesStraightHome() throws Exception
	{
		laterStart();
		assertEquals(ActivityHome.class.getName(), next(launch()).intent.getComponent().getClassName());
	}

	@Test
	public void passcodeRefusesAndCountsAWrongPinAndOpensHomeOnTheRightOne() throws Exception
	{
		laterStart();
		// With a pin stored, the splash starts the passcode screen for a result under request code
		// 1444.
		ApplicationPeriodTrackerLite.setPasswordProtect(true, "2468");
		ActivitySplash splash = launch();
		IntentForResult toPasscode = next(splash);
		assertEquals(1444, toPasscode.requestCode);
		Activity passcode = open(splash, toPasscode);

		// A wrong pin keeps the screen open, raises the failed attempt count to 1 and shows it in
		// the message.
		type(passcode, R.id.edittext_set_passcode_pin, "1111");
		passcode.findViewById(R.id.button_set_passcode_ok).performClick();
		assertFalse(passcode.isFinishing());
		assertEquals(1, ApplicationPeriodTrackerLite.getPasscodeAttempsNumber());
		assertEquals("Wrong passcode. Failed attempts: 1", text(passcode, R.id.textview_set_passcode_message));

		// The right pin finishes the screen and resets the count to 0; once its result is sent
		// back, the splash goes home.
		type(passcode, R.id.edittext_set_passcode_pin, "2468");
		passcode.findViewById(R.id.button_set_passcode_ok).performClick();
		assertTrue(passcode.isFinishing());
		assertEquals(0, ApplicationPeriodTrackerLite.getPasscodeAttempsNumber());
		returnResult(splash, toPasscode, passcode);
		assertEquals(ActivityHome.class.getName(), next(splash).intent.getComponent().getClassName());
	}

	@Test
	public void passcodeHelpShowsThePinForTheRightSecretAnswerOnly() throws Exception
	{
		ApplicationPeriodTrackerLite.setPasswordProtect(true, "2468");
		ApplicationPeriodTrackerLite.setSecretQuestion("First pet?");
		ApplicationPeriodTrackerLite.setSecretAnswer("Rex");
		// The passcode screen is built directly with extra state 3, and helpClick is called with a
		// null view, so it must cope without one.
		ActivitySetPasscode passcode = Robolectric.buildActivity(ActivitySetPasscode.class, new Intent().putExtra("state", 3)).setup().get();
		passcode.helpClick(null);
		Activity help = open(passcode, next(passcode));
		assertEquals("First pet?", text(help, R.id.textview_passcode_help_question));

		// A wrong answer gives "Wrong answer."; "rex" against the stored "Rex" reveals the pin, so
		// the answer check ignores case.
		type(help, R.id.edittext_passcode_help_answer, "Tom");
		help.findViewById(R.id.button_passcode_help_check).performClick();
		assertEquals("Wrong answer.", text(help, R.id.textview_passcode_help_result));
		type(help, R.id.edittext_passcode_help_answer, "rex");
		help.findViewById(R.id.button_passcode_help_check).performClick();
		assertEquals("Your passcode is 2468", text(help, R.id.textview_passcode_help_result));
	}

	@Test
	public void securitySwitchSetsAPinThatTheNextStartAsksForAndClearsIt() throws Exception
	{
		laterStart();
		ActivitySecurity security = Robolectric.buildActivity(ActivitySecurity.class).setup().get();
		Switch toggle = security.findViewById(R.id.toggle_password);

		// Switching protection on starts the set passcode screen; a matching pin and confirmation
		// finish it and make the next launch ask for the passcode.
		toggle.setChecked(true);
		Activity setPasscode = open(security, next(security));
		type(setPasscode, R.id.edittext_set_passcode_pin, "1357");
		type(setPasscode, R.id.edittext_set_passcode_confirm, "1357");
		setPasscode.findViewById(R.id.button_set_passcode_ok).performClick();
		assertTrue(setPasscode.isFinishing());
		assertEquals(ActivitySetPasscode.class.getName(), next(launch()).intent.getComponent().getClassName());

		// Switching off clears protection at once, and a new launch goes straight home.
		toggle.setChecked(false);
		assertFalse(ApplicationPeriodTrackerLite.isPasswordProtected());
		assertEquals(ActivityHome.class.getName(), next(launch()).intent.getComponent().getClassName());
	}
}
