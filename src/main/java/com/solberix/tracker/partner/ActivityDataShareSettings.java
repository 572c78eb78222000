/*
 * Shows the partner's name and email next to a data-share switch. The switch writes the app mode
 * at once on every toggle, while the name and email are saved only on back. The result compares
 * the mode on leaving with the mode captured in onCreate, so switching off and on again gives
 * RESULT_CANCELED.
 */
package com.solberix.tracker.partner;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * Data share: sharing the cycle with a partner turns the app to data-share mode, and names the
 * partner. Returns RESULT_OK when the mode changed, so that settings closes and the screens reload
 * in the new mode.
 */
public class ActivityDataShareSettings extends SuperActivity
{
	/**
	 * The mode when the screen opened, the only baseline for the result.
	 */
	private int startMode;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_data_share_settings);

		startMode = ApplicationPeriodTrackerLite.getAppMode();
		((EditText) findViewById(R.id.edittext_data_share_partner_name)).setText(ApplicationPeriodTrackerLite.getCompanionPartnerName());
		((EditText) findViewById(R.id.edittext_data_share_partner_email)).setText(ApplicationPeriodTrackerLite.getCompanionPartnerEmail());

		Switch share = findViewById(R.id.toggle_data_share);
		share.setChecked(startMode == ApplicationPeriodTrackerLite.DATA_SHARE_APP_MODE);
		// Writes the mode immediately, so leaving by a path other than onBackPressed keeps the new
		// mode without saving the texts or setting the result.
		share.setOnCheckedChangeListener((button, isChecked) -> ApplicationPeriodTrackerLite.setAppMode(isChecked
				? ApplicationPeriodTrackerLite.DATA_SHARE_APP_MODE : ApplicationPeriodTrackerLite.STANDARD_APP_MODE));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Applied on every resume, so a skin changed elsewhere shows on return.
		applySkin();
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		// Trimmed before saving, so input of only spaces is saved as "".
		ApplicationPeriodTrackerLite.setCompanionPartnerName(((EditText) findViewById(R.id.edittext_data_share_partner_name)).getText().toString().trim());
		ApplicationPeriodTrackerLite.setCompanionPartnerEmail(((EditText) findViewById(R.id.edittext_data_share_partner_email)).getText().toString().trim());
		// Set before super.onBackPressed, which finishes the activity.
		setResult(ApplicationPeriodTrackerLite.getAppMode() != startMode ? RESULT_OK : RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_data_share_titlebar);
		setBackgroundById(R.id.button_data_share_back);
	}
}
