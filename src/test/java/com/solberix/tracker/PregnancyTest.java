/*
 * Robolectric tests of pregnancy mode. They cover turning it on from the last period start,
 * changing and ending the due date, how the period log treats a new period while pregnant, and
 * moving or deleting a past pregnancy entry. Each test resets shared state, seeds rows through the
 * application's database utilities and drives activities by clicking views. Work posted to the
 * main looper is idled before any dialog or stored value is read. pickDate and confirm act on
 * whichever dialog was shown last, so each must follow the click that opens its dialog.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static com.solberix.tracker.AppState.open;
import static com.solberix.tracker.AppState.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.activity.ActivityEditPregnancy;
import com.solberix.tracker.activity.ActivityPeriodLog;
import com.solberix.tracker.activity.ActivityPregnancyMode;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PregnancyTest
{
	@Before
	public void setUp() throws Exception
	{
		// Clears shared application state so rows and mode flags from one test don't leak into the
		// next.
		AppState.reset();
	}

	/**
	 * Inserts a one-day row whose start and end are both yyyymmdd, with type passed straight to
	 * Periods. The tests use type 0 for a period start and type 3 for the pregnancy entries that
	 * the pregnancy checks look for.
	 */
	static Periods addPeriod(int type, int yyyymmdd)
	{
		Periods period = new Periods(0, type, yyyymmdd, yyyymmdd);
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(period);
		return period;
	}

	/** Picks the date in the date picker just opened and saves it. */
	static void pickDate(int yyyymmdd)
	{
		// Idles first so the picker posted by the preceding click exists before it is fetched as
		// the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// All three fields come from one Calendar, so the month keeps the zero-based numbering
		// that DatePickerDialog.updateDate also expects.
		Calendar date = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles again so the save triggered by the positive button finishes before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the positive button of the dialog just shown. */
	static void confirm()
	{
		// Treats the latest dialog as an AlertDialog with a positive button, then idles so the
		// work its click handler posts runs before the next check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pregnancyOnStoresTheDueDateWhichCanBeChangedAndTheDoneScreenEndsIt() throws Exception
	{
		// The last period start is 20 days before today, so the due date computed from it lies in
		// the future.
		int lastStart = CalendarViewUtils.addDays(CommonUtils.getTodayYyyyMmDd(), -20);
		addPeriod(0, lastStart);
		ActivityController<ActivityPregnancyMode> controller = Robolectric.buildActivity(ActivityPregnancyMode.class).setup();
		ActivityPregnancyMode mode = controller.get();
		Switch toggle = mode.findViewById(R.id.toggle_temp);

		toggle.performClick();
		// The expected due date is the last start plus 280 days, which is 260 days from today
		// here.
		int due = CalendarViewUtils.addDays(lastStart, 280);
		assertTrue(PregnancyModeManager.isPregnancyMode());
		assertEquals(due, PregnancyModeManager.getEstimatedBabyDate());
		assertEquals(CalendarViewUtils.getDateString(due, true), text(mode, R.id.textview_estimated_deliverydate));

		mode.findViewById(R.id.layout_estimated_delivery).performClick();
		int firstChange = CalendarViewUtils.addDays(due, -4);
		// This first change is overwritten by the next pick, and the check below confirms no type
		// 3 row is left on the replaced date.
		pickDate(firstChange);
		mode.findViewById(R.id.layout_estimated_delivery).performClick();
		int newDue = CalendarViewUtils.addDays(due, -9);
		pickDate(newDue);
		assertFalse(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(firstChange, 3));
		assertEquals(newDue, PregnancyModeManager.getEstimatedBabyDate());
		assertEquals(CalendarViewUtils.getDateString(newDue, true), text(mode, R.id.textview_estimated_deliverydate));

		// turned while the picker shows: the new screen shows it again
		mode.findViewById(R.id.layout_estimated_delivery).performClick();
		// Recreating the activity while the picker is open checks that the picker is shown again
		// on the new instance. The old activity reference is stale afterwards, so mode and toggle
		// are fetched again.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		mode = controller.get();
		toggle = mode.findViewById(R.id.toggle_temp);

		// Turning the switch off does not end the pregnancy by itself. It starts a screen for
		// result with PREGNANCY_REQUEST_CODE, and only that screen's end button clears the mode.
		toggle.performClick();
		IntentForResult toDone = next(mode);
		assertEquals(ActivityPregnancyMode.PREGNANCY_REQUEST_CODE, toDone.requestCode);
		Activity done = open(mode, toDone);
		done.findViewById(R.id.button_pregnancy_done_end).performClick();
		assertFalse(PregnancyModeManager.isPregnancyMode());
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		// The stored pregnancy keeps the last picked due date after the mode ends.
		assertEquals(newDue, ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy().getYyyymmdd());

		IntentForResult toLog = next(done);
		// The done screen tells the period log it came from pregnancy. The log then shows a
		// message made of two concatenated strings and labels its back button Back.
		assertTrue(toLog.intent.getBooleanExtra("FROM_PREGNANCY", false));
		Activity log = open(done, toLog);
		assertEquals(log.getString(R.string.activity_period_log_if_you) + log.getString(R.string.activity_period_log_please),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(log.getString(R.string.back), text(log, R.id.button_period_log_back));
	}

	@Test
	public void whilePregnantTheLogAsksBeforeAddingAPeriodUntilThePregnancyIsDeleted() throws Exception
	{
		// Uses the due date PregnancyModeManager computes itself, stores it and turns the mode on
		// without going through the mode screen.
		int due = CalendarViewUtils.getYyyymmddFromCalendar(PregnancyModeManager.calculateDateForBaby());
		PregnancyModeManager.addPregnancyPeriodToDb(due);
		PregnancyModeManager.setPregnancyMode(true);
		ActivityPeriodLog log = Robolectric.buildActivity(ActivityPeriodLog.class).setup().get();
		ListView list = log.findViewById(R.id.listview_period_log);
		int today = CommonUtils.getTodayYyyyMmDd();

		// Row 0 of the log opens the date picker for a new period. With the mode on, picking today
		// brings up the pregnancy-over prompt instead of saving.
		list.getAdapter().getView(0, null, list).performClick();
		pickDate(today);
		assertEquals(log.getString(R.string.pregnancy_over_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		// Confirming opens the pregnancy mode screen, and today's period is still not stored.
		assertEquals(ActivityPregnancyMode.class.getName(), next(log).intent.getComponent().getClassName());
		assertFalse(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(today, 0));

		// Row 1 is the pregnancy entry, labelled with the due text; a long click reveals its
		// delete button.
		View pregnancy = list.getAdapter().getView(1, null, list);
		assertEquals(log.getString(R.string.period_row_due), ((TextView) pregnancy.findViewById(R.id.textview_period_length)).getText().toString());
		pregnancy.performLongClick();
		pregnancy.findViewById(R.id.button_delete).performClick();
		// Deleting the entry also turns the mode off, so the same add-period steps now save
		// directly.
		assertFalse(PregnancyModeManager.isPregnancyMode());
		list.getAdapter().getView(0, null, list).performClick();
		pickDate(today);
		assertTrue(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(today, 0));
	}

	@Test
	public void aPregnancyLoggedOnTheDueDateKeepsTheModeOff()
	{
		// Logs a type 3 row on the exact date the mode would compute as due.
		int due = CalendarViewUtils.getYyyymmddFromCalendar(PregnancyModeManager.calculateDateForBaby());
		addPeriod(3, due);
		ActivityPregnancyMode mode = Robolectric.buildActivity(ActivityPregnancyMode.class).setup().get();
		Switch toggle = mode.findViewById(R.id.toggle_temp);

		// Because that date is already logged, the switch springs back off, the already-logged
		// message appears and no further screen starts.
		toggle.performClick();
		assertFalse(toggle.isChecked());
		assertFalse(PregnancyModeManager.isPregnancyMode());
		assertEquals(mode.getString(R.string.activity_home_text_date_already_logged), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(mode).getNextStartedActivity());
	}
	@Test
	public void aPastPregnancyMovesToAFreeDateAndIsRemoved()
	{
		// All dates are about 400 days back, so every pregnancy here is in the past. other is 30
		// days after past and is already taken by a second pregnancy, while earlier, three days
		// before past, is free.
		int past = CalendarViewUtils.addDays(CommonUtils.getTodayYyyyMmDd(), -400);
		int other = CalendarViewUtils.addDays(past, 30);
		int earlier = CalendarViewUtils.addDays(past, -3);
		addPeriod(3, past);
		addPeriod(3, other);
		// The editor receives the entry to edit by its date in the pregnancy_yyyymmdd extra.
		Activity editor = Robolectric.buildActivity(ActivityEditPregnancy.class, new Intent().putExtra("pregnancy_yyyymmdd", past)).setup().get();

		editor.findViewById(R.id.layout_edit_pregnancy_date).performClick();
		// Picking the date held by the other pregnancy is refused, and the row stays at past.
		pickDate(other);
		assertTrue(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(past, 3));

		editor.findViewById(R.id.layout_edit_pregnancy_date).performClick();
		// A free date moves the row: the label shows the new date and nothing is left at past.
		pickDate(earlier);
		assertEquals(CalendarViewUtils.getDateString(earlier, true), text(editor, R.id.textview_edit_pregnancy_date));
		assertFalse(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(past, 3));

		// Delete asks for confirmation; once confirmed the row is gone and the editor finishes.
		editor.findViewById(R.id.button_edit_pregnancy_delete).performClick();
		confirm();
		assertFalse(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(earlier, 3));
		assertTrue(editor.isFinishing());
	}
}
