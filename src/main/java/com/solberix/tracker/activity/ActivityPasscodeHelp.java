/*
 * Offers passcode recovery: the secret question shows only while passcode protection is on and a
 * question is stored, and a matching answer displays the stored passcode, anything else the
 * wrong-answer text.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

/**
 * Help on the passcode. While one is set with a secret question, the right answer shows it.
 */
public class ActivityPasscodeHelp extends SuperActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_passcode_help);

		String question = ApplicationPeriodTrackerLite.getSecretQuestion();
		// A passcode set with a blank question leaves nothing to recover, so the section is
		// hidden.
		boolean canRecover = (ApplicationPeriodTrackerLite.isPasswordProtected() && question.length() > 0);

		((TextView) findViewById(R.id.textview_passcode_help_question)).setText(question);
		findViewById(R.id.layout_passcode_help_secret).setVisibility(canRecover ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	public void checkAnswerClick(View v)
	{
		// The answer is trimmed, so spaces around it never matter.
		String answer = ((EditText) findViewById(R.id.edittext_passcode_help_answer)).getText().toString().trim();
		TextView result = findViewById(R.id.textview_passcode_help_result);

		// A blank answer is rejected without calling checkQuestion.
		if (answer.length() > 0 && ApplicationPeriodTrackerLite.checkQuestion(answer))
			result.setText(getString(R.string.activity_passcode_help_passcode, ApplicationPeriodTrackerLite.getPasscode()));
		else
			result.setText(R.string.activity_passcode_help_wrong);
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		// skinName is set first because setBackgroundById picks the backgrounds from it.
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_passcode_help_titlebar);
		setBackgroundById(R.id.button_passcode_help_back);
		setBackgroundById(R.id.button_passcode_help_check);
	}
}
