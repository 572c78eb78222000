/*
 * Manages the signed-in account and its backups. Backup and restore do their network work on
 * background threads and come back through runOnUiThread. Restore hands the XML to the database
 * importer, which reports through requestHandler. Password change, e-mail reset and account
 * deletion also answer through requestHandler, which routes each reply by request name. Results
 * and progress appear in one message text view.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * The logged-in account: back up now and restore (the database as XML in the backup store), the
 * monthly schedule, the last backup date, change password, change e-mail, log out and delete the
 * account. A restore returns RESTORE_CODE, which closes settings so that the screens show the
 * restored data.
 */
public class ActivityBackup extends SuperActivity
{
	public static final int RESTORE_CODE = 3000;

	/**
	 * Kept until the server confirms the change, so it is saved locally only on success.
	 */
	private String newPassword;

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread, where it can update views.
	 */
	private final Handler requestHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The import result comes as an object whose text is parsed: only "true" (any case)
			// counts as success.
			if (msg.what == GeneralHttpClient.IMPORT_XML_DATABASE)
			{
				processRestore(Boolean.valueOf(msg.obj.toString()));
				return;
			}

			String error = ActivityGeneralSignup.getReplyError(ActivityBackup.this, msg);
			// Every other reply carries a Map that names its request under "request_name".
			String requestName = String.valueOf(((Map<?, ?>) msg.obj).get("request_name"));

			if (error != null)
			{
				showMessage(error);
			}
			else if (requestName.equals("changePassword"))
			{
				ApplicationPeriodTrackerLite.savePasswordForBackup(newPassword);
				showMessage(getString(R.string.activity_backup_password_changed));
			}
			else if (requestName.equals("resetEmail"))
			{
				showMessage(getString(R.string.activity_backup_email_link_sent));
			}
			else
			{
				UserAccountEngine.processLogoutResponse();
				Toast.makeText(ActivityBackup.this, R.string.activity_backup_account_deleted, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_backup);

		((TextView) findViewById(R.id.textview_backup_email)).setText(ApplicationPeriodTrackerLite.getEmailForBackup());
		showLastBackup();

		Switch monthly = findViewById(R.id.toggle_backup_monthly);
		// The schedule is stored as the string "Monthly" or "Manual".
		monthly.setChecked(ApplicationPeriodTrackerLite.getBackupSchedule().equals("Monthly"));
		monthly.setOnCheckedChangeListener((button, isChecked) -> ApplicationPeriodTrackerLite.setBackupSchedule(isChecked ? "Monthly" : "Manual"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	public void backupClick(View v)
	{
		// The XML is built on the UI thread before the upload thread starts; only the upload runs
		// in the background.
		final String xml = ApplicationPeriodTrackerLite.getDatabaseUtilities().databaseToXml();

		showMessage(getString(R.string.account_please_wait));
		new Thread(() ->
		{
			final boolean done = UserAccountEngine.backupNow(xml);

			runOnUiThread(() -> processBackup(done));
		}).start();
	}

	public void restoreClick(View v)
	{
		new AlertDialog.Builder(this)
				.setMessage(R.string.activity_backup_restore_confirm)
				.setNegativeButton(R.string.button_cancel, null)
				.setPositiveButton(R.string.button_ok, (dialog, which) -> restore())
				.show();
	}

	public void changePasswordClick(View v)
	{
		// Stored in a field so the reply handler can save it once the change succeeds.
		newPassword = ((EditText) findViewById(R.id.edittext_backup_new_password)).getText().toString().trim();
		showMessage(getString(R.string.account_please_wait));
		UserAccountEngine.changePassword(newPassword, requestHandler);
	}

	public void resetEmailClick(View v)
	{
		try
		{
			showMessage(getString(R.string.account_please_wait));
			UserAccountEngine.resetEmail(requestHandler);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	public void logoutClick(View v)
	{
		// Logs out locally, with no server reply to wait for.
		UserAccountEngine.logoutFromAccount();
		finish();
	}

	public void deleteAccountClick(View v)
	{
		new AlertDialog.Builder(this)
				.setMessage(R.string.activity_backup_delete_confirm)
				.setNegativeButton(R.string.button_cancel, null)
				.setPositiveButton(R.string.button_ok, (dialog, which) ->
				{
					// A null request means nothing was sent, so the screen shows no connection
					// instead of the wait message.
					NetworkRequest request = UserAccountEngine.deleteAccount(requestHandler);

					showMessage(getString(request != null ? R.string.account_please_wait : R.string.account_no_connection));
				})
				.show();
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	private void restore()
	{
		showMessage(getString(R.string.account_please_wait));
		new Thread(() ->
		{
			// Fetched on the worker thread; null means the download failed.
			final String xml = ApplicationPeriodTrackerLite.getAmazonClientMgr().getBackup();

			runOnUiThread(() ->
			{
				if (xml == null)
					showMessage(getString(R.string.activity_backup_restore_failed));
				else
					ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(new BufferedReader(new StringReader(xml)), requestHandler);
			});
		}).start();
	}

	private void processBackup(boolean done)
	{
		if (done)
		{
			// The last-backup date is refreshed only after a successful upload.
			showLastBackup();
		}

		showMessage(getString(done ? R.string.activity_backup_done : R.string.activity_backup_failed));
	}

	private void processRestore(boolean done)
	{
		if (done)
		{
			// Listeners are told the data changed before the screen closes with RESTORE_CODE.
			DataChangeManager.databaseHasUpdated();
			Toast.makeText(this, R.string.activity_backup_restored, Toast.LENGTH_LONG).show();
			setResult(RESTORE_CODE);
			finish();
		}
		else
		{
			showMessage(getString(R.string.activity_restore_custom_dialog_error_import));
		}
	}

	private void showLastBackup()
	{
		((TextView) findViewById(R.id.textview_backup_last)).setText(getString(R.string.activity_backup_last, ApplicationPeriodTrackerLite.getLastBackup()));
	}

	private void showMessage(String message)
	{
		((TextView) findViewById(R.id.textview_backup_message)).setText(message);
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_backup_titlebar);
		setBackgroundById(R.id.button_backup_back);
	}
}
