package com.solberix.tracker;

import static com.solberix.tracker.AppState.text;
import static com.solberix.tracker.PregnancyTest.addPeriod;
import static com.solberix.tracker.PregnancyTest.confirm;
import static com.solberix.tracker.PregnancyTest.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solberix.tracker.activity.ActivityEditPeriod;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PeriodsTest
{
	private final int today = CommonUtils.getTodayYyyyMmDd();

	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
	}

	private static NewDatabaseUtilities db()
	{
		return ApplicationPeriodTrackerLite.getDatabaseUtilities();
	}

	@Test
	public void editorSetsThePeriodEndSoItsLengthFollowsAndDeletesThePeriod()
	{
		int start = CalendarViewUtils.addDays(today, -40);
		int nextStart = CalendarViewUtils.addDays(today, -12);
		Periods period = addPeriod(0, start);
		addPeriod(0, nextStart);
		Intent intent = new Intent().putExtra("yyyymmdd", start).putExtra("id", period.getId());
		Activity editor = Robolectric.buildActivity(ActivityEditPeriod.class, intent).setup().get();
		assertEquals("Period length: 5 days", text(editor, R.id.textview_edit_period_length));

		editor.findViewById(R.id.layout_edit_period_end).performClick();
		pickDate(CalendarViewUtils.addDays(start, 6));
		assertEquals(CalendarViewUtils.getDateString(CalendarViewUtils.addDays(start, 6), true), text(editor, R.id.textview_edit_period_end));
		assertEquals("Period length: 7 days", text(editor, R.id.textview_edit_period_length));

		editor.findViewById(R.id.layout_edit_period_end).performClick();
		pickDate(nextStart);
		assertEquals(editor.getString(R.string.edit_period_end_outside), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(7, period.getPeriodLength());

		editor.findViewById(R.id.button_edit_period_delete).performClick();
		confirm();
		assertTrue(editor.isFinishing());
		assertFalse(db().periodOnDateExists(start, 0));
		assertNull(db().getPeriod("type = 1", null, null));
		assertTrue(db().periodOnDateExists(nextStart, 0));
	}
}
