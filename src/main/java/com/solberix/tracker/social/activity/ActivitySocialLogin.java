package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityGeneralSignup;
import com.solberix.tracker.engines.UserAccountEngine;

/**
 * Login alone, returning RESULT_OK once the account is active. Cancel returns RESULT_CANCELED, or
 * for a TTC chart being shared ("for_ttc") 10000, which ends the sharing there. "presented": opened
 * over the social pages, so its back button reads Cancel.
 */
public class ActivitySocialLogin extends ActivityGeneralSignup
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.textview_general_signup_title)).setText(R.string.account_log_in);
		findViewById(R.id.edittext_general_signup_confirm).setVisibility(View.GONE);
		findViewById(R.id.button_general_signup_signup).setVisibility(View.GONE);

		if (getIntent().getBooleanExtra("presented", false))
			((Button) findViewById(R.id.button_general_signup_back)).setText(R.string.button_cancel);
	}

	@Override
	protected void processInactiveAccount()
	{
		showMessage(getString(R.string.account_not_activated, UserAccountEngine.activationExpirationDaysLeft));
	}

	@Override
	public void onBackPressed()
	{
		setResult(getIntent().getBooleanExtra("for_ttc", false) ? ActivityTTCCategory.RESULT_CANCEL_SHARING : RESULT_CANCELED);
		super.onBackPressed();
	}
}
