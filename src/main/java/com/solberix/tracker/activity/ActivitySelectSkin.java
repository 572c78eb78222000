package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

/**
 * The skins, each a radio button tagged with its name. Only deluxe has skins other than the
 * default (getSkin), so lite shows the deluxe note.
 */
public class ActivitySelectSkin extends SuperActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_skin);

		findViewById(R.id.textview_select_skin_deluxe).setVisibility(ApplicationPeriodTrackerLite.isDeluxeMode() ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	public void selectSkinClick(View v)
	{
		ApplicationPeriodTrackerLite.setSkin((String) v.getTag());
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

		((RadioButton) findViewById(R.id.radiogroup_select_skin).findViewWithTag(skinName)).setChecked(true);
		setBackgroundById(R.id.layout_select_skin_titlebar);
		setBackgroundById(R.id.button_select_skin_back);
	}
}
