/*
 * Builds a dialog showing a title and message with one neutral OK button; its null listener means
 * pressing it just dismisses the dialog.
 */
package com.solberix.tracker.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class AlertDialogMaker
{
	public static Dialog getNeutralCustomDialog(Context context, String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNeutralButton(android.R.string.ok, null);

		return (builder.create());
	}
}
