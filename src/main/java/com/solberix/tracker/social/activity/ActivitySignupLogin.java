/*
 * Offers signup through ActivityNewAccount or login through ActivitySocialLogin, both started for
 * a result. When either comes back with RESULT_OK, this screen passes RESULT_OK on and closes. Any
 * other result leaves it open so the user can try again.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityNewAccount;
import com.solberix.tracker.activity.SuperActivity;

/**
 * The choice between signing up and logging in; returns RESULT_OK when either is done.
 */
public class ActivitySignupLogin extends SuperActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signup_login);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	public void signupClick(View v)
	{
		Intent intent = new Intent(this, ActivityNewAccount.class);
		// Passes the caller's flag on unchanged, using false when the caller did not set it.
		intent.putExtra("from_social_signup", getIntent().getBooleanExtra("from_social_signup", false));
		startActivityForResult(intent, 0);
	}

	public void loginClick(View v)
	{
		startActivityForResult(new Intent(this, ActivitySocialLogin.class), 0);
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Both child screens use request code 0, so only the result code is checked; RESULT_OK
		// from either one ends this screen too.
		if (resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_signup_login_titlebar);
		setBackgroundById(R.id.button_signup_login_back);
	}
}
