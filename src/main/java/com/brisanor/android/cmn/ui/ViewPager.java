package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The reader's pager: support-v4's ViewPager, whose OnPageChangeListener it passes on.
 */
public class ViewPager extends android.support.v4.view.ViewPager
{
	/**
	 * These are the constructors for code and for layout inflation.
	 */
	public ViewPager(Context context)
	{
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
