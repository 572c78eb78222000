/*
 * Sets or checks the app passcode, chosen by the "state" extra. Setting needs the pin typed twice,
 * then stores it with the secret question and answer used by ActivityPasscodeHelp; checking
 * compares against the stored passcode, counts failed tries and finishes with RESULT_PASSCODE_OK
 * on a match.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

/**
 * The passcode. Extra "state": 1 sets it (with the secret question that recovers it) and returns
 * RESULT_OK; 3 asks for it at start and returns 1222 once it is right.
 */
public class ActivitySetPasscode extends SuperActivity
{
	public static final int STATE_SET = 1;
	public static final int RESULT_PASSCODE_OK = 1222;

	private int state;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_passcode);

		// A missing extra means setting; any value other than STATE_SET checks.
		state = getIntent().getIntExtra("state", STATE_SET);

		((TextView) findViewById(R.id.textview_set_passcode_title)).setText(state == STATE_SET ? R.string.activity_set_passcode_title_set : R.string.activity_set_passcode_title_check);
		findViewById(R.id.layout_set_passcode_new).setVisibility(state == STATE_SET ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	public void okClick(View v)
	{
		String pin = getInput(R.id.edittext_set_passcode_pin);
		TextView message = findViewById(R.id.textview_set_passcode_message);

		// An empty pin is ignored without a message.
		if (pin.length() == 0)
			return;

		if (state == STATE_SET)
		{
			if (!pin.equals(getInput(R.id.edittext_set_passcode_confirm)))
			{
				message.setText(R.string.activity_set_passcode_mismatch);
				return;
			}

			ApplicationPeriodTrackerLite.setPasswordProtect(true, pin);
			ApplicationPeriodTrackerLite.setSecretQuestion(getInput(R.id.edittext_set_passcode_question));
			// Question and answer are trimmed and may be empty; a blank question hides recovery on
			// the help screen.
			ApplicationPeriodTrackerLite.setSecretAnswer(getInput(R.id.edittext_set_passcode_answer));
			setResult(RESULT_OK);
			finish();
		}
		else if (pin.equals(ApplicationPeriodTrackerLite.getPasscode()))
		{
			// A match resets the failed-attempt count.
			ApplicationPeriodTrackerLite.setClearFailedAttempToOpenPasscode();
			setResult(RESULT_PASSCODE_OK);
			finish();
		}
		else
		{
			// Each wrong try adds one to the stored count and shows it, e.g. the third wrong pin
			// shows 3; the field is then cleared.
			int attempts = ApplicationPeriodTrackerLite.getPasscodeAttempsNumber() + 1;

			ApplicationPeriodTrackerLite.setFailedAttemptsToOpenPasscode(attempts);
			message.setText(getString(R.string.activity_set_passcode_wrong, attempts));
			((EditText) findViewById(R.id.edittext_set_passcode_pin)).setText("");
		}
	}

	public void helpClick(View v)
	{
		startActivity(new Intent(this, ActivityPasscodeHelp.class));
	}

	private String getInput(int editTextId)
	{
		// Every input is trimmed, so a pin with spaces around it matches its trimmed form.
		return (((EditText) findViewById(editTextId)).getText().toString().trim());
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_set_passcode_titlebar);
		setBackgroundById(R.id.button_set_passcode_ok);
	}
}
