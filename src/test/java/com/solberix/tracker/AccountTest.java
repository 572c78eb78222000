/*
 * Drives the account screens under Robolectric against a StandInServer started for each test. The
 * tests cover sign-up, login, the automatic login on a new start, resending activation and
 * resetting a password, password change and account deletion, backup and restore, the monthly
 * backup, data share mode, logout with device removal, and the social sign-up and login pages.
 * setUp starts the server, and startProcess resets the app's statics and points the development
 * server setting at that server. Tests call startProcess again to act as a new launch of the app.
 * The helpers type into fields and click, and waitFor polls for states that change only after a
 * server reply.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AppState.text;
import static com.solberix.tracker.AppState.type;
import static com.solberix.tracker.AppState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.solberix.standin.StandInServer;
import com.solberix.tracker.activity.ActivityBackup;
import com.solberix.tracker.activity.ActivityBackupAccountWait;
import com.solberix.tracker.activity.ActivityGeneralSignup;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityNewAccount;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.partner.ActivityDataShareSettings;
import com.solberix.tracker.social.activity.ActivitySignupLogin;
import com.solberix.tracker.social.activity.ActivitySocialLogin;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	private static final String EMAIL = "ann@mail.example";

	private StandInServer server;

	@Before
	public void setUp() throws Exception
	{
		// A new server for every test, stopped in tearDown, so accounts and request logs never
		// carry over between tests.
		server = StandInServer.start();
		startProcess();
	}

	/** The statics as a new process of the app has them. */
	private void startProcess() throws Exception
	{
		AppState.reset();
		// Set after the reset, so every simulated launch still talks to this test's server.
		CommonUtils.developmentServer = server.getBaseUrl();
		ApplicationPeriodTrackerLite.serverType = "Development";
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent)
	{
		// setClass retargets any given intent, empty or carrying extras, at the screen to open;
		// setup() runs create, start and resume.
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/** The screen settings' account row opens. */
	private static Activity openAccount(ActivitySettings settings) throws Exception
	{
		settings.findViewById(R.id.layout_settings_account).performClick();
		// AppState.next takes the intent the click started, and AppState.open builds whatever
		// screen it targets, so the caller can check which screen the row chose.
		return AppState.open(settings, AppState.next(settings));
	}

	private void createAccount(String password)
	{
		// Creates the account through the HTTP client directly, without any screen, then has the
		// server activate it.
		new GeneralHttpClient(server.getBaseUrl() + "users.json", "user[email]=" + EMAIL + "&user[password]=" + password + "&user[password_confirmation]=" + password, "POST", "SIGNUP").execute();
		server.activateAccount(EMAIL);
	}

	private static void logIn(Activity screen, String password) throws Exception
	{
		type(screen, R.id.edittext_general_signup_email, EMAIL);
		type(screen, R.id.edittext_general_signup_password, password);
		screen.findViewById(R.id.button_general_signup_login).performClick();
		// The helper waits only until the status leaves CONNECTING, so it serves both wrong and
		// right passwords.
		waitFor(() -> UserAccountEngine.getStatus() != User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
	}

	private static void clickOk() throws Exception
	{
		// Runs the posted main-thread work first so that the confirmation dialog exists before the
		// latest dialog is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void signUpFromSettingsAwaitsActivationAndShowsTheServersErrors() throws Exception
	{
		// With no account yet, the settings account row leads to the sign-up form.
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		Activity signup = openAccount(settings);
		type(signup, R.id.edittext_general_signup_email, EMAIL);
		type(signup, R.id.edittext_general_signup_password, "secret1");
		type(signup, R.id.edittext_general_signup_confirm, "secret1");
		signup.findViewById(R.id.button_general_signup_signup).performClick();
		// Sign-up ends in INACTIVE: the server keeps the account inactive until the link is used,
		// and the form hands over to the wait screen and finishes.
		waitFor(() -> UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_INACTIVE);
		assertFalse(server.getAccount(EMAIL).active);
		assertEquals(ActivityBackupAccountWait.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(signup.isFinishing());
		// The same row now opens the wait screen, which shows the 7 days left to activate.
		Activity wait = openAccount(settings);
		assertTrue(wait instanceof ActivityBackupAccountWait);
		assertEquals("We e-mailed an activation link to " + EMAIL + ". Days left to activate: 7", text(wait, R.id.textview_backup_account_wait_text));

		// Signing up again with the same e-mail shows the server's error text unchanged.
		signup = open(ActivityGeneralSignup.class, new Intent());
		type(signup, R.id.edittext_general_signup_email, EMAIL);
		type(signup, R.id.edittext_general_signup_password, "secret1");
		type(signup, R.id.edittext_general_signup_confirm, "secret1");
		signup.findViewById(R.id.button_general_signup_signup).performClick();
		final Activity again = signup;
		waitFor(() -> text(again, R.id.textview_general_signup_message).equals("E-mail has already been taken."));
		assertEquals("E-mail has already been taken.", text(signup, R.id.textview_general_signup_message));

		// Only the e-mail and the confirmation change, so the password stays secret1 against the
		// confirmation secret2; the server refuses it and creates no account.
		type(signup, R.id.edittext_general_signup_email, "bea@mail.example");
		type(signup, R.id.edittext_general_signup_confirm, "secret2");
		signup.findViewById(R.id.button_general_signup_signup).performClick();
		waitFor(() -> text(again, R.id.textview_general_signup_message).startsWith("Password confirmation"));
		assertEquals("Password confirmation doesn't match password.", text(signup, R.id.textview_general_signup_message));
		assertNull(server.getAccount("bea@mail.example"));
	}

	@Test
	public void logInWithTheRightPasswordReadsTheProfileAndAWrongOneShowsTheError() throws Exception
	{
		createAccount("secret1");
		ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class).setup();
		Activity signup = openAccount(settings.get());
		// A wrong password ends in INVALID and the server's message, and the screen stays open for
		// another try.
		logIn(signup, "wrong1");
		assertEquals(User_Status.PTSGENGINE_USER_STATUS_INVALID, UserAccountEngine.getStatus());
		assertEquals("Invalid e-mail or password.", text(signup, R.id.textview_general_signup_message));

		logIn(signup, "secret1");
		assertEquals(User_Status.PTSGENGINE_USER_STATUS_ACTIVE, UserAccountEngine.getStatus());
		// A successful login stores the unique id the server holds for the account.
		assertEquals(server.getAccount(EMAIL).uniqueId, UserAccountEngine.userInfo.getUniqueID());
		assertTrue(signup.isFinishing());
		// After the resume, the badge is gone because the account is active.
		settings.pause().resume();
		assertEquals(View.GONE, settings.get().findViewById(R.id.badgeview_activate_account).getVisibility());
	}

	@Test
	public void nextStartLogsInByItselfButNotAfterLogout() throws Exception
	{
		createAccount("secret1");
		// The first login is manual; after the simulated restart, ActivityHome logs in by itself,
		// which makes two POST sessions.json requests in the log.
		logIn(open(ActivityGeneralSignup.class, new Intent()), "secret1");
		startProcess();
		Robolectric.buildActivity(ActivityHome.class).setup();
		waitFor(() -> UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE);
		assertEquals(2, server.getRequestLog().stream().filter(line -> line.startsWith("POST sessions.json")).count());

		open(ActivityBackup.class, new Intent()).logoutClick(null);
		// After a logout, a new start sends no login request: the count stays at 2, the status
		// stays LOGGED_OUT and the backup e-mail is empty.
		startProcess();
		Robolectric.buildActivity(ActivityHome.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT, UserAccountEngine.getStatus());
		// The test expects the social state value 7 after logout.
		assertEquals(7, ApplicationPeriodTrackerLite.getSocialState());
		assertEquals("", ApplicationPeriodTrackerLite.getEmailForBackup());
		assertEquals(2, server.getRequestLog().stream().filter(line -> line.startsWith("POST sessions.json")).count());
	}

	@Test
	public void resendActivationAndPasswordResetReachTheServer() throws Exception
	{
		// The account is created but not activated, and saving the e-mail lets the wait screen
		// know which account to resend for.
		new GeneralHttpClient(server.getBaseUrl() + "users.json", "user[email]=" + EMAIL + "&user[password]=secret1&user[password_confirmation]=secret1", "POST", "SIGNUP").execute();
		ApplicationPeriodTrackerLite.saveEmailForBackup(EMAIL);
		ActivityBackupAccountWait wait = open(ActivityBackupAccountWait.class, new Intent());
		wait.resendClick(null);
		waitFor(() -> text(wait, R.id.textview_backup_account_wait_message).equals("The activation e-mail was sent again."));
		assertEquals("The activation e-mail was sent again.", text(wait, R.id.textview_backup_account_wait_message));
		// Two mails: the one sent at sign-up and the resent one.
		assertEquals(2, server.getAccount(EMAIL).mails.size());

		ActivityGeneralSignup signup = open(ActivityGeneralSignup.class, new Intent());
		// An unknown e-mail gets the server's refusal first; then the real e-mail gets a
		// password_reset mail and the confirmation text.
		type(signup, R.id.edittext_general_signup_email, "nobody@mail.example");
		signup.findViewById(R.id.textview_general_signup_forgot).performClick();
		waitFor(() -> text(signup, R.id.textview_general_signup_message).startsWith("There is"));
		assertEquals("There is no account with this e-mail.", text(signup, R.id.textview_general_signup_message));
		type(signup, R.id.edittext_general_signup_email, EMAIL);
		signup.findViewById(R.id.textview_general_signup_forgot).performClick();
		waitFor(() -> server.getAccount(EMAIL).mails.contains("password_reset"));
		waitFor(() -> text(signup, R.id.textview_general_signup_message).startsWith("We e-mailed"));
		assertEquals("We e-mailed you a link to reset your password.", text(signup, R.id.textview_general_signup_message));
	}

	@Test
	public void changePasswordKeepsTheNextLoginWorkingAndDeleteAccountLogsOut() throws Exception
	{
		createAccount("secret1");
		logIn(open(ActivityGeneralSignup.class, new Intent()), "secret1");
		ActivityBackup backup = open(ActivityBackup.class, new Intent());
		type(backup, R.id.edittext_backup_new_password, "secret2");
		backup.changePasswordClick(null);
		waitFor(() -> text(backup, R.id.textview_backup_message).equals("Your password was changed."));
		// Both the server's password and the one stored for the backup change, so the next
		// automatic login uses secret2.
		assertEquals("secret2", server.getAccount(EMAIL).password);
		assertEquals("secret2", ApplicationPeriodTrackerLite.getPasswordForBackup());

		backup.deleteAccountClick(null);
		// Deletion waits for the OK button of the confirmation dialog; the screen then finishes,
		// shows a toast and leaves the app logged out with no stored e-mail.
		clickOk();
		waitFor(backup::isFinishing);
		assertNull(server.getAccount(EMAIL));
		assertEquals("Your account was deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT, UserAccountEngine.getStatus());
		assertEquals("", ApplicationPeriodTrackerLite.getEmailForBackup());
	}

	@Test
	public void backUpNowThenRestoreIntoAnEmptiedDatabase() throws Exception
	{
		createAccount("secret1");
		logIn(open(ActivityGeneralSignup.class, new Intent()), "secret1");
		NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
		// One period and one note dated the next day are the data that must survive the round
		// trip.
		db.insertPeriod(new Periods(0, 0, 20240301, 20240301));
		Ptnotes2 note = new Ptnotes2();
		note.setYyyymmdd(20240302);
		note.setPills("1");
		db.insertNote(note);
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		settings.findViewById(R.id.layout_settings_account).performClick();
		// Backup is opened through settings, keeping the start intent, so its result can be
		// returned to settings later.
		IntentForResult started = AppState.next(settings);
		ActivityBackup backup = (ActivityBackup) AppState.open(settings, started);
		assertEquals("Last backup: never", text(backup, R.id.textview_backup_last));

		backup.backupClick(null);
		waitFor(() -> text(backup, R.id.textview_backup_message).equals("Your data is backed up."));
		assertEquals("Your data is backed up.", text(backup, R.id.textview_backup_message));
		assertFalse(text(backup, R.id.textview_backup_last).endsWith("never"));

		// User data is emptied after the backup, so the restored period and note can only come
		// from the server copy.
		db.emptyUserData();
		backup.restoreClick(null);
		clickOk();
		waitFor(backup::isFinishing);
		// The backup screen's result is delivered to settings, which finishes itself in response.
		AppState.returnResult(settings, started, backup);
		assertTrue(settings.isFinishing());
		assertEquals(1, db.getPeriodsOfTypeBetween(0, 20240301, 20240301).size());
		assertTrue(db.noteOnDateExists(20240302));
	}

	@Test
	public void nextStartBacksUpMonthlyButNotAgainWithinTheMonth() throws Exception
	{
		createAccount("secret1");
		logIn(open(ActivityGeneralSignup.class, new Intent()), "secret1");
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 20240301, 20240301));
		// The restart after a login with data triggers the monthly backup; the server's copy
		// contains the period's date and today's day of year is stored.
		startProcess();
		Robolectric.buildActivity(ActivityHome.class).setup();
		waitFor(() -> !ApplicationPeriodTrackerLite.getLastBackup().equals("never"));
		assertTrue(server.getAccount(EMAIL).backup.contains("20240301"));
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), ApplicationPeriodTrackerLite.getMonthlyBackupDayOfYear());

		// A second start the same day logs in but sends no backup. The sleep leaves time for a
		// late backup request, so the last logged request must still be the login.
		startProcess();
		Robolectric.buildActivity(ActivityHome.class).setup();
		waitFor(() -> UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE);
		Thread.sleep(500);
		List<String> log = server.getRequestLog();
		assertTrue(log.get(log.size() - 1).startsWith("POST sessions.json"));
	}

	@Test
	public void dataShareTurnsTheAppToDataShareMode() throws Exception
	{
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		// Data share is switched on and a partner name is typed; leaving with back returns a
		// result that closes settings and switches the app mode.
		settings.findViewById(R.id.layout_data_share).performClick();
		IntentForResult started = AppState.next(settings);
		Activity share = AppState.open(settings, started);
		share.findViewById(R.id.toggle_data_share).performClick();
		type(share, R.id.edittext_data_share_partner_name, "Sam");
		share.onBackPressed();
		AppState.returnResult(settings, started, share);
		assertTrue(settings.isFinishing());
		assertEquals(ApplicationPeriodTrackerLite.DATA_SHARE_APP_MODE, ApplicationPeriodTrackerLite.getAppMode());
		assertEquals("Sam", ApplicationPeriodTrackerLite.getCompanionPartnerName());

		// Any data change in this mode raises the flag for a later upload.
		ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 20240301, 20240301));
		assertTrue(ApplicationPeriodTrackerLite.getCompanionDataChangesDetectedForUpload());
	}

	@Test
	public void logoutInDataShareModeLogsOutWithNoDeviceRegisteredOrOneTheServerNoLongerHas() throws Exception
	{
		createAccount("secret1");
		// companion mode after a failed login: no profile
		ApplicationPeriodTrackerLite.setAppMode(ApplicationPeriodTrackerLite.COMPANION_APP_MODE);
		logIn(open(ActivityGeneralSignup.class, new Intent()), "wrong1");
		open(ActivityBackup.class, new Intent()).logoutClick(null);
		assertEquals(User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT, UserAccountEngine.getStatus());
		ApplicationPeriodTrackerLite.setAppMode(ApplicationPeriodTrackerLite.STANDARD_APP_MODE);

		logIn(open(ActivityGeneralSignup.class, new Intent()), "secret1");
		// Logged in with data share on, logout waits for the server and requests logout.json.
		open(ActivityDataShareSettings.class, new Intent()).findViewById(R.id.toggle_data_share).performClick();

		open(ActivityBackup.class, new Intent()).logoutClick(null);
		waitFor(() -> UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT);
		assertEquals(User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT, UserAccountEngine.getStatus());
		assertTrue(server.getRequestLog().contains("GET logout.json"));

		// the device is deleted elsewhere: the server refuses its deletion, and the logout goes on
		logIn(open(ActivityGeneralSignup.class, new Intent()), "secret1");
		waitFor(() -> UserAccountEngine.getRemoteDeviceAssignedId() != null);
		// The server forgets the device after the app has its id, so the device deletion is
		// refused; logout must still end in LOGGED_OUT.
		server.getAccount(EMAIL).remoteDevices.clear();
		open(ActivityBackup.class, new Intent()).logoutClick(null);
		waitFor(() -> UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT);
		assertEquals(User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT, UserAccountEngine.getStatus());
	}

	@Test
	public void socialSignupReturnsToTheSocialPagesAndTtcLoginCancelEndsTheSharing() throws Exception
	{
		// The extra marks a sign-up started from the social pages; signupClick then opens
		// ActivityNewAccount.
		ActivitySignupLogin choice = open(ActivitySignupLogin.class, new Intent().putExtra("from_social_signup", true));
		choice.signupClick(null);
		IntentForResult started = AppState.next(choice);
		ActivityGeneralSignup signup = (ActivityGeneralSignup) AppState.open(choice, started);
		assertTrue(signup instanceof ActivityNewAccount);
		type(signup, R.id.edittext_general_signup_email, EMAIL);
		type(signup, R.id.edittext_general_signup_password, "secret1");
		type(signup, R.id.edittext_general_signup_confirm, "secret1");
		signup.findViewById(R.id.button_general_signup_signup).performClick();
		waitFor(signup::isFinishing);
		// Returning the finished sign-up's result makes the choice screen answer RESULT_OK and
		// close.
		AppState.returnResult(choice, started, signup);
		assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
		assertTrue(choice.isFinishing());

		ActivitySocialLogin login = open(ActivitySocialLogin.class, new Intent().putExtra("for_ttc", true));
		logIn(login, "secret1");
		// The account from the sign-up above is not activated, so the TTC login shows the
		// activation message instead of logging in.
		assertEquals("Activate your account with the link we e-mailed you first. Days left: 7", text(login, R.id.textview_general_signup_message));
		login.onBackPressed();
		// Backing out of the TTC login sets the result code 10000.
		assertEquals(10000, shadowOf(login).getResultCode());
	}
}
