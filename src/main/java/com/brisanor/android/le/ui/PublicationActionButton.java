/*
 * A Button that carries a style, applied as visibility and background, plus a public tap callback.
 * LibraryItemView and PreviewDialogFragment invoke that callback from their own click listeners.
 * The buy title joins a localised label with the price value.
 */
package com.brisanor.android.le.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.brisanor.android.le.models.database.Price;

import sk.brisanor.android.debug.R;

public class PublicationActionButton extends Button {
	
	// ----------------------------------------
	// Definitions
	// ----------------------------------------
	
	public enum Style {
		RED, BLACK, WHITE, HIDDEN
	}
	
	public static interface TapCallback {
		public void onTapHandler();
	}
	
	// Properties
	private Style style;
	/**
	 * There is no default; it must be set before a click reaches the listeners that invoke it.
	 */
	public TapCallback tapCallback;

	// Init
	public PublicationActionButton(Context context) {
		super(context);
	}
	
	public PublicationActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public PublicationActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	// ----------------------------------------
	// Configuration
	// ----------------------------------------

	public void setStyle(Style newStyle) {
		// style starts null, so the first call always applies; repeats with the same style do
		// nothing, and visibility set directly on the button is not tracked here.
		if (style != newStyle) {
			style = newStyle;
			
			if (style == Style.HIDDEN) {
				setVisibility(View.INVISIBLE);
			} else {
				setVisibility(View.VISIBLE);
				if (style == Style.RED) {
					setBackgroundResource(R.drawable.red_button);
				} else {
					// BLACK and WHITE both get the black background.
					setBackgroundResource(R.drawable.black_button);
				}
			}
		}
	}
	
	public void setBuyTitleWithPrice(Price price) {
		if (price == null) {
			setText(getResources().getString(com.brisanor.android.cmn.R.string.Library_UnavailableButton_Title));
		} else {
			// The label and price are joined by one space; for example, a label "Buy" and value
			// "2.99" give "Buy 2.99".
			String text = getResources().getString(com.brisanor.android.cmn.R.string.Library_BuyButton_Title) + " " + price.getValue();	
			setText(text);	
		}
		
	}
}
