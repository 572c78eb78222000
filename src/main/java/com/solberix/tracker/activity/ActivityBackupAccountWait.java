/*
 * Keeps a user whose account still awaits activation informed and lets them act on it. Two
 * channels share one message line. Resend replies come back through requestHandler, which picks
 * its text with ActivityGeneralSignup.getReplyError. Login results arrive as UserAccountEngine
 * state broadcasts, and processUserState then reads the engine's status. An active status ends the
 * screen with RESULT_OK; the receiver lives from onCreate to onDestroy.
 */
package com.solberix.tracker.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;

import java.io.UnsupportedEncodingException;

/**
 * The account waits for its activation: the days left, resending the activation e-mail, and a new
 * login once the link was followed, which closes the screen when the account is active.
 */
public class ActivityBackupAccountWait extends SuperActivity
{
	/**
	 * Carries no data itself; each broadcast only signals that UserAccountEngine.getStatus()
	 * should be read again.
	 */
	private final BroadcastReceiver userStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			processUserState();
		}
	};

	/**
	 * Bound to the main looper so the reply can update views; a null error means the server
	 * accepted the resend.
	 */
	private final Handler requestHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			String error = ActivityGeneralSignup.getReplyError(ActivityBackupAccountWait.this, msg);

			showMessage(error != null ? error : getString(R.string.activity_backup_account_wait_sent));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_backup_account_wait);
		showDaysLeft();

		LocalBroadcastManager.getInstance(this).registerReceiver(userStateReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	@Override
	protected void onDestroy()
	{
		// Balances the registration in onCreate; a receiver left registered would keep calling
		// into a destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateReceiver);
		super.onDestroy();
	}

	public void resendClick(View v)
	{
		try
		{
			// The please-wait text goes up before the request, and requestHandler replaces it with
			// the outcome.
			showMessage(getString(R.string.account_please_wait));
			UserAccountEngine.resendActivation(ApplicationPeriodTrackerLite.getEmailForBackup(), requestHandler);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	public void checkClick(View v)
	{
		showMessage(getString(R.string.account_please_wait));
		// No handler is passed: the outcome returns only as a state broadcast to
		// userStateReceiver.
		UserAccountEngine.loginToAccount(ApplicationPeriodTrackerLite.getEmailForBackup(), ApplicationPeriodTrackerLite.getPasswordForBackup());
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	private void processUserState()
	{
		// ACTIVE and INACTIVE are handled first. For any other status an expired activation wins,
		// and only a non-connecting status without expiry reports no connection, so CONNECTING
		// stays silent unless expired.
		UserAccountEngine.User_Status status = UserAccountEngine.getStatus();

		if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE)
		{
			setResult(RESULT_OK);
			finish();
		}
		else if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE)
		{
			// Re-reads activationExpirationDaysLeft so the text shows the field's current value
			// after each inactive reply.
			showDaysLeft();
			showMessage(getString(R.string.activity_backup_account_wait_not_yet));
		}
		else if (ApplicationPeriodTrackerLite.hasActivationExpired())
		{
			showMessage(getString(R.string.activity_backup_account_wait_expired));
		}
		else if (status != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING)
		{
			showMessage(getString(R.string.account_no_connection));
		}
	}

	private void showDaysLeft()
	{
		((TextView) findViewById(R.id.textview_backup_account_wait_text)).setText(getString(R.string.activity_backup_account_wait_text,
				ApplicationPeriodTrackerLite.getEmailForBackup(), UserAccountEngine.activationExpirationDaysLeft));
	}

	private void showMessage(String message)
	{
		((TextView) findViewById(R.id.textview_backup_account_wait_message)).setText(message);
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_backup_account_wait_titlebar);
		setBackgroundById(R.id.button_backup_account_wait_back);
	}
}
