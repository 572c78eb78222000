/*
 * Builds a month grid inside a vertical LinearLayout: a header row, a row of weekday names and one
 * row per week of day cells. showMonth rebuilds the whole grid from scratch whenever goToDate or a
 * month move asks for a redraw. currentDay holds both the month shown and the selected day: the
 * arrows move it by a month, and tapping a cell sets its day of month. Once the cells exist,
 * showMonth calls the subclass's init(), which can add marks through setCellDrawable and
 * setCornerText. Then it selects currentDay's cell, which paints it in the shared selection colour
 * and reports the date to the OnDateSelectedListener.
 */
package com.solberix.tracker.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SkinHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * A month grid: the month name (tap: OnMonthClickedListener) between the arrows to the months
 * before and after, the weekdays (from Monday when the setting says so), and a cell per day. Nothing is drawn until goToDate(..., true)
 * or a move with redraw, so a subclass can prepare its data first; init() then marks the cells.
 */
public abstract class CalendarView extends LinearLayout
{
	public interface OnDateSelectedListener
	{
		void onDateSelected(RelativeLayout cell, int yyyymmdd);
	}

	public interface OnMonthClickedListener
	{
		void onMonthClicked();
	}

	/**
	 * Static, so setSelectedDayColor changes the highlight for every CalendarView, including ones
	 * already shown, the next time they select a cell.
	 */
	private static int selectedDayColor = SkinHelper.theme_natureg_calendarColor;

	protected HashMap<String, Object> periodState;
	// -1 after a move to the month before, 1 to the month after, 0 after a jump
	protected int movement;

	/**
	 * Shared by the header, the cells and the getters; its month is the month drawn and its day is
	 * the selected day.
	 */
	private Calendar currentDay = CommonUtils.getTodayCalendar();
	/**
	 * Holds only real days, in order, and is filled by showMonth; blank filler views are never
	 * added, so a subclass finds day d at index d - 1.
	 */
	private final ArrayList<RelativeLayout> cells = new ArrayList<RelativeLayout>();
	/**
	 * Lets selectCell repaint the previous cell white. It is reset to null on every rebuild
	 * because the old cells are discarded.
	 */
	private RelativeLayout selectedCell;
	private OnDateSelectedListener onDateSelectedListener;
	private OnMonthClickedListener onMonthClickedListener;

	public CalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	protected abstract void init();

	public static void setSelectedDayColor(int color)
	{
		selectedDayColor = color;
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener)
	{
		onDateSelectedListener = listener;
	}

	public void setOnMonthClickedListener(OnMonthClickedListener listener)
	{
		onMonthClickedListener = listener;
	}

	public int getCurrentYear()
	{
		return (currentDay.get(Calendar.YEAR));
	}

	public int getCurrentMonth()
	{
		return (currentDay.get(Calendar.MONTH));
	}

	public int getDaysInCurrentMonth()
	{
		return (currentDay.getActualMaximum(Calendar.DATE));
	}

	public int getCurrentYyyymmdd()
	{
		return (CalendarViewUtils.getYyyymmddFromCalendar(currentDay));
	}

	// The day cells of the month shown: cell i is day i + 1.
	public ArrayList<RelativeLayout> getCells()
	{
		return (cells);
	}

	public void setCurrentDay(Calendar day)
	{
		// The Calendar is cloned so that later month moves, which change currentDay in place,
		// never alter the caller's object.
		currentDay = (Calendar) day.clone();
	}

	public void goToDate(Calendar day, boolean redraw)
	{
		setCurrentDay(day);
		// Subclasses read movement in init(); a jump always counts as 0, even when it lands on the
		// next month.
		movement = 0;

		if (redraw)
			showMonth();
	}

	public void prevMonth(boolean redraw)
	{
		moveMonth(-1, redraw);
	}

	public void nextMonth(boolean redraw)
	{
		moveMonth(1, redraw);
	}

	// The same day in the other month, or its last day when the month is shorter.
	private void moveMonth(int months, boolean redraw)
	{
		// Calendar.add keeps the month valid by clamping the day, e.g. March 31 minus one month
		// gives February 28 or 29. This keeps the selection index in showMonth within range.
		currentDay.add(Calendar.MONTH, months);
		// Set before showMonth so that init() sees which way the calendar moved.
		movement = months;

		if (redraw)
			showMonth();
	}

	private void showMonth()
	{
		// Every view is removed and cells is cleared before building, so repeated redraws do not
		// stack grids or keep stale cells.
		removeAllViews();
		cells.clear();
		selectedCell = null;

		// Header weights come from addHeaderText, so the two arrows and the title share the width
		// 1:5:1.
		LinearLayout header = addRow(getPixelWithDensity(40));
		addHeaderText(header, "<").setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				prevMonth(true);
			}
		});
		addHeaderText(header, CalendarViewUtils.getMonth(getCurrentMonth()).toUpperCase() + " " + getCurrentYear()).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (onMonthClickedListener != null)
					onMonthClickedListener.onMonthClicked();
			}
		});
		addHeaderText(header, ">").setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nextMonth(true);
			}
		});

		// A clone set to the 1st of the month, so currentDay keeps the selected day.
		Calendar day = (Calendar) currentDay.clone();
		day.set(Calendar.DATE, 1);
		int firstWeekday = (ApplicationPeriodTrackerLite.isMonSunCalendar() ? Calendar.MONDAY : Calendar.SUNDAY);
		// Counts the blank cells before day 1. Example: a month starting on a Wednesday
		// (DAY_OF_WEEK 4) with a Monday-first week (2) gives (4 - 2 + 7) % 7 = 2; with a
		// Sunday-first week (1) it gives 3. The + 7 keeps the result non-negative.
		int offset = (day.get(Calendar.DAY_OF_WEEK) - firstWeekday + 7) % 7;
		SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
		LinearLayout weekdays = addRow(LayoutParams.WRAP_CONTENT);
		Calendar weekday = (Calendar) day.clone();
		// Steps back to the date in the first column, usually in the month before, so the seven
		// names start on the chosen first weekday. Only the names are used, not the dates.
		weekday.add(Calendar.DATE, -offset);

		for (int i = 0; i < 7; i++, weekday.add(Calendar.DATE, 1))
		{
			TextView name = new TextView(getContext());
			name.setText(weekdayFormat.format(weekday.getTime()));
			name.setGravity(Gravity.CENTER);
			weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}

		int today = CommonUtils.getTodayYyyyMmDd();
		int days = getDaysInCurrentMonth();

		// Adds rows until every cell is covered. Example: offset 2 and 31 days need 33 cells, so
		// rows 0 to 4 are built (5 rows), and the last row ends with two blanks.
		for (int row = 0; row * 7 < offset + days; row++)
		{
			LinearLayout week = addRow(getPixelWithDensity(46));

			for (int column = 0; column < 7; column++)
			{
				// Maps the grid position to a day. With offset 2, row 0 column 0 gives -1 (blank),
				// and column 2 gives 1.
				int dayOfMonth = row * 7 + column - offset + 1;
				LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
				params.setMargins(1, 1, 1, 1);

				if (dayOfMonth < 1 || dayOfMonth > days)
				{
					// An empty View with the same weight keeps the columns aligned; it gets no
					// listener and is not added to cells.
					week.addView(new View(getContext()), params);
					continue;
				}

				// Moved to this day only to compare it with today just below.
				day.set(Calendar.DATE, dayOfMonth);
				final RelativeLayout cell = new RelativeLayout(getContext());
				cell.setBackgroundColor(Color.WHITE);
				cell.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The day is recovered from the cell's position in cells rather than
						// captured, and only the day of month changes, so the month shown stays
						// the same.
						currentDay.set(Calendar.DATE, cells.indexOf(cell) + 1);
						selectCell(cell);
					}
				});

				TextView number = new TextView(getContext());
				number.setText(String.valueOf(dayOfMonth));
				number.setTextColor(0xFF3D0E00);
				// Today's number is bold, compared as a yyyymmdd integer.
				if (CalendarViewUtils.getYyyymmddFromCalendar(day) == today)
					number.setTypeface(null, Typeface.BOLD);
				RelativeLayout.LayoutParams numberParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				numberParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				cell.addView(number, numberParams);

				// The 1 px margins let the grey row background show through as grid lines.
				week.addView(cell, params);
				cells.add(cell);
			}
		}

		// init() runs after all cells exist and before the selection, so the subclass can mark
		// cells before the listener hears about the selected date.
		init();
		// The index is always valid because moveMonth clamps the day to the month's length.
		selectCell(cells.get(currentDay.get(Calendar.DATE) - 1));
	}

	private LinearLayout addRow(int height)
	{
		LinearLayout row = new LinearLayout(getContext());
		row.setBackgroundColor(0xFFE0E0E0);
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, height));

		return (row);
	}

	private TextView addHeaderText(LinearLayout header, String text)
	{
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setTextSize(18);
		view.setGravity(Gravity.CENTER);
		// Titles longer than one character get weight 5 and the single-character arrows get weight
		// 1.
		header.addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, text.length() > 1 ? 5 : 1));

		return (view);
	}

	private void selectCell(RelativeLayout cell)
	{
		// Only the background goes back to white; marks added by the subclass stay on the cell.
		if (selectedCell != null)
			selectedCell.setBackgroundColor(Color.WHITE);

		selectedCell = cell;
		cell.setBackgroundColor(selectedDayColor);

		// The date comes from currentDay, which the tap handler has already updated, so the
		// listener receives the tapped day.
		if (onDateSelectedListener != null)
			onDateSelectedListener.onDateSelected(cell, getCurrentYyyymmdd());
	}

	// ---- Marks in a cell

	protected int getPixelWithDensity(int dp)
	{
		return (CommonUtils.convertToPixels(dp));
	}

	/**
	 * Margins {left, top, right, bottom} in dp. Positions: 2 bottom centre, 4 right middle,
	 * 6 top right, 8 bottom right, any other top left.
	 */
	protected RelativeLayout.LayoutParams getLayoutParams(int position, int[] margins)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// margins must hold at least four dp values in the order left, top, right, bottom; a
		// shorter array throws ArrayIndexOutOfBoundsException.
		params.setMargins(getPixelWithDensity(margins[0]), getPixelWithDensity(margins[1]), getPixelWithDensity(margins[2]), getPixelWithDensity(margins[3]));

		switch (position)
		{
			case 2:
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			case 4:
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				break;
			case 6:
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			case 8:
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			default:
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
		}

		return (params);
	}

	protected void setCellDrawable(RelativeLayout cell, int position, int[] margins, int drawableRes)
	{
		setCellDrawable(cell, position, margins, drawableRes, null);
	}

	protected void setCellDrawable(RelativeLayout cell, int position, int[] margins, int drawableRes, String tag)
	{
		ImageView image = new ImageView(getContext());
		image.setImageResource(drawableRes);
		image.setTag(tag);
		setCellDrawable(cell, getLayoutParams(position, margins), image, tag);
	}

	/**
	 * Adds the view, replacing the cell's view with the same tag. A view as wide as the screen
	 * (a line) runs from its left margin to the cell's right edge.
	 */
	protected void setCellDrawable(RelativeLayout cell, RelativeLayout.LayoutParams params, View view, String tag)
	{
		// findViewWithTag also matches the cell itself and its descendants. A null tag never
		// replaces anything, so untagged marks accumulate on every call.
		View old = (tag == null ? null : cell.findViewWithTag(tag));

		if (old != null)
			cell.removeView(old);

		// MATCH_PARENT is -1, so the second test only catches explicit pixel widths at or above
		// the device width.
		if (params.width == LayoutParams.MATCH_PARENT || params.width >= CommonUtils.getDeviceWidth())
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		cell.addView(view, params);
	}

	// The cycle day in the top left corner, red in a period.
	protected void setCornerText(RelativeLayout cell, int number, boolean periodDay, int textSize, int[] margins)
	{
		TextView text = new TextView(getContext());
		// The fixed tag makes a second call replace the previous corner number instead of adding
		// another one.
		text.setTag("corner_text");
		text.setText(String.valueOf(number));
		text.setTextSize(textSize);
		text.setTextColor(periodDay ? 0xFFD50224 : 0xFF9E9B9B);
		// Position 1 falls to the default case: top left.
		setCellDrawable(cell, getLayoutParams(1, margins), text, "corner_text");
	}
}
