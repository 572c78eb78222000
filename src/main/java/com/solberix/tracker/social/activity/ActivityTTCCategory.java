/*
 * Lists the group names from the social_groups string array. Tapping one returns
 * RESULT_GROUP_SELECTED with a SocialGroup of that name under "selected_social_group". Either back
 * path returns RESULT_CANCEL_SHARING, the same value the guidelines and login screens use to end
 * the sharing flow.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * Picks the community group a new post goes to: result 2000 with "selected_social_group", or 10000 when the user
 * goes back.
 */
public class ActivityTTCCategory extends SuperActivity
{
	public static final int RESULT_GROUP_SELECTED = 2000;
	/**
	 * Shared with the guidelines and login screens as the result meaning the whole sharing flow
	 * stops.
	 */
	public static final int RESULT_CANCEL_SHARING = 10000;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ttc_category);

		// Final so the click listener can read it; the list position indexes straight into this
		// array, e.g. tapping the third row returns groups[2].
		final String[] groups = getResources().getStringArray(R.array.social_groups);
		ListView list = findViewById(R.id.listview_ttc_category);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, groups));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				setResult(RESULT_GROUP_SELECTED, new Intent().putExtra("selected_social_group", new SocialGroup(groups[position])));
				finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	@Override
	public void onBackPressed()
	{
		// Unlike a plain back, this always sets the cancel result, so the caller can tell leaving
		// apart from picking a group.
		setResult(RESULT_CANCEL_SHARING);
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

		setBackgroundById(R.id.layout_ttc_category_titlebar);
		setBackgroundById(R.id.button_ttc_category_back);
	}
}
