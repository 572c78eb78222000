/*
 * Shows a wheel picker of the given labels in an alert dialog with OK and Cancel. The setters must
 * be called before the fragment creates its dialog, since onCreateDialog reads displayValues,
 * selectedValueIndex and wrapSelectorWheel only then. The wheel's value is an index into
 * displayValues, and Cancel leaves selectedValueIndex as it was.
 */
package com.solberix.tracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.NumberPicker;

/**
 * A dialog with one wheel of display values. OK stores the chosen index, then calls the listener,
 * which reads it with getSelectedValueIndex.
 */
public class CustomNumberPickerFragment extends DialogFragment
{
	private Activity activity;
	private DialogInterface.OnClickListener okListener;
	private String[] displayValues;
	private int selectedValueIndex;
	private boolean wrapSelectorWheel = true;

	public CustomNumberPickerFragment(Activity activity, DialogInterface.OnClickListener okListener)
	{
		this.activity = activity;
		this.okListener = okListener;
	}

	public void setDisplayValues(String[] values)
	{
		this.displayValues = values;
	}

	public void setSelectedValueIndex(int index)
	{
		this.selectedValueIndex = index;
	}

	public int getSelectedValueIndex()
	{
		return (selectedValueIndex);
	}

	public void setWrapSelectorWheel(boolean wrap)
	{
		this.wrapSelectorWheel = wrap;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final NumberPicker picker = new NumberPicker(activity);
		// Blocking descendant focus keeps the wheel's text field from taking focus, so no keyboard
		// opens and values can only be scrolled.
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		picker.setMinValue(0);
		// displayValues must be non-null and non-empty; indices run from 0 to length - 1, so three
		// labels give 0 to 2.
		picker.setMaxValue(displayValues.length - 1);
		picker.setDisplayedValues(displayValues);
		picker.setValue(selectedValueIndex);
		// Set after the range, which resets it
		picker.setWrapSelectorWheel(wrapSelectorWheel);

		return (new AlertDialog.Builder(activity)
				.setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						selectedValueIndex = picker.getValue();
						okListener.onClick(dialog, which);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create());
	}
}
