/*
 * Checks that the lite build's secondary screens reached from home each show a banner ad, and that
 * the calendar content is shortened to make room for it. Home's click handlers are called with a
 * null view, and each started screen is opened through AppState, which closeAll tears down after
 * the test. assertBanner reads the last child of the given container as the PublisherAdView and
 * checks its first child's text.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static com.solberix.tracker.AppState.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiteBannerTest
{
	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
	}

	@After
	public void tearDown()
	{
		// Closes the screens opened through AppState after each test, so none outlives it.
		AppState.closeAll();
	}

	private static void assertBanner(Activity screen, int containerId)
	{
		ViewGroup container = screen.findViewById(containerId);
		// The banner is expected as the container's last child; any other view there fails the
		// cast with a ClassCastException.
		PublisherAdView banner = (PublisherAdView) container.getChildAt(container.getChildCount() - 1);
		assertTrue(banner.isShown());
		assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
	}

	@Test
	public void liteScreensShowTheirBannerAndTheCalendarContentShrinksForIt() throws Exception
	{
		// A period that started 20 days ago gives the screens data, and TTC mode is switched on
		// before home starts.
		int start = CalendarViewUtils.addDays(CommonUtils.getTodayYyyyMmDd(), -20);
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, start, start));
		ApplicationPeriodTrackerLite.setTTCModeStatus(true);
		ActivityHome home = AppState.start(ActivityHome.class, new Intent());

		home.calendarClick(null);
		Activity calendar = open(home, next(home));
		assertBanner(calendar, R.id.layout_ads_container);
		// The expected content height is 540 minus 50 for the banner, so 490 before
		// convertToPixels turns it into pixels.
		assertEquals(CommonUtils.convertToPixels(540 - 50), calendar.findViewById(R.id.layout_calendar_content_container).getLayoutParams().height);

		home.settingsClick(null);
		assertBanner(open(home, next(home)), R.id.advertisement_layout);

		home.ttcChartClick(null);
		assertBanner(open(home, next(home)), R.id.include_ads);

		home.periodSummaryClick(null);
		Activity summary = open(home, next(home));
		assertBanner(summary, R.id.include_ads);
		ListView list = summary.findViewById(R.id.listview_period_log);
		// The last list row opens a further screen, which must show its own banner too.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		assertBanner(open(summary, next(summary)), R.id.include_ads);
	}
}
