/*
 * Handles sign-up, login and password reset for a user who is not signed in. Sign-up and reset
 * requests reply through requestHandler, which turns a successful sign-up into a login with the
 * same fields. Logins report back only as UserAccountEngine state broadcasts, read in
 * processUserState. Outcomes land in the one message line unless the status ends the screen.
 * getReplyError also decodes replies for ActivityBackupAccountWait.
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
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Sign-up and login for a user without an account here (none yet, or logged out). A new account logs
 * in at once, which the server answers as not yet activated: the waiting screen follows. An active
 * login returns RESULT_OK.
 */
public class ActivityGeneralSignup extends SuperActivity
{
	/**
	 * Each broadcast prompts a fresh read of the engine's status rather than carrying one.
	 */
	private final BroadcastReceiver userStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			processUserState(UserAccountEngine.getStatus());
		}
	};

	private final Handler requestHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// msg.obj is a Map holding the raw reply under "input_stream" and the originating
			// request under "request_name".
			String error = getReplyError(ActivityGeneralSignup.this, msg);

			// A successful SIGNUP is followed by an automatic login; any other successful request
			// here is the password reset.
			if (error != null)
				showMessage(error);
			else if (String.valueOf(((Map<?, ?>) msg.obj).get("request_name")).equals("SIGNUP"))
				logIn();
			else
				showMessage(getString(R.string.account_password_reset_sent));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_general_signup);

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
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateReceiver);
		super.onDestroy();
	}

	/**
	 * Null when the account API took the request, else what to show: the server's error_message, or
	 * that the server could not be reached.
	 */
	static String getReplyError(Context context, Message msg)
	{
		try
		{
			// Expects a body like {"response":{"status":...}}; a status of 200 counts as accepted
			// whatever else is present.
			JSONObject response = new JSONObject(((Map<?, ?>) msg.obj).get("input_stream").toString()).getJSONObject("response");

			if (response.getInt("status") == 200)
				return (null);

			// A non-200 response without error_message, or text that fails to parse as JSON, falls
			// through to the no-connection message.
			if (response.has("error_message"))
				return (response.getString("error_message"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return (context.getString(R.string.account_no_connection));
	}

	public void signupClick(View v)
	{
		try
		{
			showMessage(getString(R.string.account_please_wait));
			// The confirmation field goes to the engine as typed, with null as the fourth
			// argument.
			UserAccountEngine.signup(getInput(R.id.edittext_general_signup_email), getInput(R.id.edittext_general_signup_password), getInput(R.id.edittext_general_signup_confirm), null, requestHandler);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	public void loginClick(View v)
	{
		logIn();
	}

	public void forgotPasswordClick(View v)
	{
		try
		{
			showMessage(getString(R.string.account_please_wait));
			UserAccountEngine.requestPassword(getInput(R.id.edittext_general_signup_email), requestHandler);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	private void logIn()
	{
		showMessage(getString(R.string.account_please_wait));
		UserAccountEngine.setIsManualLogin(true);
		UserAccountEngine.loginToAccount(getInput(R.id.edittext_general_signup_email), getInput(R.id.edittext_general_signup_password));
	}

	private void processUserState(UserAccountEngine.User_Status status)
	{
		// CONNECTING leaves the current message in place; statuses not listed fall to default and
		// report no connection.
		switch (status)
		{
			case PTSGENGINE_USER_STATUS_CONNECTING:
				break;
			case PTSGENGINE_USER_STATUS_ACTIVE:
				setResult(RESULT_OK);
				finish();
				break;
			case PTSGENGINE_USER_STATUS_INACTIVE:
				processInactiveAccount();
				break;
			case PTSGENGINE_USER_STATUS_INVALID:
				// Shows the engine's loginError text as it is.
				showMessage(UserAccountEngine.loginError);
				break;
			case PTSGENGINE_USER_STATUS_LOGGED_OUT:
				showMessage(getString(R.string.account_enter_email_password));
				break;
			default:
				showMessage(getString(R.string.account_no_connection));
		}
	}

	/**
	 * The account exists but waits for its activation.
	 */
	protected void processInactiveAccount()
	{
		// This screen finishes, so going back from the waiting screen does not return to sign-up.
		startActivity(new Intent(this, ActivityBackupAccountWait.class));
		finish();
	}

	protected void showMessage(String message)
	{
		((TextView) findViewById(R.id.textview_general_signup_message)).setText(message);
	}

	private String getInput(int editTextId)
	{
		// Leading and trailing whitespace is stripped from each field before use.
		return (((EditText) findViewById(editTextId)).getText().toString().trim());
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_general_signup_titlebar);
		setBackgroundById(R.id.button_general_signup_back);
	}
}
