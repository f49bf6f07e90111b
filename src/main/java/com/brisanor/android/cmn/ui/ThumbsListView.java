package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The strip of page thumbnails; a tap on a thumb selects its page.
 */
public class ThumbsListView extends HorizontalListView
{
	/**
	 * Taking attributes lets the strip be inflated from a layout.
	 */
	public ThumbsListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
