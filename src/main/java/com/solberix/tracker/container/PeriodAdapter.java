/*
 * Turns a caller-owned list of Periods into rows, shifting positions by the optional add row at
 * the top and, in summary mode, one trailing full-view row; getItem, getView and the delete tag
 * all map position minus getAddRowCount to a list index. Listeners come from one of two setters,
 * setParameters replaces the list and redraws, while switchToPast, switchToFuture and
 * setCanAddPeriod change state without notifying, so the caller has to call notifyDataSetChanged
 * for them to show.
 */
package com.solberix.tracker.container;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;

/**
 * The period rows of the log and of the summary, newest first: an add row on top when adding is
 * allowed, a row per period start or pregnancy (tag = the Periods; its button_delete, shown by a
 * long press, has the list position as tag) and, in the summary, a "full view" row last. Past
 * rows show the period length and the cycle up to the newer start; future rows only the date.
 */
public class PeriodAdapter extends BaseAdapter
{
	private final Context context;
	private View.OnClickListener addListener;
	private View.OnClickListener rowListener;
	private View.OnClickListener deleteListener;
	private View.OnLongClickListener rowLongListener;
	private View.OnClickListener fullViewListener;
	/**
	 * Starts empty so getCount works before setParameters.
	 */
	private ArrayList<Periods> list = new ArrayList<Periods>();
	private boolean canAddPeriod;
	private boolean isFutureView;
	private boolean onlyOnePregnancy;
	private boolean isInPregnancyMode;
	private boolean isFromSummaryView;

	public PeriodAdapter(Context context)
	{
		this.context = context;
	}

	public void setListeners(View.OnClickListener addListener, View.OnClickListener rowListener, View.OnClickListener deleteListener, View.OnLongClickListener rowLongListener)
	{
		this.addListener = addListener;
		this.rowListener = rowListener;
		this.deleteListener = deleteListener;
		this.rowLongListener = rowLongListener;
	}

	public void setFromSummaryViewListeners(View.OnClickListener addListener, View.OnClickListener fullViewListener, View.OnClickListener rowListener)
	{
		this.addListener = addListener;
		this.fullViewListener = fullViewListener;
		this.rowListener = rowListener;
	}

	public void setIsFromSummaryView(boolean isFromSummaryView)
	{
		this.isFromSummaryView = isFromSummaryView;
	}

	/** Keeps the list itself: the screens refill it and call notifyDataSetChanged. */
	public void setParameters(boolean canAddPeriod, boolean isFutureView, ArrayList<Periods> list, boolean onlyOnePregnancy, boolean isInPregnancyMode)
	{
		this.canAddPeriod = canAddPeriod;
		this.isFutureView = isFutureView;
		this.list = list;
		this.onlyOnePregnancy = onlyOnePregnancy;
		this.isInPregnancyMode = isInPregnancyMode;
		notifyDataSetChanged();
	}

	public void switchToPast()
	{
		isFutureView = false;
	}

	public void switchToFuture()
	{
		isFutureView = true;
	}

	public void setCanAddPeriod(boolean canAddPeriod)
	{
		this.canAddPeriod = canAddPeriod;
	}

	private int getAddRowCount()
	{
		// Adding must be allowed and an add listener set; without the listener no add row appears
		// even when canAddPeriod is true.
		return ((canAddPeriod && addListener != null) ? 1 : 0);
	}

	@Override
	public int getCount()
	{
		// With an add row, 3 periods and summary mode: 1 + 3 + 1 = 5 rows, position 0 add, 1 to 3
		// periods, 4 full view.
		return (getAddRowCount() + list.size() + (isFromSummaryView ? 1 : 0));
	}

	@Override
	public Object getItem(int position)
	{
		int index = position - getAddRowCount();

		// The add and full-view rows map outside the list and give null.
		return ((index >= 0 && index < list.size()) ? list.get(index) : null);
	}

	@Override
	public long getItemId(int position)
	{
		return (position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int index = position - getAddRowCount();

		if (index < 0)
			return (getActionRow(R.string.period_log_add, addListener));

		// index reaches list.size() only in summary mode, since only then does getCount leave a
		// row past the list.
		if (index == list.size())
			return (getActionRow(R.string.period_summary_full_view, fullViewListener));

		Periods period = list.get(index);
		View row = ViewGenerator.generateRowViewWithTag(context, R.layout.list_item_period, period);
		TextView lengthView = (TextView) row.findViewById(R.id.textview_period_length);
		TextView cycleView = (TextView) row.findViewById(R.id.textview_cycle_length);

		((TextView) row.findViewById(R.id.textview_period_date)).setText(CalendarViewUtils.getDateString(period.getYyyymmdd(), true));

		if (period.getType() == 3)
		{
			// With onlyOnePregnancy only the first type-3 row, the latest as the list is newest
			// first, is labelled due; otherwise every pregnancy row is, in pregnancy mode.
			boolean isCurrent = isInPregnancyMode && (!onlyOnePregnancy || index == indexOfLatestPregnancy());
			lengthView.setText(isCurrent ? R.string.period_row_due : R.string.period_row_pregnancy);
		}
		else if (!isFutureView)
		{
			lengthView.setText(getDaysText(period.getPeriodLength()));

			// The neighbour at index - 1 is the newer entry; the cycle length shows only when it
			// is a period start, so the newest row and a row below a pregnancy leave it blank.
			if (index > 0 && list.get(index - 1).getType() == 0)
				cycleView.setText(getDaysText(period.getCycleLength(list.get(index - 1))));
		}

		row.setOnClickListener(rowListener);
		row.setOnLongClickListener(rowLongListener);

		View deleteButton = row.findViewById(R.id.button_delete);
		// The tag is the list index, not the position: with an add row, position 1 is tagged "0".
		deleteButton.setTag(String.valueOf(index));
		deleteButton.setOnClickListener(deleteListener);

		return (row);
	}

	private int indexOfLatestPregnancy()
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).getType() == 3)
				return (i);
		}

		return (-1);
	}

	private String getDaysText(int days)
	{
		// 1 takes the singular resource; 0 and any other count take the plural.
		return (days + " " + context.getString(days == 1 ? R.string.day : R.string.days));
	}

	private View getActionRow(int textId, View.OnClickListener listener)
	{
		View row = ViewGenerator.generateRowViewWithTag(context, R.layout.list_item_period_action, null);
		((TextView) row.findViewById(R.id.textview_period_action)).setText(textId);
		row.setOnClickListener(listener);

		return (row);
	}
}
