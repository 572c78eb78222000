/*
 * Robolectric tests of the calendar screen and the note editor, pill, fertility and number-input
 * screens it leads to. Each test begins with AppState.reset(), so statics left by an earlier test
 * do not leak, and then writes periods, notes and pills straight to the database. Activities are
 * either built directly or followed from the intents they start, using AppState.next and open.
 * Results are carried back with returnResult. Assertions read grid cells by day of the current
 * month, checking coloured line children, image resources, corner labels and tagged dots. They
 * also read the note text. controller.pause().resume() makes a screen read the database again
 * after a change.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static com.solberix.tracker.AppState.open;
import static com.solberix.tracker.AppState.returnResult;
import static com.solberix.tracker.AppState.text;
import static com.solberix.tracker.AppState.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityCalendar;
import com.solberix.tracker.activity.ActivityCommonNumberInput;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityLegend;
import com.solberix.tracker.activity.ActivityOthersPills;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.widgets.PeriodCalendarView;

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
public class CalendarTest
{
	// The first day of this month; every test works in it
	private final int first = CommonUtils.getTodayYyyyMmDd() / 100 * 100 + 1;
	/**
	 * Fetched after AppState.reset() has set the stored databaseUtilities field to null.
	 */
	private NewDatabaseUtilities db;

	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
		db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
	}

	/**
	 * Writes a one-day period record whose start and end are both day `day` of this month; day 5
	 * gives first + 4. The type is passed through as given.
	 */
	private void addPeriod(int type, int day)
	{
		db.insertPeriod(new Periods(0, type, first + day - 1, first + day - 1));
	}

	/**
	 * Child 0 of the grid is the header row (previous button, month label, next button, as the
	 * tests use them), and child 1 is the weekday row.
	 */
	private static PeriodCalendarView grid(Activity calendar)
	{
		return calendar.findViewById(R.id.calendarview_calendar);
	}

	/**
	 * getCells holds one cell per day of the month shown, so day d is index d - 1; only days of
	 * that month are valid.
	 */
	private static RelativeLayout cell(Activity calendar, int day)
	{
		return grid(calendar).getCells().get(day - 1);
	}

	private static String header(Activity calendar)
	{
		return ((TextView) ((ViewGroup) grid(calendar).getChildAt(0)).getChildAt(1)).getText().toString();
	}

	/**
	 * Lines are child views with ColorDrawable backgrounds, matched on exact ARGB. The tests use
	 * 0xFFF98197 for recorded period days and 0xFF9E9B9B for the projected start.
	 */
	private static boolean hasLine(RelativeLayout cell, int color)
	{
		for (int i = 0; i < cell.getChildCount(); i++)
			if (cell.getChildAt(i).getBackground() instanceof ColorDrawable && ((ColorDrawable) cell.getChildAt(i).getBackground()).getColor() == color)
				return true;
		return false;
	}

	/**
	 * Matches on the resource id the shadow records for the drawable, not on its pixels.
	 */
	private static boolean hasImage(RelativeLayout cell, int drawable)
	{
		for (int i = 0; i < cell.getChildCount(); i++)
			if (cell.getChildAt(i) instanceof ImageView && shadowOf(((ImageView) cell.getChildAt(i)).getDrawable()).getCreatedFromResId() == drawable)
				return true;
		return false;
	}

	/**
	 * Returns null when the cell has no view tagged corner_text.
	 */
	private static String corner(RelativeLayout cell)
	{
		TextView corner = cell.findViewWithTag("corner_text");
		return (corner == null ? null : corner.getText().toString());
	}

	private Ptnotes2 note(int day)
	{
		return Ptnotes2.getNotesForDay(first + day - 1);
	}

	/**
	 * The cell is selected first, so the plus button opens the editor for that day.
	 */
	private static Activity tapDayAndAdd(ActivityCalendar calendar, int day) throws Exception
	{
		cell(calendar, day).performClick();
		calendar.findViewById(R.id.button_calendar_plus).performClick();
		return open(calendar, next(calendar));
	}

	private static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
	}

	@Test
	public void homeOpensTheMonthWithPeriodProjectionFertilityNotesAndCycleDays() throws Exception
	{
		// With cycle length 21 and a period on day 1, the next start is projected on day 22 (1 +
		// 21), checked by the grey line and corner "1". The ovulation image is expected on day 8,
		// fourteen days before day 22.
		ApplicationPeriodTrackerLite.setDefaultCycleLength(21);
		addPeriod(0, 1);
		addPeriod(1, 5);
		Ptnotes2 remark = new Ptnotes2();
		// first + 9 is day 10, so the note dot is expected on cell 10 and not on cell 11.
		remark.setYyyymmdd(first + 9);
		remark.setRemark("Walk");
		db.insertNote(remark);
		// Home is built directly, then its calendar button's started intent is opened, as the
		// system would.
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		click(home, R.id.button_home_calendar);
		Activity calendar = open(home, next(home));

		Calendar month = CalendarViewUtils.getCalendarFromYyyymmdd(first);
		// The header is the upper-cased month name, a space and the year.
		assertEquals(CalendarViewUtils.getMonth(month.get(Calendar.MONTH)).toUpperCase() + " " + month.get(Calendar.YEAR), header(calendar));
		assertTrue(hasLine(cell(calendar, 1), 0xFFF98197));
		assertEquals("1", corner(cell(calendar, 1)));
		assertEquals("5", corner(cell(calendar, 5)));
		assertFalse(hasLine(cell(calendar, 6), 0xFFF98197));
		assertTrue(hasLine(cell(calendar, 22), 0xFF9E9B9B));
		assertEquals("1", corner(cell(calendar, 22)));
		assertTrue(hasImage(cell(calendar, 8), R.drawable.ovulation));
		assertNotNull(cell(calendar, 7).findViewWithTag("fertile_dot"));
		assertNull(cell(calendar, 11).findViewWithTag("fertile_dot"));
		assertNotNull(cell(calendar, 10).findViewWithTag("note_dot"));
		assertNull(cell(calendar, 11).findViewWithTag("note_dot"));

		((ViewGroup) grid(calendar).getChildAt(0)).getChildAt(2).performClick();
		// After the next-month tap (header child 2), the grid has one cell per day of that month.
		// The back tap (child 0) then shows this month's red line again, so paging redraws from
		// the data.
		month.add(Calendar.MONTH, 1);
		assertEquals(CalendarViewUtils.getMonth(month.get(Calendar.MONTH)).toUpperCase() + " " + month.get(Calendar.YEAR), header(calendar));
		assertEquals(month.getActualMaximum(Calendar.DATE), grid(calendar).getCells().size());
		((ViewGroup) grid(calendar).getChildAt(0)).getChildAt(0).performClick();
		assertTrue(hasLine(cell(calendar, 1), 0xFFF98197));
	}

	@Test
	public void tappingADayShowsItsNote() throws Exception
	{
		// The third constructor argument is the hidden flag read back by getHidden; the expected
		// text lists only Iron, not the hidden pill.
		db.insertPill(new Pill(0, "Iron", 0, "Iron"));
		db.insertPill(new Pill(0, "Secret", 1, "Secret"));
		Ptnotes2 note = new Ptnotes2();
		note.setYyyymmdd(first + 9);
		note.setRemark("Long day");
		note.setMoods("1,3");
		// Symptoms are id:severity pairs; "2:1,3:2" is expected to read Cramps (Medium), Headache
		// (Heavy), and moods "1,3" to read Happy, Sad.
		note.setSymptoms("2:1,3:2");
		note.setWeight(60.5f);
		note.setTemp(36.6f);
		note.setPills("1,2");
		note.setIntimate(1);
		db.insertNote(note);
		Activity calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();

		cell(calendar, 10).performClick();
		assertEquals("Long day\nMoods: Happy, Sad\nSymptoms: Cramps (Medium), Headache (Heavy)\nWeight: 60.5 lb, Temperature: 36.60 \u00B0F\n"
				+ "Pills: Iron\nNotes: Intimate", text(calendar, R.id.textview_note));
		cell(calendar, 11).performClick();
		// Selecting a day without a note empties the text, so the previous day's note does not
		// stay.
		assertEquals("", text(calendar, R.id.textview_note));
	}

	@Test
	public void theEditorSavesANoteTheCalendarShowsAndEditsItAgain() throws Exception
	{
		ActivityController<ActivityCalendar> controller = Robolectric.buildActivity(ActivityCalendar.class).setup();
		// Tapping symptom child 1 and then child 0 is expected to store "1:0,2:0", shown as
		// Spotting (Light), Cramps (Light); mood tag 1 is Happy.
		Activity editor = tapDayAndAdd(controller.get(), 12);
		((ViewGroup) editor.findViewById(R.id.layout_add_note_symptoms)).getChildAt(1).performClick();
		((ViewGroup) editor.findViewById(R.id.layout_add_note_symptoms)).getChildAt(0).performClick();
		((CheckBox) editor.findViewById(R.id.layout_add_note_moods).findViewWithTag(1)).setChecked(true);
		type(editor, R.id.edittext_add_note_weight, "61");
		type(editor, R.id.edittext_add_note_remark, "Good");
		((CheckBox) editor.findViewById(R.id.checkbox_add_note_intimate)).setChecked(true);
		click(editor, R.id.button_add_note_save);
		// isFinishing shows the save was accepted and the editor closed.
		assertTrue(editor.isFinishing());

		assertEquals("1:0,2:0", note(12).getSymptoms());
		// pause().resume() makes the calendar reload; day 12 stays selected, so its new note text
		// is shown.
		controller.pause().resume();
		assertEquals("Good\nMoods: Happy\nSymptoms: Spotting (Light), Cramps (Light)\nWeight: 61.0 lb\nNotes: Intimate", text(controller.get(), R.id.textview_note));
		assertNotNull(cell(controller.get(), 12).findViewWithTag("note_dot"));

		editor = tapDayAndAdd(controller.get(), 12);
		// The reopened editor shows the saved symptom. Mood tag 1 is then swapped for tag 2
		// (Calm), and the weight is cleared, which drops the Weight line from the text.
		assertEquals("Cramps (Light)", ((TextView) ((ViewGroup) editor.findViewById(R.id.layout_add_note_symptoms)).getChildAt(1)).getText().toString());
		((CheckBox) editor.findViewById(R.id.layout_add_note_moods).findViewWithTag(1)).setChecked(false);
		((CheckBox) editor.findViewById(R.id.layout_add_note_moods).findViewWithTag(2)).setChecked(true);
		type(editor, R.id.edittext_add_note_weight, "");
		click(editor, R.id.button_add_note_save);
		controller.pause().resume();
		assertEquals("Good\nMoods: Calm\nSymptoms: Spotting (Light), Cramps (Light)\nNotes: Intimate", text(controller.get(), R.id.textview_note));
	}

	// Row 0 adds a pill, row n edits the n-th pill
	private static Activity editPill(Activity pills, int row) throws Exception
	{
		((ViewGroup) ((ViewGroup) pills.findViewById(R.id.layout_for_inflate_static)).getChildAt(0)).getChildAt(row * 2).performClick();
		// Rows sit at even child indexes (row * 2), so row 3 is child 6.
		return open(pills, next(pills));
	}

	/**
	 * The finishing check proves the name was accepted. The resume refreshes the list, so new rows
	 * are in place for the next editPill.
	 */
	private static void savePill(ActivityController<ActivityOthersPills> pills, Activity edit, String name)
	{
		type(edit, R.id.edit_pill_edittext, name);
		click(edit, R.id.button_edit_pill_save);
		assertTrue(edit.isFinishing());
		pills.pause().resume();
	}

	@Test
	public void pillsAreAddedRenamedHiddenAndDeletedAndTheEditorFollows() throws Exception
	{
		Activity calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
		click(calendar, R.id.button_calendar_plus);
		// Built from the started intent rather than through open(), so no calling activity is set.
		ActivityController<ActivityAddNote> editor = Robolectric.buildActivity(ActivityAddNote.class, next(calendar).intent).setup();
		click(editor.get(), R.id.button_add_note_pills);
		ActivityController<ActivityOthersPills> pills = Robolectric.buildActivity(ActivityOthersPills.class, next(editor.get()).intent).setup();

		// Added in this order, the pills become rows 1, 2 and 3: Iron, Zinc, Folic.
		for (String name : new String[] {"Iron", "Zinc", "Folic"})
			savePill(pills, editPill(pills.get(), 0), name);
		Activity edit = editPill(pills.get(), 1);
		type(edit, R.id.edit_pill_edittext, "Zinc");
		click(edit, R.id.button_edit_pill_save);
		// Renaming Iron to the existing name Zinc keeps the editor open and shows the
		// duplicate-name dialog; the same editor then saves Iron B.
		assertFalse(edit.isFinishing());
		assertEquals("A pill with this name already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		savePill(pills, edit, "Iron B");

		edit = editPill(pills.get(), 3);
		((Switch) edit.findViewById(R.id.switch_hide_pill)).setChecked(false);
		savePill(pills, edit, "Folic");
		assertEquals(1, Pill.getPillWithName("Folic").getHidden());

		edit = editPill(pills.get(), 2);
		click(edit, R.id.button_edit_pill_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm button posted, so the delete has happened before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Pill.getPillWithName("Zinc"));

		editor.pause().resume();
		ViewGroup editorPills = editor.get().findViewById(R.id.layout_add_note_pills);
		// Zinc is deleted and Folic is hidden, so only Iron B is left in the editor's list.
		assertEquals(1, editorPills.getChildCount());
		assertEquals("Iron B", ((TextView) editorPills.getChildAt(0)).getText().toString());
	}

	@Test
	public void fertilityObservationsAndALifestyleNumberComeBackIntoTheNote() throws Exception
	{
		ActivityController<ActivityCalendar> calendar = Robolectric.buildActivity(ActivityCalendar.class).setup();
		Activity editor = tapDayAndAdd(calendar.get(), 14);

		click(editor, R.id.button_add_note_fertility);
		// Kept so that returnResult can hand the fertility result back under this request.
		IntentForResult toFertility = next(editor);
		Activity fertility = open(editor, toFertility);
		((View) fertility.findViewById(R.id.image_creamy).getParent()).performClick();
		fertility.findViewById(R.id.layout_positions).findViewWithTag("3").performClick();
		((Switch) fertility.findViewById(R.id.toggle_ovulated_today)).setChecked(true);
		// Back finishes the fertility screen. returnResult then passes its result to the editor,
		// because the editor was only opened, not resumed through a real result.
		fertility.onBackPressed();
		returnResult(editor, toFertility, fertility);

		((ViewGroup) editor.findViewById(R.id.layout_add_note_lifestyle)).getChildAt(0).performClick();
		IntentForResult toNumber = next(editor);
		// Lifestyle child 0 is steps and starts the number input with LIFESTYLE_INPUT_INT.
		assertEquals(ActivityCommonNumberInput.LIFESTYLE_INPUT_INT, toNumber.requestCode);
		Activity number = open(editor, toNumber);
		type(number, R.id.edittext_common_number_input_value, "8000");
		click(number, R.id.button_common_number_input_done);
		returnResult(editor, toNumber, number);
		assertEquals("Steps: 8000", ((TextView) ((ViewGroup) editor.findViewById(R.id.layout_add_note_lifestyle)).getChildAt(0)).getText().toString());
		((ViewGroup) editor.findViewById(R.id.layout_add_note_lifestyle)).getChildAt(1).performClick();
		IntentForResult toSleep = next(editor);
		Activity sleep = open(editor, toSleep);
		// A decimal 7.5 hours is later shown as "7 h 30 min" (0.5 h = 30 min).
		type(sleep, R.id.edittext_common_number_input_decimal_value, "7.5");
		click(sleep, R.id.button_common_number_input_done);
		returnResult(editor, toSleep, sleep);
		((ViewGroup) editor.findViewById(R.id.layout_add_note_lifestyle)).getChildAt(1).performClick();
		// Reopening sleep fills in the saved 7.5.
		assertEquals("7.5", text(open(editor, next(editor)), R.id.edittext_common_number_input_decimal_value));
		click(editor, R.id.button_add_note_save);

		Ptnotes2 note = note(14);
		// The creamy cervix and position tag "3" are expected to be stored as 3 and 3, read back
		// as Creamy and High.
		assertEquals(3, note.getCm());
		assertEquals(3, note.getCoPosition());
		assertEquals(8000, note.getLifestyleNote().getTotalSteps());
		// Day 14 is first + 13. The Ovulated toggle is expected as a period record of type 4 on
		// that day.
		assertTrue(db.periodOnDateExists(first + 13, 4));
		calendar.pause().resume();
		assertEquals("Steps: 8000, Sleep: 7 h 30 min\nCervix: Creamy, Position: High\nNotes: Ovulated", text(calendar.get(), R.id.textview_note));
	}

	@Test
	public void theMonthNameOpensAPickerThatJumpsToTheChosenMonth()
	{
		Activity calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
		((ViewGroup) grid(calendar).getChildAt(0)).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The month label opens a date picker. Confirming a chosen date switches the grid to that
		// month, with one cell per day.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2021, Calendar.JUNE, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("JUNE 2021", header(calendar));
		assertEquals(30, grid(calendar).getCells().size());
	}

	@Test
	public void theKeyButtonOpensTheLegend() throws Exception
	{
		Activity calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
		click(calendar, R.id.image_button_calendar_key);
		// The key button starts the legend screen.
		assertEquals(ActivityLegend.class, open(calendar, next(calendar)).getClass());
	}

	@Test
	public void liteHidesTheNotesListAndTheItemIconFilter()
	{
		Ptnotes2 note = new Ptnotes2();
		note.setYyyymmdd(first + 1);
		note.setMoods("1");
		db.insertNote(note);
		// A clicked-icon filter is set, yet the assertions expect no icon on the cell, only the
		// note dot.
		ApplicationPeriodTrackerLite.setClickedCalendarIconName("1,happy,mood,Happy");
		Activity calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
		cell(calendar, 2).performClick();

		assertEquals("Moods: Happy", text(calendar, R.id.textview_note));
		assertEquals(0, ((ViewGroup) calendar.findViewById(R.id.layout_iconsbutton_container)).getChildCount());
		assertNotNull(cell(calendar, 2).findViewWithTag("note_dot"));
		assertNull(cell(calendar, 2).findViewWithTag("note_icon"));
		assertEquals(View.GONE, calendar.findViewById(R.id.relative_calendar_buttons).getVisibility());
		assertEquals(View.GONE, calendar.findViewById(R.id.layout_calendar_list).getVisibility());
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.image_button_calendar_key).getVisibility());
	}

	@Test
	public void theGridRedrawsAfterEveryPeriodIsDeleted()
	{
		addPeriod(0, 2);
		ActivityController<ActivityCalendar> controller = Robolectric.buildActivity(ActivityCalendar.class).setup();
		assertTrue(hasLine(cell(controller.get(), 2), 0xFFF98197));

		// Deletes the only period, so the resume redraws without the line. nextMonth(true) then
		// pages with no periods left, and the test passes when that does not throw.
		db.deletePeriod(Periods.getLastPeriodStart());
		controller.pause().resume();
		assertFalse(hasLine(cell(controller.get(), 2), 0xFFF98197));
		grid(controller.get()).nextMonth(true);
	}

	@Test
	public void weeksStartOnMondayWhenSetSo()
	{
		ApplicationPeriodTrackerLite.setMonSunCalendar(true);
		Activity calendar = Robolectric.buildActivity(ActivityCalendar.class).setup().get();
		ViewGroup weekdays = (ViewGroup) grid(calendar).getChildAt(1);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; (d + 5) % 7 maps Monday to 0 and
		// Sunday to 6. For example, Wednesday is 4, which gives 9 % 7 = 2.
		int column = (CalendarViewUtils.getCalendarFromYyyymmdd(first).get(Calendar.DAY_OF_WEEK) + 5) % 7;

		assertEquals("Mon", ((TextView) weekdays.getChildAt(0)).getText().toString());
		assertEquals(column, ((ViewGroup) cell(calendar, 1).getParent()).indexOfChild(cell(calendar, 1)));
	}
}
