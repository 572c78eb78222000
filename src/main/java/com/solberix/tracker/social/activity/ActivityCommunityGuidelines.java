/*
 * Shows the guidelines. With "for_ttc" set, an agree button appears: agreeing returns RESULT_OK,
 * while going back returns ActivityTTCCategory.RESULT_CANCEL_SHARING. Without the flag, back just
 * finishes with the default result.
 */
package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * The community guidelines. On the way to a new post ("for_ttc") the user agrees to them (RESULT_OK) or goes back,
 * which cancels the post (10000).
 */
public class ActivityCommunityGuidelines extends SuperActivity
{
	private boolean isForTTC;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_community_guidelines);

		isForTTC = getIntent().getBooleanExtra("for_ttc", false);
		// Outside the sharing flow there is nothing to agree to, so the button is taken out of the
		// layout entirely.
		findViewById(R.id.button_community_guidelines_agree).setVisibility(isForTTC ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	public void agreeClick(View v)
	{
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		// Both the title-bar back button and the system back go through here, so either one
		// cancels the sharing.
		if (isForTTC)
			setResult(ActivityTTCCategory.RESULT_CANCEL_SHARING);
		finish();
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_community_guidelines_titlebar);
		setBackgroundById(R.id.button_community_guidelines_back);
		setBackgroundById(R.id.button_community_guidelines_agree);
	}
}
