package com.solberix.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.basecamp.turbolinks.TurbolinksSession;
import com.solberix.standin.StandInServer;
import com.solberix.tracker.charts.activity.ChartDataManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NotificationsUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: the statics a process would start with, and following the app from screen to screen. */
final class AppState
{
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	static void reset() throws Exception
	{
		dropRepliesInFlight();
		set(ApplicationPeriodTrackerLite.class, "databaseUtilities", null);
		set(ApplicationPeriodTrackerLite.class, "awsClientManager", null);
		set(ApplicationPeriodTrackerLite.class, "openActivities", 0);
		set(ApplicationPeriodTrackerLite.class, "isApplicationFromBackground", true);
		set(ApplicationPeriodTrackerLite.class, "isHomePageInstanceCreated", false);
		set(UserAccountEngine.class, "status", null);
		set(ChartDataManager.class, "instance", null);
		set(LocalBroadcastManager.class, "mInstance", null);
		UserAccountEngine.userInfo = null;
		ApplicationPeriodTrackerLite.serverType = "Production";
		CommonUtils.developmentServer = null;
		UserAccountEngine.globalCookieManager.getCookieStore().removeAll();
		TurbolinksSession.resetDefault();
		TurboLinksSocialActivity.stopHeartBeatRepeatingTask();
		NotificationsUtils.clearFCMObject();
		ApplicationPeriodTrackerLite.cleanupAdRequests();
		opened.clear();
	}

	/** The stand-in server, which the app reaches as its development server; stop it when done. */
	static StandInServer startServer() throws Exception
	{
		StandInServer server = StandInServer.start();
		CommonUtils.developmentServer = server.getBaseUrl();
		ApplicationPeriodTrackerLite.serverType = "Development";
		return server;
	}

	/** Signs up an account with the profile given ("user[first_name]=Ann&user[age]=30"), activates it if asked and logs in. */
	static void signIn(StandInServer server, String email, String profile, boolean activate) throws Exception
	{
		UserAccountEngine.signup(email, "secret1", "secret1", profile, null);
		waitFor(() -> server.getAccount(email) != null);
		if (activate)
			server.activateAccount(email);
		UserAccountEngine.loginToAccount(email, "secret1");
		waitForLogin();
	}

	/** Waits for the login in flight (signIn's, or the one the app starts with the saved account as it comes to the foreground) to be answered. */
	static void waitForLogin() throws InterruptedException
	{
		waitFor(() -> UserAccountEngine.getStatus() != User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
	}

	/** Destroys the screens open() opened, as leaving them would. */
	static void closeAll()
	{
		for (ActivityController<?> controller : opened)
			controller.pause().stop().destroy();
		opened.clear();
	}

	/** The app's requests (AsyncTasks, run one at a time) that an earlier test left running end, and their replies go with that test's process. */
	private static void dropRepliesInFlight() throws Exception
	{
		FutureTask<Void> last = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(1, TimeUnit.MINUTES);
		Field replies = AsyncTask.class.getDeclaredField("sHandler");
		replies.setAccessible(true);
		if (replies.get(null) != null)
			((Handler) replies.get(null)).removeCallbacksAndMessages(null);
	}

	private static void set(Class<?> owner, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Waits up to a minute (a slow machine) for what another thread does (the splash timer, a network reply), running what it posts to the main thread. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next screen an activity started. */
	static IntentForResult next(final Activity activity) throws InterruptedException
	{
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Opens the screen as the system would for the intent the app started. */
	static Activity open(Activity opener, IntentForResult started) throws Exception
	{
		Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = start(screen, started.intent);
		if (started.requestCode >= 0)
			shadowOf(activity).setCallingActivity(opener.getComponentName());
		return activity;
	}

	/** Starts a screen with the intent, as closeAll() will destroy it. */
	static <T extends Activity> T start(Class<T> screen, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Hands a finished screen's result back to the screen that asked for it. */
	static void returnResult(Activity opener, IntentForResult started, Activity finished)
	{
		shadowOf(opener).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}
}
