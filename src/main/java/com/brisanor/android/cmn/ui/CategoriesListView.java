package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The strip of chapter (category) titles; a tap on a title selects its chapter.
 */
public class CategoriesListView extends HorizontalListView
{
	public CategoriesListView(Context context, AttributeSet attrs)
	{
		// The only constructor is the one layout inflation calls.
		super(context, attrs);
	}
}
