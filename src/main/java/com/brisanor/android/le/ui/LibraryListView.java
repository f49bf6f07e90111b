/*
 * A ListView subclass with no added behaviour yet: each constructor calls the empty init hook
 * after super, giving subclasses one place to set the list up.
 */
package com.brisanor.android.le.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class LibraryListView extends ListView {

	
	// ----------------------------------------
	// Init and Layout
	// ----------------------------------------
	
	
	public LibraryListView(Context context) {
		super(context);
		init(null, 0);
	}

	public LibraryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public LibraryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, 0);
	}
	
	/**
	 * Runs from every constructor; nothing here uses its arguments.
	 */
	protected void init(AttributeSet attrs, int defStyle) {
	
	}
	
}
