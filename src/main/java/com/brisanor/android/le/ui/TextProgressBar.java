/*
 * Compound view that inflates text_progressbar_layout into itself and drives its label and
 * SmoothProgressBar. configure clears both, sets the maximum, then shows the starting progress and
 * text through updateProgress. Later updateProgress calls switch between indeterminate mode for
 * negative progress and determinate mode otherwise.
 */
package com.brisanor.android.le.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisanor.android.le.models.database.Publication;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import sk.brisanor.android.debug.R;

public class TextProgressBar extends LinearLayout {
	
	private TextView mText; 
	public ProgressBar mProgressBar;
	public SmoothProgressBar mSmoothProgressBar;

	public TextView getText() {
		return mText;
	}

	
	
	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public TextProgressBar(Context context) {
		super(context);
		init(null, 0);
	}

	public void configure(int max, int startProgress, String startText)
	{
		reset();
		
		// Setting max before updateProgress means the zero-max guard there keeps this value.
		mSmoothProgressBar.setMax(max);

		updateProgress( max, startProgress, startText, null);		
	}
	
	protected void reset()
	{
		mText.setText("");
		mSmoothProgressBar.setProgress(0);
		// A zero maximum lets the next determinate updateProgress adopt the max it is given.
		mSmoothProgressBar.setMax(0);
	}
	
	/**
	 * A negative progress means the total is unknown and switches to indeterminate mode. The
	 * text is updated in either mode.
	 */
	public void updateProgress(int max, int progress, String detailsString, Publication pub)
	{	
    	//Show indeterminate progress if progress is unknown (negative)
   		if(progress < 0 )
   		{
   			// In indeterminate mode the stored progress value is left as it was.
   			mSmoothProgressBar.setIndeterminate(true);
   		}
   		else
   		{
   			mSmoothProgressBar.setIndeterminate(false);
   			
   			//set max only if it was not set before
   			if(mSmoothProgressBar.getMax() == 0)
   				mSmoothProgressBar.setMax(max);
   			
	   		mSmoothProgressBar.setProgress(progress);   			
   		}
   		
   		mText.setText(detailsString);
	}
	
    protected void init(AttributeSet attrs, int defStyle) {

    	//create layout from xml
    	LayoutInflater layoutInflater = 
    	        (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	layoutInflater.inflate(R.layout.text_progressbar_layout, this, true);
    	
        mText = (TextView)findViewById(R.id.progressbar_text);
        mSmoothProgressBar =  (SmoothProgressBar) findViewById(R.id.smoothProgressBar);
        
    }

}
