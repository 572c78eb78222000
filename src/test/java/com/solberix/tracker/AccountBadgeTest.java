/*
 * Checks the settings screen's activate-account badge for an account that is signed in but not
 * activated: it is visible at first and hidden once the server activates the account, the app logs
 * in again and settings resumes. The StandInServer is stopped in finally, so a failed assertion
 * does not leave it running.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.next;
import static com.solberix.tracker.AppState.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.solberix.standin.StandInServer;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountBadgeTest
{
	@Test
	public void settingsBadgeShowsWhileTheAccountIsNotActiveAndGoesWhenItIs() throws Exception
	{
		// Static app state is reset first so that earlier tests cannot affect the account status.
		AppState.reset();
		StandInServer server = AppState.startServer();
		try
		{
			AppState.signIn(server, "ann@mail.example", "", false);
			ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
			// The intent home starts is captured and reused, so settings opens exactly as the home
			// button would open it.
			home.settingsClick(null);
			ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class, next(home).intent).setup();
			View badge = settings.get().findViewById(R.id.badgeview_activate_account);
			assertEquals(View.VISIBLE, badge.getVisibility());

			server.activateAccount("ann@mail.example");
			// A fresh login is what picks up the new activation on the server; waitFor polls
			// because the status only changes after the reply.
			UserAccountEngine.loginToAccount("ann@mail.example", "secret1");
			waitFor(() -> UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE);
			// The badge view is looked up once and rechecked after pause and resume, the point
			// where the screen refreshes it in this test.
			settings.pause().resume();
			assertEquals(View.GONE, badge.getVisibility());
		}
		finally
		{
			server.stop();
		}
	}
}
