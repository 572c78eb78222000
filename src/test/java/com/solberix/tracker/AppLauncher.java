/*
 * Drives the app from its launch activity through every screen it starts, then taps each visible
 * home button and comes back. start() keeps a stack of opener and started-intent pairs. When the
 * current screen finishes, its result goes back to the screen that started it, and that screen
 * becomes current again. Otherwise the next started activity is opened and pushed. show() lays
 * out, prints and saves each screen, numbering the files with the shared screens counter.
 */
package com.solberix.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solberix.standin.StandInServer;
import com.solberix.tracker.activity.ActivityGetStarted;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as a device would, against the stand-in server: `mvn -q test -Dtest=AppLauncher`.
 * Each screen the app opens is printed (class, visible texts) and saved as target/screens/NN-Class.png.
 * On a first start it picks today as the start of the last period, as a user would; from home it opens each
 * screen the home screen offers and goes back home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
	/**
	 * Tried in this order once the walk reaches a screen that starts nothing more. A button that
	 * is not visible there is skipped.
	 */
	private static final int[] HOME_BUTTONS = { R.id.button_home_calendar, R.id.button_home_period_summary, R.id.button_home_settings, R.id.button_home_social, R.id.button_home_ttc_chart };

	/**
	 * Incremented before each file name is built, so files are numbered 01, 02 and so on, in the
	 * order the screens appeared.
	 */
	private int screens;

	@Test
	public void start() throws Exception
	{
		StandInServer server = StandInServer.start();
		try
		{
			// Both statics must be set before the launch activity is built, because setup() runs
			// its onCreate.
			CommonUtils.developmentServer = server.getBaseUrl();
			ApplicationPeriodTrackerLite.serverType = "Development";
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The class comes from the launch intent's component name, so whichever activity the
			// manifest marks as launcher is started; setup() takes it through create, start and
			// resume.
			Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			// Each entry is {opener activity, IntentForResult it started}; the top is the most
			// recent opener.
			Deque<Object[]> openers = new ArrayDeque<Object[]>();
			show(screen);

			while (screen != null)
			{
				// The get-started screen only moves on after a date is confirmed, so that happens
				// before asking what it started.
				if (screen instanceof ActivityGetStarted)
					pickToday(screen);

				// The pop pairs the finished screen with the intent that started it, so
				// returnResult can deliver its result code and data. With an empty stack, the
				// finished screen stays current.
				if (screen.isFinishing() && !openers.isEmpty())
				{
					Object[] opener = openers.pop();
					AppState.returnResult((Activity) opener[0], (IntentForResult) opener[1], screen);
					screen = (Activity) opener[0];
				}

				// next() polls up to 600 times, 100 ms apart; a null means nothing was started,
				// and the screen current then is the one whose home buttons are tried.
				IntentForResult next = AppState.next(screen);
				if (next == null)
					break;

				// Pushed before opening, so the opened screen can be matched to its opener when it
				// finishes.
				openers.push(new Object[] { screen, next });
				screen = AppState.open(screen, next);
				show(screen);
			}

			for (int button : HOME_BUTTONS)
			{
				if (screen.findViewById(button).getVisibility() != View.VISIBLE)
					continue;
				System.out.println("  taps " + ((TextView) screen.findViewById(button)).getText());
				screen.findViewById(button).performClick();
				// The click only records the started intent on the shadow; AppState.open builds
				// that activity. The back press then finishes it, so the home screen stays current
				// for the next button.
				Activity opened = AppState.open(screen, AppState.next(screen));
				show(opened);
				opened.onBackPressed();
				System.out.println("  back to home");
			}
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * The date dialog is confirmed without changing it, so the date it opened on is chosen.
	 */
	private static void pickToday(Activity getStarted)
	{
		getStarted.findViewById(R.id.button_get_started_date).performClick();
		// Runs posted main-thread work so the dialog exists before getLatestDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		System.out.println("  picks today in \"" + getStarted.getString(R.string.activity_get_started_text) + "\" and taps " + picker.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the confirm button posted, so a screen it starts is visible to AppState.next.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void show(Activity activity) throws Exception
	{
		View decor = activity.getWindow().getDecorView();
		// Fixes the window at 480x800 before printing and drawing; without a layout, the views
		// would have no size and the bitmap would stay blank.
		decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		System.out.println("Screen " + activity.getClass().getName());
		printTexts(decor);

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// For example, a third screen of class ActivityHome is saved as
		// target/screens/03-ActivityHome.png, relative to the working directory.
		File file = new File("target/screens", String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  saved " + file);
	}

	/**
	 * Walks depth first in child order. A view that is not shown (itself or an ancestor not
	 * visible) ends that branch, and empty texts are not printed.
	 */
	private static void printTexts(View view)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
