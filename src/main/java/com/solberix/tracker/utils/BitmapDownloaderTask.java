/*
 * Decodes a downscaled Bitmap on a background thread, either from a file path or from a content
 * Uri, and hands it to a Handler as Message.obj. execute takes the height, then the width, then
 * either a path String (PATH) or a Uri followed by a ContentResolver (URI). Both decoders first
 * read only the image bounds, take a sample size from BitmapManipulatorUtil, and then decode at
 * that size. When decoding fails, a null bitmap is what gets sent.
 */
package com.solberix.tracker.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class BitmapDownloaderTask extends AsyncTask<Object, Void, Bitmap> {
	
	private Handler resultHandler;
	
	private int decodeType;
	
	public static final int PATH = 10;
	public static final int URI = 11;
	

	public BitmapDownloaderTask(int type,Handler handler)
	{
		Log.d("BitmapDownloaderTask", "constructor->type"+type);
		decodeType = type;
		resultHandler = handler;
	}
	
	//by default path decoding
	public BitmapDownloaderTask(Handler handler)
	{
		resultHandler = handler;
		decodeType = PATH;
	}
	public void setDecodeType(int type)
	{
		decodeType = type;
	}
	@Override
	protected Bitmap doInBackground(Object... params) {
		Log.d("BitmapDownloaderTask","doInBackground");

		Bitmap bitmap = null;
		
		// Height comes before width, and toString lets either Integer or String arguments through;
		// text that is not a number throws NumberFormatException.
		int reqHeight = Integer.valueOf(params[0].toString());
		int reqWidth = Integer.valueOf(params[1].toString());
		
		// Any type other than PATH, not just URI, takes the Uri branch and its casts.
		if (decodeType == PATH)
		{
			String reqPath = (String)params[2];
			bitmap = decodeSampledBitmapFromResource(reqPath, reqWidth, reqHeight);
		}
		else
		{
			Uri uri = (Uri)params[2];
			ContentResolver resolver = (ContentResolver)params[3];
			bitmap = decodeBitmapFromUri(uri, reqWidth, reqHeight, resolver);
		}

		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		Log.d("BitmapDownloaderTask","onPostExecute->bitmap"+bitmap);

		// With no handler the decoded bitmap is dropped; with one, a message is sent even when the
		// bitmap is null.
		if (resultHandler != null)
		{
			Message msg = resultHandler.obtainMessage();
			msg.obj = bitmap;
			resultHandler.sendMessage(msg);
		}
	}
	
	public Bitmap decodeSampledBitmapFromResource(String imagePath,
			int reqWidth, int reqHeight) {
		
		Bitmap bitmap = null;
		
		if (imagePath != null)
		{
			Log.d("BitmapDownloaderTask","decodeSampledBitmapFromResource->imagePath"+imagePath);
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			File file = new File(imagePath);
			// File.length returns 0 for a file that does not exist, so the check below also skips
			// empty files.
			long bytesNum = file.length();
			
			if (file.exists() && bytesNum > 0)
			{
				try
				{
					// With inJustDecodeBounds set, only outWidth and outHeight are filled in and
					// no pixels are allocated.
					BitmapFactory.decodeFile(imagePath, options);
	
					// Calculate inSampleSize
					options.inSampleSize = BitmapManipulatorUtil.calculateInSampleSize(options, reqWidth, reqHeight);
	
					// Decode bitmap with inSampleSize set
					options.inJustDecodeBounds = false;
					options.inPurgeable = true;
					bitmap = BitmapFactory.decodeFile(imagePath, options);
				}
				catch (OutOfMemoryError error)
				{
					bitmap = null;
					Log.d("BitmapDownloaderTask","decodeSampledBitmapFromResource->out of memory error");
				}
			}
		}
		
		return bitmap;
	
	}
	public Bitmap decodeBitmapFromUri(Uri uri,int reqWidth,int reqHeight,ContentResolver resolver)
	{
		Log.d("BitmapDownloaderTask","decodeBitmapFromUri");
		Bitmap retBitmap = null;
		ParcelFileDescriptor parcelFileDescriptor;
		  // Both decodes read from this one read-only descriptor. If opening or closing it throws
		  // an IOException, the exception is swallowed and null is returned.
		  try {
		      parcelFileDescriptor = resolver.openFileDescriptor(uri, "r");
		      FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		      if (uri != null) {
		    	  // First decode with inJustDecodeBounds=true to check dimensions
			        final BitmapFactory.Options options = new BitmapFactory.Options();
			       
			        options.inJustDecodeBounds = true;
			        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

			        // Calculate inSampleSize
			        options.inSampleSize = BitmapManipulatorUtil.calculateInSampleSize(options, reqWidth, reqHeight);

			        // Decode bitmap with inSampleSize set
			        options.inJustDecodeBounds = false;
			        options.inPurgeable = true;
			        
			        retBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options); 
		      }
		      parcelFileDescriptor.close();
		      
		  } catch (IOException e) {
		      
		  }
		
		return retBitmap;
	}


	
}
