/*
 * Switches an activity between full-screen and normal display. hideStatusBar and showStatusBar set
 * window flags below Jelly Bean and system UI visibility flags from Jelly Bean on. Each then hides
 * or shows the action bar through hideActionBar or showActionBar, which handle both
 * support-library and platform action bars. Every method takes a Context that must be an Activity.
 */
package com.brisanor.android.cmn.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WindowAppearanceUtil
{
    @SuppressLint("InlinedApi")
    public static void hideStatusBar(Context context)
    {
        // The cast throws ClassCastException for a context that is not an Activity; the null check
        // only guards a null context.
        Activity act = (Activity) context;
        
        if (act != null)
        {
            Window window = act.getWindow();
            
            // The system UI visibility flags used in the other branch need Jelly Bean, so older
            // versions fall back to window flags.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                if (window != null)
                {
                    // FLAG_FULLSCREEN is set and FLAG_FORCE_NOT_FULLSCREEN, which showStatusBar
                    // sets, is cleared; the layout stays in screen as from Jelly Bean on.
                    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
            }
            else
            {
                View decorView = (window != null) ? window.getDecorView() : null;
                            
                
                if (decorView != null)
                {
                    // LAYOUT_FULLSCREEN lets content lay out beneath the status bar, while
                    // FULLSCREEN hides the bar itself.
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }
        
            // Runs after either branch, so going full-screen also hides the action bar.
            hideActionBar(context);
        }
    }
    
    @SuppressLint("InlinedApi")
    public static void showStatusBar(Context context)
    {
        Activity act = (Activity) context;
        
        if (act != null)
        {
            Window window = act.getWindow();
            
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                if (window != null)
                {
                    // The reverse of hideStatusBar: FLAG_FULLSCREEN is cleared and
                    // FLAG_FORCE_NOT_FULLSCREEN set.
                    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
            }
            else
            {
                View decorView = (window != null) ? window.getDecorView() : null;
                            
                
                if (decorView != null)
                {
                    // Keeps LAYOUT_FULLSCREEN and drops only FULLSCREEN, so content stays laid out
                    // beneath the status bar that is now visible again.
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            }
        
            // Runs after either branch, so leaving full-screen also brings back the action bar.
            showActionBar(context);
        }
    }
    
    public static void hideActionBar(Context context)
    {
        Activity act = (Activity) context;
        
        if (act != null)
        {
            // Support-library activities keep their action bar behind getSupportActionBar, while
            // other activities use the platform one; either may be null, and then nothing happens.
            if (act instanceof ActionBarActivity)
            {
                ActionBar actionBar = ((ActionBarActivity)act).getSupportActionBar();
                
                if (actionBar != null)
                {
                    actionBar.hide();
                }
            }
            else
            {
                android.app.ActionBar actionBar = act.getActionBar();
                
                if (actionBar != null)
                {
                    actionBar.hide();
                }
            }
        }
    }
    
    public static void showActionBar(Context context)
    {
        Activity act = (Activity) context;
        
        if (act != null)
        {
            // The same split as hideActionBar, calling show() in place of hide().
            if (act instanceof ActionBarActivity)
            {
                ActionBar actionBar = ((ActionBarActivity)act).getSupportActionBar();
                
                if (actionBar != null)
                {
                    actionBar.show();
                }
            }
            else
            {
                android.app.ActionBar actionBar = act.getActionBar();
                
                if (actionBar != null)
                {
                    actionBar.show();
                }
            }
        }
    }
}
