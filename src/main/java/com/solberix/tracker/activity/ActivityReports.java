/*
 * Builds a plain-text report of the logged periods and the daily notes and lets it be sent by
 * e-mail. onResume rebuilds the text each time and keeps it in report, which emailClick sends, so
 * the mail matches what is on screen.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.TranslationHelper;

import java.util.ArrayList;

/**
 * The logged periods and daily notes as plain text, shown and sent by e-mail.
 */
public class ActivityReports extends SuperActivity
{
	private String report;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reports);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();

		report = getReport();
		((TextView) findViewById(R.id.textview_reports_text)).setText(report);
	}

	private String getReport()
	{
		StringBuilder text = new StringBuilder(getString(R.string.activity_reports_periods)).append('\n');

		// One line per period returned by the query: its date, its length and the word for days.
		for (Periods period : ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodsOfTypeBetween(0, 0, PeriodUtils.OPEN_END))
			text.append(CalendarViewUtils.getDateString(period.getYyyymmdd(), true)).append(", ").append(period.getPeriodLength()).append(' ').append(getString(R.string.days)).append('\n');

		text.append('\n').append(getString(R.string.activity_reports_notes)).append('\n');

		for (Ptnotes2 note : Ptnotes2.getPtnotes2Between(0, PeriodUtils.OPEN_END))
		{
			// Only what a note holds is listed: zero weight or temperature and an empty remark are
			// left out, so an otherwise empty note still gets a line with just its date.
			ArrayList<String> parts = new ArrayList<String>();

			addNames(parts, "moods", note.getMoods());
			addNames(parts, "symptoms", note.getSymptoms());
			addNames(parts, "pills", note.getPills());

			if (note.getWeight() > 0)
				parts.add(TemperatureWeightUtils.getWeightStringWithUnit(note.getWeight()));
			if (note.getTemp() > 0)
				parts.add(TemperatureWeightUtils.getTemperatureStringWithUnit(note.getTemp()));
			if (note.getRemark().length() > 0)
				parts.add(note.getRemark());

			text.append(CalendarViewUtils.getDateString(note.getYyyymmdd(), true)).append(": ").append(TextUtils.join(", ", parts)).append('\n');
		}

		return (text.toString());
	}

	// Moods and pills are kept as ids, symptoms as "id:amount"
	private void addNames(ArrayList<String> parts, String table, String ids)
	{
		// E.g. symptoms "4:2,7:1" give ids 4 and 7, each looked up in the given table's name
		// column and translated; blank entries are skipped.
		for (String entry : ids.split(","))
		{
			if (entry.trim().length() > 0)
				parts.add(TranslationHelper.getTranslation(ApplicationPeriodTrackerLite.getDatabaseUtilities().getItemValue(table, "name", entry.split(":")[0]), this));
		}
	}

	public void emailClick(View v)
	{
		// The rfc822 type steers the chooser toward mail apps; the chooser is shown with an empty
		// title.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activity_reports_subject));
		intent.putExtra(Intent.EXTRA_TEXT, report);
		startActivity(Intent.createChooser(intent, ""));
	}

	public void backClick(View v)
	{
		onBackPressed();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_reports_titlebar);
		setBackgroundById(R.id.button_reports_back);
		setBackgroundById(R.id.button_reports_email);
	}
}
