/*
 * Shows a full-screen splash image and removes it only after start-up has completed and a 1000 ms
 * delay has passed, whichever of the two comes second. Each side records its condition in its flag
 * and calls remove if the other flag is already set. remove takes the fragment out of the content
 * container and then tells a LibraryActivity host to start its UI.
 */
package com.brisanor.android.le.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisanor.android.le.LibraryActivity;

import sk.brisanor.android.debug.R;

public class SplashScreenFragment extends Fragment {

	private ImageView mImageView;
	private boolean isStartUpCompleted = false;
	private boolean isRemoveDelayExpired = false;
	
	private static final int REMOVE_DELAY = 1000;
	
	
	// ----------------------------------------
	// Accessors / Mutators
	// ----------------------------------------
	
	public void startUpCompleted() {
		this.isStartUpCompleted = true;
		
		// Delay has already expired, remove splash screen fragment
		if (this.isRemoveDelayExpired) {
			this.remove();
		}
	}
	
	public void remove() {
		// Without an activity there is no fragment manager, so nothing is removed and startupUI is
		// not called.
		if (getActivity() == null) {
			return;
		}
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		// Removes whatever fragment occupies android.R.id.content; commitAllowingStateLoss lets
		// this run after the activity has saved its state, where commit would throw.
		transaction.remove(getActivity().getSupportFragmentManager().findFragmentById(android.R.id.content)).commitAllowingStateLoss();
		
		// Inform library activity about complete start up
		if ((getActivity() != null) && (getActivity() instanceof LibraryActivity)) {
			((LibraryActivity)getActivity()).startupUI();
		}
	}
		
	// ----------------------------------------
	// Fragment life cycle
	// ----------------------------------------
	
	@Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);    
        // Reloads the drawable so that the resource variant matching the new configuration is
        // used.
        this.updateImageView();
    }
	
	// ----------------------------------------
	// Logic
	// ----------------------------------------
	
	protected void updateImageView() {
		if ((getActivity() != null) && (this.mImageView != null)) {
			this.mImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.splash_screen));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.splash_screen_layout, container, false);		
		this.mImageView = (ImageView)view.findViewById(R.id.splash_screen_image_view);		
		this.updateImageView();
		// Slight delay and then remove splash screen
		Handler handler = new Handler();
		// new Handler() binds to the looper of the thread running onCreateView, so the runnable
		// runs on that thread after REMOVE_DELAY milliseconds.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				isRemoveDelayExpired = true;
				if (isStartUpCompleted) {
					remove();
				}
			}			
		}, SplashScreenFragment.REMOVE_DELAY);
		
		return view;
	}
		
}
