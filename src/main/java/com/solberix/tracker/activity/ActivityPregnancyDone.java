package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PregnancyModeManager;

/**
 * Ends pregnancy mode (ActivityPregnancyMode opens it for a result). The pregnancy stays logged;
 * the period log opens to ask for the first period after it.
 */
public class ActivityPregnancyDone extends SuperActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pregnancy_done);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_pregnancy_done_titlebar);
		setBackgroundById(R.id.button_pregnancy_done_back);
		setBackgroundById(R.id.button_pregnancy_done_end);
	}

	public void endClick(View v)
	{
		PregnancyModeManager.endPregnancyMode();
		setResult(RESULT_OK);
		startActivity(new Intent(this, ActivityPeriodLog.class).putExtra("FROM_PREGNANCY", true));
		finish();
	}

	public void backClick(View v)
	{
		onBackPressed();
	}
}
