/*
 * Displays one FAQ question and its answer, taken as given from the intent extras the caller
 * supplies.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

/**
 * One FAQ entry: the "question" and "answer" extras the FAQ list hands over.
 */
public class ActivityFAQAnswer extends SuperActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_faq_answer);

		((TextView) findViewById(R.id.textview_faq_answer_question)).setText(getIntent().getStringExtra("question"));
		((TextView) findViewById(R.id.textview_faq_answer_answer)).setText(getIntent().getStringExtra("answer"));
	}

	@Override
	protected void onResume()
	{
		// Reapplied on every resume, so a skin changed elsewhere shows on return.
		super.onResume();
		applySkin();
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_faq_answer_titlebar);
		setBackgroundById(R.id.button_faq_answer_back);
	}
}
