/*
 * Drives the app's social screens under Robolectric against a local HTTP server that is started
 * for each test, and checks what the screens send to that server and which screens or pages they
 * open. ServedWebView replaces Robolectric's inert WebView. It fetches pages over HTTP, offers
 * redirects to the WebViewClient, and posts its page callbacks to the main looper, so a test must
 * idle the looper before it reads a page's state. Most tests sign an account in, open the hub from
 * the home screen and tap links through the page's WebViewClient. They then count the server's
 * logged requests by prefix. DeviceProvider answers contact queries and a media call.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static com.solberix.tracker.AppState.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.basecamp.turbolinks.TurbolinksSession;
import com.solberix.standin.StandInServer;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityNewAccount;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.social.activity.ActivityAddNewPost;
import com.solberix.tracker.social.activity.ActivityCommunityGuidelines;
import com.solberix.tracker.social.activity.ActivitySignupLogin;
import com.solberix.tracker.social.activity.ActivitySocialLogin;
import com.solberix.tracker.social.activity.ActivityTTCCategory;
import com.solberix.tracker.social.activity.NativeAppInterface;
import com.solberix.tracker.social.activity.SocialGroup;
import com.solberix.tracker.social.activity.TurboLinksActivity;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.utils.AddNewPostManager;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.SocialUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

/**
 * Every test runs with ServedWebView in place of the stock WebView shadow, so any WebView the app
 * creates really fetches the pages it is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialTest.ServedWebView.class)
public class SocialTest
{
	/**
	 * Robolectric's WebView loads nothing: this one fetches its pages from the stand-in server (with the process's
	 * cookies) and reports to its WebViewClient on the main looper, as a WebView does.
	 */
	@Implements(WebView.class)
	public static class ServedWebView extends ShadowWebView
	{
		/**
		 * This is the last address whose response was not a redirect, and getUrl returns it. It
		 * stays null until a fetched page is reported, and non-http loads never change it.
		 */
		private String url;
		/**
		 * This is the text between the page's title tags, or empty when the page has none.
		 */
		private String title;

		@Implementation
		protected void loadUrl(String address)
		{
			// Calling super keeps the shadow's record of loaded URLs, which other tests read. Only
			// http and https addresses are fetched, so javascript: calls are recorded but not run.
			super.loadUrl(address);
			if (address.startsWith("http"))
				fetch(address, null);
		}

		@Implementation
		protected void postUrl(String address, byte[] data)
		{
			// The body is sent as a form post. Unlike loadUrl, nothing is recorded with the base
			// shadow.
			fetch(address, data);
		}

		@Implementation
		protected String getUrl()
		{
			return url;
		}

		@Implementation
		protected String getTitle()
		{
			return title;
		}

		private void fetch(final String address, byte[] data)
		{
			try
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
				// Redirects are not followed by the connection, so report can offer each Location
				// to shouldOverrideUrlLoading first, as a real WebView does.
				connection.setInstanceFollowRedirects(false);
				// Setting doOutput makes HttpURLConnection send a POST instead of a GET.
				if (data != null)
				{
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(data);
					out.close();
				}
				final int status = connection.getResponseCode();
				final String location = connection.getHeaderField("Location");
				// For a status of 400 or more, getInputStream throws, so the body is read from the
				// error stream instead.
				InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
				// The \A delimiter makes the whole stream one token. An empty body has no token
				// and yields "".
				Scanner page = new Scanner(in, "UTF-8").useDelimiter("\\A");
				final String text = page.hasNext() ? page.next() : "";
				// The request runs on the calling thread, but the callbacks only run when the test
				// idles the main looper.
				new Handler(Looper.getMainLooper()).post(() -> report(address, status, location, text));
			}
			catch (Exception e)
			{
				// Any network or read failure is rethrown unchecked and fails the running test.
				throw new RuntimeException(e);
			}
		}

		/**
		 * Delivers one response to the WebViewClient, the way a WebView would for a top-level
		 * navigation.
		 */
		private void report(final String address, int status, String location, String text)
		{
			WebView view = (WebView) realView;
			WebViewClient client = getWebViewClient();
			// With no client, nothing is reported and url and title keep their old values.
			if (client == null)
				return;
			// The client is asked about a redirect target first. If it does not claim the target,
			// the target is fetched as a GET with no body, and the redirect itself produces no
			// callbacks. If it does claim the target, started and finished are still reported for
			// the redirecting address, but url and title stay unchanged.
			if (location != null && !client.shouldOverrideUrlLoading(view, location))
			{
				fetch(location, null);
				return;
			}
			if (location == null)
			{
				url = address;
				// The 7 skips the length of "<title>", so "<title>Chats</title>" gives "Chats".
				title = text.contains("<title>") ? text.substring(text.indexOf("<title>") + 7, text.indexOf("</title>")) : "";
			}
			client.onPageStarted(view, address, null);
			// An error status is reported between started and finished, which is where the tests'
			// 401 handling reacts.
			if (status >= 400)
				client.onReceivedHttpError(view, mainFrame(address), new WebResourceResponse("text/html", "UTF-8", status, "Error", null, null));
			client.onPageFinished(view, address);
		}

		/**
		 * The request always claims to be a main-frame GET with no headers, no redirect and no
		 * gesture, even for a page that was posted.
		 */
		private static WebResourceRequest mainFrame(final String address)
		{
			return new WebResourceRequest()
			{
				public Uri getUrl() { return Uri.parse(address); }
				public boolean isForMainFrame() { return true; }
				public boolean isRedirect() { return false; }
				public boolean hasGesture() { return false; }
				public String getMethod() { return "GET"; }
				public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
			};
		}
	}

	/**
	 * A new server is created in each setUp, so the request logs and accounts of one test never
	 * reach another.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception
	{
		// App state is cleared before the server starts, so nothing from an earlier test points at
		// the old server.
		AppState.reset();
		server = AppState.startServer();
	}

	@After
	public void tearDown()
	{
		// Activities are closed before the server stops, so their pending loads do not hit a dead
		// server.
		AppState.closeAll();
		server.stop();
	}

	private static void idle()
	{
		// This runs the main looper's pending tasks, which is where ServedWebView delivers its
		// page callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TurboLinksSocialActivity openHub() throws Exception
	{
		// Opens the hub the way a user does: it starts the home screen and clicks its social
		// button.
		ActivityHome home = AppState.start(ActivityHome.class, new Intent());
		home.findViewById(R.id.button_home_social).performClick();
		// The intent that home started is launched as the hub activity.
		TurboLinksSocialActivity hub = (TurboLinksSocialActivity) open(home, next(home));
		// Login finishes off the main thread. The idle after it then runs the page callbacks that
		// the hub's loads queued.
		AppState.waitForLogin();
		idle();
		return hub;
	}

	private static WebView page(Activity screen)
	{
		// The hub and pushed pages show their content in the WebView of the activity's default
		// Turbolinks session.
		return TurbolinksSession.getDefault(screen).getWebView();
	}

	private String social(String page)
	{
		return server.getBaseUrl() + "social/" + page;
	}

	private static void tap(WebView view, String link)
	{
		// A tap is simulated by asking the client whether it takes the link. The answer is
		// ignored, so a link the client does not claim is not loaded.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
		idle();
	}

	private static String alertMessage()
	{
		// This throws if no alert has been shown yet.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void assertStarted(Class<?> screen, int requestCode, IntentForResult started)
	{
		// Only the target class and the request code are compared; a plain startActivity is
		// recorded with request code -1.
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
	}

	private int count(String request)
	{
		// Each log line is the method, the path and then the body, so a short prefix counts every
		// call to a page. A prefix that includes the body counts only calls with that exact body.
		int count = 0;
		for (String line : server.getRequestLog())
			if (line.startsWith(request))
				count++;
		return count;
	}

	private boolean logged(String request)
	{
		return count(request) > 0;
	}

	/**
	 * Form fields for the account profile; they give a first name and an age.
	 */
	private static final String ANN = "user[first_name]=Ann&user[age]=30";

	@Test
	public void hubSignsTheWebSessionInWithTheTokenAndShowsTheMenuAndTheFirstTab() throws Exception
	{
		AppState.signIn(server, "ann@mail.example", ANN, true);
		TurboLinksSocialActivity hub = openHub();

		String token = server.getAccount("ann@mail.example").token;
		// The hub signs the web session in by posting the account token, and it names the
		// following page as the place to land afterwards.
		assertTrue(logged("POST social/authenticate.php authentication_token=" + token + "&for_moderator=0&redirect_url=" + social("following.php")));
		WebView menu = hub.findViewById(R.id.webView_menu);
		assertEquals(social("menu.php?can_moderate=0&color=4A8000"), menu.getUrl());
		assertEquals(social("following.php?show_onboarding=1"), page(hub).getUrl());
		assertEquals("Following", page(hub).getTitle());
		// The authentication progress overlay is hidden once the pages have loaded.
		assertEquals(View.GONE, hub.findViewById(R.id.layout_authentication_progress).getVisibility());
		assertTrue(shadowOf(menu).getLastEvaluatedJavascript().contains("remove_highlight_following_tab"));

		// The page's JavaScript bridge relays a message addressed to menu_webview into the menu
		// WebView as a postMessage call.
		NativeAppInterface bridge = (NativeAppInterface) shadowOf(page(hub)).getJavascriptInterface("NativeAppInterface");
		bridge.postMessage("{\"to\":\"menu_webview\",\"body\":\"highlight_chat_tab\"}");
		idle();
		assertEquals("javascript: postMessage ({\"to\":\"menu_webview\",\"body\":\"highlight_chat_tab\"})", shadowOf(menu).getLastEvaluatedJavascript());
		// The heartbeat is sent off the main thread, so the test waits for it to reach the log.
		AppState.waitFor(() -> logged("POST heartbeat"));
		assertTrue(logged("POST heartbeat"));
	}

	@Test
	public void logoutOnThePageLogsTheAccountOutAndTheHubShowsTheLoginPage() throws Exception
	{
		AppState.signIn(server, "ann@mail.example", ANN, true);
		TurboLinksSocialActivity hub = openHub();

		// Logging out from the page first asks for confirmation, and the positive button carries
		// the logout out.
		tap(page(hub), "ptracker://logout");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT, UserAccountEngine.getStatus());
		assertTrue(logged("GET social/login.php?action=logout"));
		// After logout both WebViews reload: the main page is marked as logged out and the menu is
		// loaded again.
		assertEquals(social("following.php?logged_out=1"), page(hub).getUrl());
		assertEquals(social("menu.php?can_moderate=0&color=4A8000"), ((WebView) hub.findViewById(R.id.webView_menu)).getUrl());
	}

	@Test
	public void pageCommandsOpenTheNativeSignUpAndLoginAndHideTheOnboarding() throws Exception
	{
		AppState.signIn(server, "ann@mail.example", ANN, true);
		TurboLinksSocialActivity hub = openHub();

		// This command stores that the feed onboarding was shown and reloads the following page
		// without the onboarding flag.
		tap(page(hub), "ptracker://hide_following_onboarding");
		assertTrue(ApplicationPeriodTrackerLite.hasShownFeedOnboard());
		assertEquals(social("following.php"), page(hub).getUrl());

		tap(page(hub), "ptracker://sign_up");
		IntentForResult signUp = next(hub);
		assertStarted(ActivityNewAccount.class, 2500, signUp);
		assertTrue(signUp.intent.getBooleanExtra("from_social_signup", false));
		tap(page(hub), "ptracker://login_in_or_sign_up");
		assertStarted(ActivitySignupLogin.class, 2500, next(hub));
		tap(page(hub), "ptracker://login_in");
		IntentForResult login = next(hub);
		assertStarted(ActivitySocialLogin.class, 1500, login);
		assertTrue(login.intent.getBooleanExtra("presented", false));

		// Returning RESULT_OK from the login screen makes the hub authenticate the web session
		// again, which makes two authenticate posts in total.
		shadowOf(hub).receiveResult(login.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(2, count("POST social/authenticate.php"));
		assertEquals(social("following.php"), page(hub).getUrl());
	}

	@Test
	public void resendActivationOnThePageReachesTheServerAndShowsItsAlert() throws Exception
	{
		AppState.signIn(server, "bea@mail.example", "", false);
		TurboLinksSocialActivity hub = openHub();
		// An account signed in with false and no profile lands on the following page flagged as
		// inactive.
		assertEquals(social("following.php?inactive=1"), page(hub).getUrl());

		tap(page(hub), "ptracker://resend_activation");
		// Both the mail and the alert arrive asynchronously, so the test waits until the account
		// holds two mails and an alert exists.
		AppState.waitFor(() -> server.getAccount("bea@mail.example").mails.size() == 2 && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("We sent the activation e-mail again to bea@mail.example.", alertMessage());
	}

	@Test
	public void inviteFriendsAsksForContactsAndPostsThemThenShowsTheInvitePage() throws Exception
	{
		// Registers DeviceProvider under the contacts authority, so the app's contact queries
		// reach it.
		Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
		AppState.signIn(server, "ann@mail.example", ANN, true);
		TurboLinksSocialActivity hub = openHub();

		tap(page(hub), "ptracker://invite_friends");
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(hub).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(hub.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The grant is delivered by calling the result method directly with request code 1000.
		hub.onRequestPermissionsResult(1000, new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_GRANTED });
		AppState.waitFor(() -> logged("POST social/show_invite_friends.php"));
		// The single contact is posted as parallel lists, with the @ of the address URL-encoded as
		// %40.
		assertTrue(logged("POST social/show_invite_friends.php emails=cleo%40mail.example&first_names=Cleo&last_names=Diaz"));
		IntentForResult invite = next(hub);
		assertStarted(TurboLinksActivity.class, -1, invite);
		// The invite page opens in a pushed TurboLinksActivity, and its URL carries the same
		// fields as the post.
		assertEquals(social("invite_friends.php?emails=cleo%40mail.example&first_names=Cleo&last_names=Diaz"), invite.intent.getStringExtra("intentUrl"));

		// the contacts change: read again, each contact is sent once
		hub.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		// The change notification alone makes the app read the contacts and post them again.
		AppState.waitFor(() -> count("POST social/show_invite_friends.php") > 1);
		tap(page(hub), "ptracker://invite_friends");
		AppState.waitFor(() -> count("POST social/show_invite_friends.php") > 2);
		// Every post, from either trigger, carries exactly one copy of the one contact, so
		// contacts do not pile up between reads.
		assertEquals(count("POST social/show_invite_friends.php"), count("POST social/show_invite_friends.php emails=cleo%40mail.example&first_names=Cleo&last_names=Diaz"));
	}

	/** The device's contacts (one, with a name and an e-mail address) and its media scanner. */
	public static class DeviceProvider extends ContentProvider
	{
		/**
		 * Any call gets a bundle whose EXTRA_STREAM points at a media image, which is the answer
		 * the image test needs from the media authority.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return scanned;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// Only the /contacts path returns the contact list, with a single lookup key. Every
			// other URI gets the detail rows.
			if (uri.getPath().equals("/contacts"))
			{
				MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Contacts.LOOKUP_KEY });
				contacts.addRow(new Object[] { "cleo" });
				// The notification URI is the contacts authority URI, so the change that the
				// invite test notifies on the contacts URI reaches observers of this cursor.
				contacts.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
				return contacts;
			}
			// The two rows share raw contact 1. The name row carries display text in the shared
			// data column plus given and family names, and the e-mail row leaves the name columns
			// null.
			MatrixCursor data = new MatrixCursor(new String[] { Data.RAW_CONTACT_ID, Data.MIMETYPE, Email.DATA, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME });
			data.addRow(new Object[] { 1, StructuredName.CONTENT_ITEM_TYPE, "Cleo Diaz", "Cleo", "Diaz" });
			data.addRow(new Object[] { 1, Email.CONTENT_ITEM_TYPE, "cleo@mail.example", null, null });
			data.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
			return data;
		}

		@Override
		public String getType(Uri uri)
		{
			// Type lookups and writes are not served: each returns null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	@Test
	public void linksOnAPageOpenAPushedPageTheNativeGuidelinesOrAnOutsideView() throws Exception
	{
		AppState.signIn(server, "ann@mail.example", ANN, true);
		TurboLinksSocialActivity hub = openHub();

		// A link to another social page is pushed as a new TurboLinksActivity rather than loaded
		// in place.
		tap(page(hub), social("chats.php"));
		IntentForResult pushed = next(hub);
		assertStarted(TurboLinksActivity.class, -1, pushed);
		Activity chats = open(hub, pushed);
		idle();
		// The pushed screen's title is taken from the title of the loaded page.
		assertEquals("Chats", AppState.text(chats, R.id.textview_tl_title));

		// The guidelines path opens the native screen, and any other site opens
		// CommonWebViewActivity with the address as external_url.
		tap(page(chats), server.getBaseUrl() + "community-guidelines");
		assertStarted(ActivityCommunityGuidelines.class, -1, next(chats));
		tap(page(chats), "https://www.example.org/");
		IntentForResult outside = next(chats);
		assertStarted(CommonWebViewActivity.class, -1, outside);
		assertEquals("https://www.example.org/", outside.intent.getStringExtra("external_url"));
	}

	@Test
	public void tappedSocialNotificationOpensItsPage() throws Exception
	{
		// The notification payload is stored before the hub starts, as though a push had arrived.
		NotificationsUtils.setFCMDataDetail("type", "post");
		NotificationsUtils.setFCMDataDetail("post_id", "7");
		AppState.signIn(server, "ann@mail.example", ANN, true);
		TurboLinksSocialActivity hub = AppState.start(TurboLinksSocialActivity.class, new Intent().putExtra("from_notification", true));
		AppState.waitForLogin();
		idle();

		// The hub asks the server which page belongs to the notification, and it opens the answer
		// as a pushed page.
		assertTrue(logged("GET social/open_page.php?post_id=7&type=post"));
		assertEquals(social("post.php?post_id=7"), next(hub).intent.getStringExtra("intentUrl"));
		// The payload is cleared once it has been used, so it is not reopened later.
		assertEquals(null, NotificationsUtils.getFCMDataDetail("type"));
	}

	@Test
	public void pageRefusedWith401IsRevisitedThreeTimesThenAlerted() throws Exception
	{
		AppState.signIn(server, "ann@mail.example", ANN, true);
		TurboLinksSocialActivity hub = openHub();
		// Clearing the cookies drops the web session, so social pages answer 401.
		UserAccountEngine.globalCookieManager.getCookieStore().removeAll();

		tap((WebView) hub.findViewById(R.id.webView_menu), social("chats.php"));
		// Four GETs mean the first load plus three retries, after which the hub shows the 401
		// alert instead.
		assertEquals(4, count("GET social/chats.php?show_onboarding=1"));
		assertEquals(hub.getString(R.string.social_401_error), alertMessage());
	}

	@Test
	public void imageUploadOffersGalleryAndCameraAndHandsThePickedImageToThePage() throws Exception
	{
		AppState.signIn(server, "ann@mail.example", ANN, true);
		TurboLinksSocialActivity hub = openHub();
		shadowOf(hub.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PackageManager packages = hub.getPackageManager();
		// The camera feature and a matching capture activity make the chooser offer a camera next
		// to the gallery.
		shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(packages).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// The pictures directory must exist for the camera's output file to be created there.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		// Registers DeviceProvider under the media authority as well, so media calls reach its
		// call method.
		Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);

		// The one-element array lets the lambda hand back the URIs the page receives.
		final Uri[][] picked = new Uri[1][];
		shadowOf(page(hub)).getWebChromeClient().onShowFileChooser(page(hub), uris -> picked[0] = uris, null);
		IntentForResult chooser = next(hub);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());

		Uri image = Uri.parse("content://media/external/images/media/5");
		shadowOf(hub).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
		// A result whose intent has data passes that URI to the page.
		assertEquals(image, picked[0][0]);

		// a camera that answers with an intent without data: the photo is in its output file
		shadowOf(page(hub)).getWebChromeClient().onShowFileChooser(page(hub), uris -> picked[0] = uris, null);
		chooser = next(hub);
		// An empty result intent makes the screen pass the camera output file, which must exist on
		// disk.
		shadowOf(hub).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
		assertTrue(new File(picked[0][0].getPath()).exists());
		// a cancel that reaches the page after it was answered
		shadowOf(hub).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
	}

	/**
	 * Starts a fresh post wizard from the given screen with a fixed message. The manager is a
	 * shared instance, so its parameters are reset first.
	 */
	private AddNewPostManager startPost(Activity chart)
	{
		AddNewPostManager manager = AddNewPostManager.getInstance();
		manager.resetParams();
		manager.setParams(chart, true);
		manager.setMessageParam("Day 14 spike");
		// Each attempt starts the screen for the first step that is still unmet, so the tests call
		// it again after every step they complete.
		manager.attempNewPost();
		return manager;
	}

	private void pickFirstGroup(Activity chart, AddNewPostManager manager) throws Exception
	{
		// The group picker comes first, with request code 6000.
		IntentForResult toGroups = next(chart);
		assertStarted(ActivityTTCCategory.class, 6000, toGroups);
		Activity groups = open(chart, toGroups);
		((ListView) groups.findViewById(R.id.listview_ttc_category)).performItemClick(null, 0, 0);
		// The picker finishes with result code 2000, and its intent carries the chosen group.
		assertEquals(2000, shadowOf(groups).getResultCode());
		// The chosen group is given to the manager by the test itself before the next attempt.
		manager.setGroupParam((SocialGroup) shadowOf(groups).getResultIntent().getSerializableExtra("selected_social_group"));
		manager.attempNewPost();
	}

	@Test
	public void newPostWizardGoesFromGroupToGuidelinesToThePostAndEndsDone() throws Exception
	{
		AppState.signIn(server, "ann@mail.example", ANN, true);
		// This bitmap is the image the new post sends.
		SocialUtility.croppedBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		Activity chart = AppState.start(ActivityHome.class, new Intent());
		AppState.waitForLogin();
		AddNewPostManager manager = startPost(chart);
		pickFirstGroup(chart, manager);

		IntentForResult toGuidelines = next(chart);
		assertStarted(ActivityCommunityGuidelines.class, 4000, toGuidelines);
		// Agreeing to the guidelines lets the next attempt open the post screen with request code
		// 5000.
		open(chart, toGuidelines).findViewById(R.id.button_community_guidelines_agree).performClick();
		manager.attempNewPost();
		IntentForResult toPost = next(chart);
		assertStarted(ActivityAddNewPost.class, 5000, toPost);
		Activity post = open(chart, toPost);
		assertEquals("Trying to conceive", AppState.text(post, R.id.textview_add_new_post_group));
		assertEquals("Day 14 spike", AppState.text(post, R.id.edittext_add_new_post_message));

		post.findViewById(R.id.button_add_new_post_send).performClick();
		AppState.waitFor(post::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		assertEquals(5, manager.getAttemptResult());
		assertEquals(1, server.getAccount("ann@mail.example").postsCount);
		// The body of the logged PUT begins with the token and the group, followed by the image.
		assertTrue(logged("PUT social/new_post.php {authentication_token=" + server.getAccount("ann@mail.example").token + ", group=Trying to conceive, image="));
	}

	@Test
	public void newPostWizardAsksToLogInAndCancelsWithoutAFirstNameAndSkipsGuidelinesForGoodPosters() throws Exception
	{
		Activity chart = AppState.start(ActivityHome.class, new Intent());
		AddNewPostManager manager = startPost(chart);
		pickFirstGroup(chart, manager);
		IntentForResult login = next(chart);
		// Without a signed-in account, the step after choosing a group is the login screen, with
		// request code 2000 and the for_ttc flag.
		assertStarted(ActivitySocialLogin.class, 2000, login);
		assertTrue(login.intent.getBooleanExtra("for_ttc", false));

		// This account has an age but no first name, so the next attempt asks the user to complete
		// the profile.
		AppState.signIn(server, "dan@mail.example", "user[age]=30", true);
		manager.attempNewPost();
		assertEquals(chart.getString(R.string.complete_profile_text), alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Declining that dialog ends the attempt with result 6.
		assertEquals(6, manager.getAttemptResult());

		// The server now gives the account a first name, five posts and a quality score of 1.5.
		// Logging in again loads these into the app.
		server.getAccount("dan@mail.example").firstName = "Dan";
		server.getAccount("dan@mail.example").postsCount = 5;
		server.getAccount("dan@mail.example").qualityScore = 1.5;
		UserAccountEngine.loginToAccount("dan@mail.example", "secret1");
		AppState.waitFor(() -> UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE);
		manager = startPost(chart);
		pickFirstGroup(chart, manager);
		// With those values the wizard goes straight from the group to the post screen and skips
		// the guidelines.
		assertStarted(ActivityAddNewPost.class, 5000, next(chart));
	}
}
