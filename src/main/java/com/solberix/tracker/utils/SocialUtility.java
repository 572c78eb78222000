package com.solberix.tracker.utils;

import android.graphics.Bitmap;

public class SocialUtility
{
	// The chart image handed from the TTC chart to the new social post.
	public static Bitmap croppedBitmap;
}
