/*
 * Decodes an image file off the UI thread, scaled down to roughly a given display size, and
 * reports the bitmap or a failure to a listener on the UI thread. doInBackground reads the image
 * bounds first, picks a sample size from them, then decodes the pixels. onPostExecute or
 * onCancelled then notifies the listener, and clear drops the references, so each run gives one
 * callback.
 */
package com.brisanor.android.cmn.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use BitmapDecodingTask to allocate all of the memory for
 * bitmap decoding off the UI thread.
 */
public class BitmapDecodingTask extends AsyncTask<String, Void, Bitmap>
{
	public static interface BitmapDecodingListener
	{
		void onComplete(Bitmap bitmap);
		void onError(Exception e);
	}
	
	private static final Logger logger = LoggerFactory.getLogger(BitmapDecodingTask.class);
	
	private BitmapDecodingListener mListener;
	private File mFile;
	private Point mDisplay;
	private BitmapFactory.Options mOpts;
	
	public BitmapDecodingTask(BitmapDecodingListener listener, Point display)
	{
		mListener = listener;
		mDisplay = display;
	}
	
	public BitmapDecodingTask(BitmapDecodingListener listener, Point display, BitmapFactory.Options opts)
	{
		mListener = listener;
		mDisplay = display;
		mOpts = opts;
	}
	
	public boolean cancelDecode()
	{
		if(mFile != null)
			logger.debug("Canceling decode of " + mFile.getName());
		else
			logger.debug("Canceling decode task really soon.");
		
        if(mOpts != null)
        	mOpts.requestCancelDecode();
		
		return cancel(true);
	}
	
	@Override
	protected Bitmap doInBackground(String... args)
	{
		if(isCancelled())
			return null;
		
		if(mOpts == null)
			mOpts = new BitmapFactory.Options();
		
		Bitmap result = null;
		// args[0] is the file path; any further arguments are ignored.
		mFile = new File(args[0]);
		
		// Bounds-only pass: fills outWidth and outHeight without allocating pixels, and returns
		// null.
		mOpts.inJustDecodeBounds = true;
		result = BitmapFactory.decodeFile(mFile.getAbsolutePath(), mOpts);
		
		if(isCancelled())
			return null;

		int widthSampleSize = (int)Math.floor((float)mOpts.outWidth / (float)mDisplay.x);
		int heightSampleSize = (int)Math.floor((float)mOpts.outHeight / (float)mDisplay.y);
		
		// Example: a 4000x3000 image on a 1280x800 display gives floor 3 and floor 3, so 3; an
		// image smaller than the display gives 0.
		int finalSampleSize = Math.min(widthSampleSize, heightSampleSize);
		
		// Check if image dimensions are too big and override sampleSize accordingly (0 decodes as 1).
		if((mOpts.outWidth > 2048 || mOpts.outHeight > 2048) && finalSampleSize <= 1)
			finalSampleSize = 2;
			
		mOpts.inSampleSize = finalSampleSize;
		mOpts.inJustDecodeBounds = false;
		
		try 
		{
			result = BitmapFactory.decodeFile(mFile.getAbsolutePath(), mOpts);
		} 
		catch (java.lang.OutOfMemoryError e) 
		{
			// There isn't enough memory to open up this bitmap.
			logger.error("Out of memory exception for file: " + mFile.getName());
			return null;
		}
		return result;
	}
	
	protected void onPostExecute(Bitmap result) 
	{
		if(mListener != null)
		{
			if (result != null) 
				mListener.onComplete(result); 
			else
				mListener.onError(new Exception("Bitmap decoding task failed!"));//only need on place to handle fail situation.
		}
		
		clear();
	}

	protected void onCancelled()
	{
		super.onCancelled();
	}
	
	protected void onCancelled(Bitmap result) 
	{
		super.onCancelled(result);

		// A bitmap finished before cancellation is recycled here, since no listener receives it.
		if(result != null)
		{
			logger.debug("onCanceled of " + mFile.getName() + " and result is not null");
			result.recycle();
		}
		else if(mFile != null)
			logger.debug("onCanceled of " + mFile.getName());
		
		// Cancellation reaches the listener the same way as a failed decode.
		if(mListener != null)
			mListener.onError(new Exception("Bitmap decoding task failed!"));
		
		clear();
	}
	
	
	protected void clear()
	{
		mListener = null;
		mDisplay = null;
		mFile = null;
	}
}
