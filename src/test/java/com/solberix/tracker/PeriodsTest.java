/*
 * Covers the period summary and period log screens and the period editor: adding a start date,
 * refusing a taken or far-future date, editing an end date, deleting, the average cycle and the
 * lite layout. Periods are written through PregnancyTest.addPeriod and checked through
 * NewDatabaseUtilities, with int dates shifted by CalendarViewUtils.addDays from today's value
 * held in the field. In each list, row 0 is the add row and periods follow newest first, so period
 * positions start at 1 and counts include one extra row. Dates in dialogs are chosen with
 * PregnancyTest.pickDate and confirmed with confirm.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static com.solberix.tracker.AppState.open;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.activity.ActivityCharts;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityPeriodLog;
import com.solberix.tracker.activity.ActivityPeriodSummary;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PeriodsTest
{
	/**
	 * Today's date is read once per test instance, and every date in the tests is an offset from
	 * it.
	 */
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
	public void logRowOpensTheEditorWhichSetsThePeriodEndSoItsLengthFollowsAndDeletesThePeriod() throws Exception
	{
		// Two periods 28 days apart; in the log the older one is row 2, after the add row and the
		// newer period.
		int start = CalendarViewUtils.addDays(today, -40);
		int nextStart = CalendarViewUtils.addDays(today, -12);
		Periods period = addPeriod(0, start);
		addPeriod(0, nextStart);
		Activity log = Robolectric.buildActivity(ActivityPeriodLog.class).setup().get();
		row(log, 2).performClick();
		Activity editor = open(log, next(log));
		assertEquals(period.getId(), editor.getIntent().getIntExtra("id", 0));
		// The editor gets the period's id as the id extra and shows a length of 5 days for a
		// period logged with only a start.
		assertEquals("Period length: 5 days", text(editor, R.id.textview_edit_period_length));

		editor.findViewById(R.id.layout_edit_period_end).performClick();
		// An end six days after the start gives 7 days, because both the start day and the end day
		// count.
		pickDate(CalendarViewUtils.addDays(start, 6));
		assertEquals(CalendarViewUtils.getDateString(CalendarViewUtils.addDays(start, 6), true), text(editor, R.id.textview_edit_period_end));
		assertEquals("Period length: 7 days", text(editor, R.id.textview_edit_period_length));

		editor.findViewById(R.id.layout_edit_period_end).performClick();
		// An end on the next period's start is refused with an alert, and the length stays 7.
		pickDate(nextStart);
		assertEquals(editor.getString(R.string.edit_period_end_outside), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(7, period.getPeriodLength());

		// Delete asks for confirmation; once confirmed the editor finishes, the period and any
		// type 1 row are gone, and the next period stays.
		editor.findViewById(R.id.button_edit_period_delete).performClick();
		confirm();
		assertTrue(editor.isFinishing());
		assertFalse(db().periodOnDateExists(start, 0));
		assertNull(db().getPeriod("type = 1", null, null));
		assertTrue(db().periodOnDateExists(nextStart, 0));
	}
	/**
	 * Message the app shows when the picked date already holds a period start.
	 */
	private static final String ALREADY_LOGGED = "Period for current date, already exist!";

	private static String dialogMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** A row of the screen's period list (add row first, when there is one). */
	private static View row(Activity screen, int position)
	{
		ListView list = screen.findViewById(R.id.listview_period_log);
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowDate(Activity screen, int position)
	{
		return ((TextView) row(screen, position).findViewById(R.id.textview_period_date)).getText().toString();
	}

	private Activity openSummary() throws Exception
	{
		// Reaches the summary through home's button, following the started intent rather than
		// building the summary directly.
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		home.findViewById(R.id.button_home_period_summary).performClick();
		return open(home, next(home));
	}

	@Test
	public void summaryShowsTheLatestPeriodsTheAverageAndTheTilesAndOpensTheLog() throws Exception
	{
		// Four starts 28 days apart, 98, 70, 42 and 14 days ago, so the average cycle is 28 days.
		for (int daysAgo : new int[]{98, 70, 42, 14})
			addPeriod(0, CalendarViewUtils.addDays(today, -daysAgo));
		Activity summary = openSummary();

		assertEquals("28 days", text(summary, R.id.textview_day));
		// Five rows: the add row plus four periods, newest first, so row 1 is 14 days ago and row
		// 3 is 70 days ago.
		assertEquals(5, ((ListView) summary.findViewById(R.id.listview_period_log)).getAdapter().getCount());
		assertEquals(CalendarViewUtils.getDateString(CalendarViewUtils.addDays(today, -14), true), rowDate(summary, 1));
		assertEquals(CalendarViewUtils.getDateString(CalendarViewUtils.addDays(today, -70), true), rowDate(summary, 3));
		LinearLayout tiles = summary.findViewById(R.id.layout_chart_container);
		// Child 1 of the fifth tile group holds the cycle summary: the last cycle is 42 - 14 = 28
		// days and the period lasts 5 days.
		View cycleTile = ((ViewGroup) tiles.getChildAt(4)).getChildAt(1);
		assertEquals("Last cycle: 28 days\nLast period: 5 days", ((TextView) cycleTile.findViewById(R.id.textview_summary)).getText().toString());

		((ViewGroup) tiles.getChildAt(1)).getChildAt(0).performClick();
		// The first child of the second tile group opens the weight chart.
		Intent chart = next(summary).intent;
		assertEquals(ActivityCharts.class.getName(), chart.getComponent().getClassName());
		assertEquals("weight", chart.getStringExtra("chart_name"));

		// Row 4, the last and oldest period row, opens the full period log, and the banner sits in
		// include_ads.
		row(summary, 4).performClick();
		assertEquals(ActivityPeriodLog.class.getName(), next(summary).intent.getComponent().getClassName());
		assertEquals(View.VISIBLE, summary.findViewById(R.id.include_ads).getVisibility());
		assertTrue(((ViewGroup) summary.findViewById(R.id.include_ads)).getChildAt(0) instanceof PublisherAdView);
	}

	@Test
	public void summaryAddsAPeriodStartButRefusesATakenDateAndOneOverAMonthAhead() throws Exception
	{
		// One start 30 days ago; row 0 of the list is the add row.
		addPeriod(0, CalendarViewUtils.addDays(today, -30));
		Activity summary = openSummary();

		row(summary, 0).performClick();
		// The taken date gives the already-exist message and a date 31 days ahead gives the
		// too-far alert; neither adds a period.
		pickDate(CalendarViewUtils.addDays(today, -30));
		assertEquals(ALREADY_LOGGED, dialogMessage());
		row(summary, 0).performClick();
		pickDate(CalendarViewUtils.addDays(today, 31));
		assertEquals(summary.getString(R.string.too_far_from_future_period_alert), dialogMessage());
		assertEquals(1, db().getStartPeriodsDesc().size());

		row(summary, 0).performClick();
		// A free date two days ago is stored and becomes row 1, the newest.
		pickDate(CalendarViewUtils.addDays(today, -2));
		assertTrue(db().periodOnDateExists(CalendarViewUtils.addDays(today, -2), 0));
		assertEquals(CalendarViewUtils.getDateString(CalendarViewUtils.addDays(today, -2), true), rowDate(summary, 1));
	}

	@Test
	public void averageCycleFollowsTheIgnoreLessLimit() throws Exception
	{
		// Starts 80, 52, 22 and 10 days ago give cycles of 28, 30 and 12 days; the first average,
		// 29, is (28 + 30) / 2, so the 12-day cycle is left out.
		for (int daysAgo : new int[]{80, 52, 22, 10})
			addPeriod(0, CalendarViewUtils.addDays(today, -daysAgo));
		ActivityController<ActivityPeriodSummary> summary = Robolectric.buildActivity(ActivityPeriodSummary.class).setup();
		assertEquals("29 days", text(summary.get(), R.id.textview_day));

		// With the ignore limit set to 10, the 12-day cycle counts: (28 + 30 + 12) / 3 = 23.3,
		// shown as 23; pause and resume make the screen recompute.
		DbInfo.setIgnoreLessCycleDays(10, false);
		summary.pause().resume();
		assertEquals("23 days", text(summary.get(), R.id.textview_day));
	}

	@Test
	public void logAddsAPeriodStartAndALongPressDeletesIt() throws Exception
	{
		// Starts 60 and 30 days ago give one 30-day cycle.
		addPeriod(0, CalendarViewUtils.addDays(today, -60));
		addPeriod(0, CalendarViewUtils.addDays(today, -30));
		Activity log = Robolectric.buildActivity(ActivityPeriodLog.class).setup().get();
		assertEquals("30 days", text(log, R.id.textview_day));

		row(log, 0).performClick();
		// A start two days ago adds a 28-day cycle, so the average becomes (30 + 28) / 2 = 29.
		pickDate(CalendarViewUtils.addDays(today, -2));
		assertEquals(3, db().getStartPeriodsDesc().size());
		assertEquals("29 days", text(log, R.id.textview_day));
		// A type 1 row dated today is added so the delete below can be checked to remove it too.
		addPeriod(1, today);

		View newest = row(log, 1);
		// A long press on the newest row reveals its delete button.
		newest.performLongClick();
		View delete = newest.findViewById(R.id.button_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting removes the start two days ago and the type 1 row and keeps the 30-days-ago
		// period at 5 days, leaving two periods besides the add row and an average back at 30.
		assertFalse(db().periodOnDateExists(CalendarViewUtils.addDays(today, -2), 0));
		assertNull(db().getPeriod("type = 1", null, null));
		assertEquals(5, db().getPeriodForDayAndType(CalendarViewUtils.addDays(today, -30), 0).getPeriodLength());
		assertEquals(2, ((ListView) log.findViewById(R.id.listview_period_log)).getAdapter().getCount() - 1);
		assertEquals("30 days", text(log, R.id.textview_day));
	}

	@Test
	public void liteLogHidesTheFutureAndTheDeluxeChartsAndShowsTheBanner()
	{
		addPeriod(0, CalendarViewUtils.addDays(today, -20));
		// An ad request is created before the log is built; the log then holds a PublisherAdView
		// first in include_ads.
		ApplicationPeriodTrackerLite.createAdRequest();
		Activity log = Robolectric.buildActivity(ActivityPeriodLog.class).setup().get();

		// The lite log hides the future button and the deluxe chart tabs.
		assertEquals(View.GONE, log.findViewById(R.id.button_view_future).getVisibility());
		assertEquals(View.GONE, log.findViewById(R.id.layout_chart_tab_container_deluxe).getVisibility());
		assertTrue(((ViewGroup) log.findViewById(R.id.include_ads)).getChildAt(0) instanceof PublisherAdView);

		// The weight tab shows the download-deluxe layout and the cycle tab hides it again,
		// leaving two children in the lite chart container.
		log.findViewById(R.id.tab_weight).performClick();
		assertEquals(View.VISIBLE, log.findViewById(R.id.layout_download_deluxe).getVisibility());
		log.findViewById(R.id.tab_cycle).performClick();
		assertEquals(View.GONE, log.findViewById(R.id.layout_download_deluxe).getVisibility());
		assertEquals(2, ((ViewGroup) log.findViewById(R.id.layout_chart_content_lite)).getChildCount());
	}
}
