package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.R;

/**
 * Sign-up alone. From the social pages ("from_social_signup") the new, not yet activated account
 * returns RESULT_OK there, whose pages then offer to resend the activation.
 */
public class ActivityNewAccount extends ActivityGeneralSignup
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.textview_general_signup_title)).setText(R.string.activity_new_account_title);
		findViewById(R.id.button_general_signup_login).setVisibility(View.GONE);
		findViewById(R.id.textview_general_signup_forgot).setVisibility(View.GONE);
	}

	@Override
	protected void processInactiveAccount()
	{
		if (getIntent().getBooleanExtra("from_social_signup", false))
		{
			setResult(RESULT_OK);
			finish();
		}
		else
		{
			super.processInactiveAccount();
		}
	}
}
