package com.bravedex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar and Action bar management
 */
public class WindowAppearance {

	/**
	 * Hide status bar and action bar
	 * @param context
	 */
	@SuppressLint("InlinedApi")
	public static void hideStatusBar(Context context) {
		// create an immersive experience
		Activity act = (Activity)context;
		if (act != null) {
			Window window = act.getWindow();
			// Below API 16 the system UI visibility flags are unavailable, so window flags are
			// used instead.
			if (Build.VERSION.SDK_INT < 16) {
				// Using deprecated flags to support sdk < 16
				if (window != null) {
					// setFlags(flags, mask): sets FULLSCREEN and LAYOUT_IN_SCREEN and clears the
					// FORCE_NOT_FULLSCREEN that showStatusBar sets.
					window.setFlags(
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
									| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
			} else {
				View decorView = (window != null) ? window.getDecorView() : null;
				if (decorView != null) {
					// LAYOUT_FULLSCREEN lets content draw under the status bar so the layout does
					// not jump when it hides.
					int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
					decorView.setSystemUiVisibility(uiOptions);					
				}
			}
			
			// The action bar is hidden only when the context is a non-null Activity; any other
			// Context type fails the cast first.
			hideActionBar(context);
		}
	}

	/**
	 * Hide action bar
	 * @param context
	 */
	public static void hideActionBar(Context context) {
		Activity act = (Activity)context;
		if (act != null) {
			// Support-library activities keep their bar in getSupportActionBar; the framework
			// getActionBar would return null for them.
			if (act instanceof ActionBarActivity) {
				ActionBar supportActionBar = ((ActionBarActivity) act).getSupportActionBar();
				if (supportActionBar != null) {
					supportActionBar.hide();
				}
			} else {
				android.app.ActionBar actionBar = act.getActionBar();
				if (actionBar != null) {
					actionBar.hide();
				}
			}
		}
	}
	
	/**
	 * Show status bar and action bar
	 * @param context
	 */
	@SuppressLint("InlinedApi")
	public static void showStatusBar(Context context) {
		Activity act = (Activity)context;
		if (act != null) {
			Window window = act.getWindow();
			if (Build.VERSION.SDK_INT < 16) {
				// Using deprecated flags to support sdk < 16
				if (window != null) {
					// Sets FORCE_NOT_FULLSCREEN and clears FULLSCREEN, keeping LAYOUT_IN_SCREEN as
					// the branch for API 16 and above keeps LAYOUT_FULLSCREEN.
					window.setFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
							WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
			} else {
				View decorView = (window != null) ? window.getDecorView() : null;
				if (decorView != null) {				
					// Keeps LAYOUT_FULLSCREEN while dropping FULLSCREEN, so the bar reappears
					// without relaying out the content.
					int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
					decorView.setSystemUiVisibility(uiOptions);
				}
			}
			
			showActionBar(context);
		}
	}

	/**
	 * Show action bar
	 * @param context
	 */
	public static void showActionBar(Context context) {
		Activity act = (Activity)context;
		if (act != null) {
			if (act instanceof ActionBarActivity) {
				ActionBar supportActionBar = ((ActionBarActivity) act).getSupportActionBar();
				if (supportActionBar != null) {
					supportActionBar.show();
				}
			} else {
				android.app.ActionBar actionBar = act.getActionBar();
				if (actionBar != null) {
					actionBar.show();
				}
			}
		}
	}
}
