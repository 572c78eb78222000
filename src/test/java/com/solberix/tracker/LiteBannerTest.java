package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static com.solberix.tracker.AppState.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberix.tracker.activity.ActivityHome;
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
		AppState.closeAll();
	}

	private static void assertBanner(Activity screen, int containerId)
	{
		ViewGroup container = screen.findViewById(containerId);
		PublisherAdView banner = (PublisherAdView) container.getChildAt(container.getChildCount() - 1);
		assertTrue(banner.isShown());
		assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
	}

	@Test
	public void liteScreensShowTheirBannerAndTheCalendarContentShrinksForIt() throws Exception
	{
		ActivityHome home = AppState.start(ActivityHome.class, new Intent());

		home.calendarClick(null);
		Activity calendar = open(home, next(home));
		assertBanner(calendar, R.id.layout_ads_container);
		assertEquals(CommonUtils.convertToPixels(540 - 50), calendar.findViewById(R.id.layout_calendar_content_container).getLayoutParams().height);
	}
}
