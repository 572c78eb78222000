/*
 * Drives the home screen's remote-configured ad teaser and the ad page it opens, under
 * Robolectric. The teaser test sets console values for the message, page url, sponsor url and id,
 * then lets the main looper run and restarts the home so the bubble shows. A tap then starts
 * ActivityCustomHomeAd with both urls as extras and records the id in shared preferences, so the
 * bubble stays hidden. The ad page test builds that activity from such an intent and checks its
 * navigation buttons, back key, share chooser and sponsor button against ShadowWebView history.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.custom_homepage_ad.ActivityCustomHomeAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustomHomeAdTest
{
	private static final String AD_URL = "https://ads.example/spring";
	private static final String SPONSOR_URL = "https://ads.example/advertise";

	@Before
	public void setUp() throws Exception
	{
		AppState.reset();
	}

	@After
	public void tearDown()
	{
		// Republishes the ad id key after each test, so the "spring" id set by the teaser test
		// does not stay in the configuration for later tests.
		publish("custom_home_ad_id", "");
	}

	/** Publishes a value as the console does, and lets the app's next fetch take it. */
	private static void publish(String key, String value)
	{
		FirebaseRemoteConfig.setConsoleValue(key, value);
		// Fetch and activate run in this order; values that are fetched but not activated are not
		// yet returned to the app.
		FirebaseRemoteConfig.getInstance().fetch(0);
		FirebaseRemoteConfig.getInstance().activateFetched();
	}

	private static void restart(ActivityController<ActivityHome> home)
	{
		// Takes the home out of the foreground and back, so its stop and resume callbacks run
		// again; the teaser assertions below change only across such a restart.
		home.pause().stop();
		home.restart().resume();
	}

	private static Bitmap draw(View view)
	{
		// Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
		// out; ARGB_8888 keeps full colour so the pixel comparison is exact.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void homeTeaserOpensTheAdPageAndStaysHiddenAfterTheTap() throws Exception
	{
		FirebaseRemoteConfig.setConsoleValue("custom_home_ad_message", "Spring offers");
		FirebaseRemoteConfig.setConsoleValue("custom_home_ad_url", AD_URL);
		FirebaseRemoteConfig.setConsoleValue("custom_home_ad_sponsor_url", SPONSOR_URL);
		FirebaseRemoteConfig.setConsoleValue("custom_home_ad_id", "spring");
		ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
		ActivityHome home = controller.get();
		// The console values alone do not show the bubble right after setup.
		View bubble = home.findViewById(R.id.layout_home_cha_bubble);
		assertEquals(View.GONE, bubble.getVisibility());

		// Idling the main looper runs the posted work, and the restart after it makes the bubble
		// VISIBLE with the configured message.
		shadowOf(Looper.getMainLooper()).idle();
		restart(controller);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertEquals("Spring offers", text(home, R.id.textview_cha_message));
		shadowOf(Looper.getMainLooper()).idle();
		// Comparing two drawings pixel by pixel needs the NATIVE graphics mode, which renders real
		// pixels; equal bitmaps show that consecutive draws of the teaser match.
		assertTrue(draw(bubble).sameAs(draw(bubble)));

		// Tapping the teaser starts the ad page with the two urls under ad_url and ad_sponsor_url,
		// and hides the bubble at once.
		bubble.performClick();
		IntentForResult toAd = next(home);
		assertEquals(ActivityCustomHomeAd.class.getName(), toAd.intent.getComponent().getClassName());
		assertEquals(AD_URL, toAd.intent.getStringExtra("ad_url"));
		assertEquals(SPONSOR_URL, toAd.intent.getStringExtra("ad_sponsor_url"));
		assertEquals(View.GONE, bubble.getVisibility());

		// After another restart the bubble stays hidden, and the tapped id is kept as a JSON
		// object under CHA_ADUNIT_ID_KEY, here {"spring":true}.
		restart(controller);
		assertEquals(View.GONE, bubble.getVisibility());
		assertEquals("{\"spring\":true}", ApplicationPeriodTrackerLite.getSharedPreferences().getString("CHA_ADUNIT_ID_KEY", ""));
	}

	@Test
	public void adPageFollowsItsHistorySharesTheUrlAndLoadsTheSponsorPage() throws Exception
	{
		Intent intent = new Intent().putExtra("ad_url", AD_URL).putExtra("ad_sponsor_url", SPONSOR_URL);
		// The activity loads ad_url into its WebView on creation; with no history yet, the left
		// button is not clickable.
		Activity ad = Robolectric.buildActivity(ActivityCustomHomeAd.class, intent).setup().get();
		WebView webView = ad.findViewById(R.id.webView_cha_ad);
		ShadowWebView shadowWebView = shadowOf(webView);
		View left = ad.findViewById(R.id.imagebutton_left);
		View right = ad.findViewById(R.id.imagebutton_right);
		assertEquals(AD_URL, shadowWebView.getLastLoadedUrl());
		assertFalse(left.isClickable());

		// Two history entries plus onPageFinished for the second one enable left and leave right
		// disabled, since the page is last in history.
		shadowWebView.pushEntryToHistory(AD_URL);
		shadowWebView.pushEntryToHistory(AD_URL + "/shoes");
		shadowWebView.getWebViewClient().onPageFinished(webView, AD_URL + "/shoes");
		assertTrue(left.isClickable());
		assertFalse(right.isClickable());

		// Left goes back one entry; the buttons update only after onPageFinished is reported for
		// AD_URL, which turns left off and right on.
		left.performClick();
		shadowWebView.getWebViewClient().onPageFinished(webView, AD_URL);
		assertEquals(AD_URL, webView.getUrl());
		assertFalse(left.isClickable());
		assertTrue(right.isClickable());
		// Right goes forward to /shoes, and the back key is consumed (onKeyDown returns true) by
		// stepping the WebView back to AD_URL.
		right.performClick();
		assertEquals(AD_URL + "/shoes", webView.getUrl());
		assertTrue(ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(AD_URL, webView.getUrl());

		// Share starts a chooser whose wrapped EXTRA_INTENT carries the current page url as
		// EXTRA_TEXT.
		ad.findViewById(R.id.button_cha_share).performClick();
		Intent share = shadowOf(ad).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(AD_URL, share.getStringExtra(Intent.EXTRA_TEXT));

		// Advertise here loads the sponsor url into the same WebView.
		ad.findViewById(R.id.button_cha_advertise_here).performClick();
		assertEquals(SPONSOR_URL, shadowWebView.getLastLoadedUrl());
	}
}
