/*
 * Lists the saved pills under an "add/edit pills" row and opens ActivityEditPill for a tapped row.
 * The list is rebuilt from the database in iteratePills on every onResume, so changes made on the
 * edit screen show when the user comes back. Each pill row keeps its Pill as the view tag, which
 * its click listener reads to pass that pill to loadEditPage. The header row passes null, so no
 * pill is put in the extras.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Pill;

import java.util.ArrayList;

public class ActivityOthersPills extends SuperActivity {

	/**
	 * Refilled from the database on each rebuild and cleared first, so repeated resumes do not
	 * duplicate entries.
	 */
	private ArrayList<Pill> pillsList;
	LinearLayout layoutForInflateStatic;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_others_pills);

		pillsList = new ArrayList<Pill>();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// Rebuilt on each resume, including after returning from the edit screen, since that
		// screen is started without waiting for a result.
		iteratePills();
	}
 
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_pills_titlebar);
		setBackgroundById(R.id.button_pills_back);
	}
	
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    public void backClick(View v) {
    	// Marks the result OK before the standard back handling finishes the activity.
    	setResult(RESULT_OK);
		onBackPressed();
    }
    
    public void loadEditPage(Pill pill) {
    	Bundle b = new Bundle();
    	// Without a pill the extras bundle stays empty, so the edit screen gets no selected_pill.
    	if (pill != null) {
	    	b.putParcelable("selected_pill", pill);
    	}
    	
		final Intent i = new Intent();
		i.putExtras(b);
		i.setClass(this, ActivityEditPill.class);
		startActivity(i);
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void iteratePills() {
		layoutForInflateStatic = (LinearLayout)findViewById(R.id.layout_for_inflate_static);
		// Define inflater for static rows
		LayoutInflater inflaterStatic = getLayoutInflater();
		LinearLayout mainStatic = new LinearLayout(this);
		mainStatic.setOrientation(LinearLayout.VERTICAL);
		mainStatic.removeAllViews();
		// Drops the rows from the previous rebuild so they are not stacked under the new ones.
		layoutForInflateStatic.removeAllViews();
		layoutForInflateStatic.addView(mainStatic);

		// First static row, "add/edit pills"
		View rowViewStatic = inflaterStatic.inflate(
				R.layout.list_item_generic, null, true);
		rowViewStatic.setTag("add_edit_pills");
		rowViewStatic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadEditPage(null);
			}
		});
		((TextView) rowViewStatic.findViewById(R.id.textview_generic_name)).
			setText(getString(R.string.add_edit_pills_text));
		((TextView) rowViewStatic.findViewById(R.id.textview_generic_name)).
			setTypeface(null, Typeface.NORMAL);
		mainStatic.addView(rowViewStatic);

		pillsList.clear();
		// Get all pills, and add a row for each one of them
		pillsList.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPills());
		// Separators go only between rows: one after the header, one after each pill, then the
		// last one is removed. With two pills the column is header, separator, pill 1, separator,
		// pill 2.
		if (pillsList.size() > 0) {
			View separatorViewStatic = inflaterStatic.inflate(
					R.layout.separator_line_lightgray, null, true);
			mainStatic.addView(separatorViewStatic);
			for (Pill s : pillsList) {
				rowViewStatic = inflaterStatic.inflate(R.layout.list_item_generic, null,
						true);
				// The Pill rides on the view tag so the listener can read it back from the clicked
				// view.
				rowViewStatic.setTag(s);
				rowViewStatic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Pill pill = (Pill)v.getTag();
						loadEditPage(pill);
					}
				});
				separatorViewStatic = inflaterStatic.inflate(
						R.layout.separator_line_lightgray, null, true);
	
				((TextView) rowViewStatic.findViewById(R.id.textview_generic_name)).
					setText(s.name);
				((TextView) rowViewStatic.findViewById(R.id.textview_generic_name)).
					setTypeface(null, Typeface.NORMAL);
	
				mainStatic.addView(rowViewStatic);
				mainStatic.addView(separatorViewStatic);
			}
			// At this point separatorViewStatic is the one added after the last pill, so removing
			// it leaves no line trailing the list.
			mainStatic.removeView(separatorViewStatic);	
		}
	}
}
