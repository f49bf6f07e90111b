package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the publication's topics (table of contents).
 */
public class TopicsListView extends ListView
{
	/**
	 * Taking attributes lets the list be inflated from a layout.
	 */
	public TopicsListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
