package com.bravedex.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravedex.interfaces.ISplashScreenView;

public abstract class SplashScreenFragment extends Fragment {
    public static int REMOVE_DELAY = 1000;
    // Instance fields ............................................................................
    private ISplashScreenView mSplashScreenView;
    private ImageView mImageView;
    /**
     * Removal waits for both flags; whichever of startup or the delay finishes last calls
     * remove().
     */
    private boolean isStartUpCompleted = false;
    private boolean isRemoveDelayExpired = false;

    /**
     * Set the current splash screen
     *
     * @param splashScreenView splash screen view
     */
    public void setSplashScreenView(ISplashScreenView splashScreenView) {
        this.mSplashScreenView = splashScreenView;
    }

    /**
     * Indicates that the splashscreen can be removed
     */
    public void startUpCompleted() {
        isStartUpCompleted = true;
        // If the delay has not expired yet, the delayed runnable will call remove() instead.
        if (isRemoveDelayExpired)
            remove();
    }

    /**
     * Remove the splashscreen, the activity actual presents the beginning of the application
     */
    public void remove() {
        // setSplashScreenView must have been called first, or this throws a NullPointerException.
        mSplashScreenView.startupUI();
    }

    /**
     * Handles configuration changes
     *
     * @param newConfig newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The image is reloaded so a resource suited to the new configuration is picked.
        updateImageView();
    }

    /**
     * Reload the image shown by the image view
     */
    protected void updateImageView() {
        // getActivity() is null while detached, and mImageView is null before onCreateView, so
        // both are checked.
        if (getActivity() != null && mImageView != null) {
            mImageView.setImageDrawable(getResources().getDrawable(getImageResourceId()));
        }
    }

    /**
     * Creates the view from the layout provided by LayoutId and showing Resource provided by ImageResourceId
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(getLayoutId(), container, false);
        // The ImageView is looked up in the new view each time, so it always refers to the current
        // layout.
        mImageView = view.findViewById(getImageViewId());
        updateImageView();

        // keep the splash visible for at least REMOVE_DELAY milliseconds
        new Handler().postDelayed(new Runnable() {
            // The Handler is bound to the thread calling onCreateView, so this runs there and
            // shares the flags without locking.
            @Override
            public void run() {
                // If startup is still running, startUpCompleted() will call remove() when it ends.
                isRemoveDelayExpired = true;
                if (isStartUpCompleted)
                    remove();
            }
        }, REMOVE_DELAY);

        return view;
    }

    /**
     * Return layout id of the splashscreen
     *
     * @return resource id
     */
    protected abstract int getLayoutId();

    /**
     * Image view used to display the image
     *
     * @return resource id
     */
    protected abstract int getImageViewId();

    /**
     * Image used by the image view
     *
     * @return resource id
     */
    protected abstract int getImageResourceId();
}
