package com.solberix.tracker.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapManipulatorUtil
{
	// Largest power of two that keeps both sides at least as big as the requested ones.
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;

		while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth)
			inSampleSize *= 2;

		return (inSampleSize);
	}

	// Scales the bitmap down, keeping its proportions, to fit within reqWidth x reqHeight.
	public static Bitmap decodeSampledBitmapFromBitmap(Bitmap bitmap, int reqWidth, int reqHeight)
	{
		float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());

		if (scale >= 1)
			return (bitmap);

		return (Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true));
	}
}
