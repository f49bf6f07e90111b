package com.bravedex.interfaces;

/**
 * Interface To manipulate splashscreen from activity
 */
public interface ISplashScreenView {
    /**
     * Update application userInterface and show it
     */
    void startupUI();
}
