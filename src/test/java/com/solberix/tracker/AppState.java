package com.solberix.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Test helpers: the statics a process would start with, and following the app from screen to screen. */
final class AppState
{
	static void reset() throws Exception
	{
		set(ApplicationPeriodTrackerLite.class, "databaseUtilities", null);
		set(ApplicationPeriodTrackerLite.class, "openActivities", 0);
		set(ApplicationPeriodTrackerLite.class, "isApplicationFromBackground", true);
		set(ApplicationPeriodTrackerLite.class, "isHomePageInstanceCreated", false);
		set(UserAccountEngine.class, "status", null);
		UserAccountEngine.userInfo = null;
		ApplicationPeriodTrackerLite.serverType = "Production";
		CommonUtils.developmentServer = null;
	}

	private static void set(Class<?> owner, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Waits up to 5 s for what another thread does (the splash timer, a network reply), running what it posts to the main thread. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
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
		Activity activity = Robolectric.buildActivity(screen, started.intent).setup().get();
		if (started.requestCode >= 0)
			shadowOf(activity).setCallingActivity(opener.getComponentName());
		return activity;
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
