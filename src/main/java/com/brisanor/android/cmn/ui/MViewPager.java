package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pager of pages. Pause and resume reach the pages on it (and their zones). A tap that no
 * page takes (a page posts its own tap) asks the listener to switch the navigation.
 */
public class MViewPager extends ViewPager
{
	public interface OnViewPagerListener
	{
		void onViewPagerSwitchNavigationVisibility();
	}

	private OnViewPagerListener mOnViewPagerListener;
	private final GestureDetector mGestureDetector;

	public MViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Returning true on the down lets the detector follow the gesture far enough to
				// confirm a single tap.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				if (mOnViewPagerListener != null)
					mOnViewPagerListener.onViewPagerSwitchNavigationVisibility();
				return true;
			}
		});
	}

	public void setOnViewPagerListener(OnViewPagerListener listener)
	{
		mOnViewPagerListener = listener;
	}

	public void onPause()
	{
		// Only pages the pager holds as children at this moment are reached.
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child instanceof PageView)
				((PageView) child).onPause();
		}
	}

	public void onResume()
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child instanceof PageView)
				((PageView) child).onResume();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean handled = super.onTouchEvent(ev);
		// The detector is called whatever super returned; writing handled first would skip it
		// whenever the pager took the event.
		return mGestureDetector.onTouchEvent(ev) || handled;
	}
}
