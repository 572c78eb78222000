/*
 * Security screen whose switch turns passcode protection on by opening ActivitySetPasscode with
 * state 1, or off by clearing the stored password. onResume sets the switch from the stored
 * protection flag while isFromResume is true, so that programmatic change neither starts passcode
 * setup nor clears the password. onPostResume then clears the flag so later user taps act.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class ActivitySecurity extends SuperActivity {

	/**
	 * True only between onResume and onPostResume; switch changes in that window are ignored.
	 */
	private boolean isFromResume;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_security);


		Switch passcode = findViewById(R.id.toggle_password);
		passcode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (!isFromResume) {
					if (isChecked) {
						FirebaseAnalytics.getInstance(ActivitySecurity.this).logEvent("add_passcode", null);
						Intent intent = new Intent(ActivitySecurity.this, ActivitySetPasscode.class);
						intent.putExtra("state", 1);
						// Protection is not turned on here; when this screen resumes after the
						// setup activity, the switch again shows the stored flag.
						startActivity(intent);
					} else {
						ApplicationPeriodTrackerLite.setPasswordProtect(false, "");
					}
				}
			}
		});

	}

	public void backClick(View v) {

		onBackPressed();
	}

	public void passcodeHelpClick(View v) {

		Intent intent = new Intent(this, ActivityPasscodeHelp.class);
		startActivity(intent);

	}

	@Override
	protected void applySkin() {

		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_security_titlebar);
		setBackgroundById(R.id.button_security_back);

	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		isFromResume = true;
		Switch passcode = findViewById(R.id.toggle_password);
		passcode.setChecked(ApplicationPeriodTrackerLite.isPasswordProtected());

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		isFromResume = false;
	}


}
