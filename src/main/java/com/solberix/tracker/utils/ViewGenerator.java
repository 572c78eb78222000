/*
 * Inflates a layout without a parent and stores a tag on its root view for later lookup.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ViewGenerator
{
	public static View generateRowViewWithTag(Context context, int layoutId, Object tag)
	{
		View view = LayoutInflater.from(context).inflate(layoutId, null);
		view.setTag(tag);

		return (view);
	}
}
