package com.bravedex.interfaces;

import java.io.File;

/**
 * OnCaptureAudioListener
 */
public interface OnCaptureAudioListener {
    /**
     * Fired when start new recording session
     */
    public void onStartRecording();

    /**
     * Fired when stop recording
     *
     * @param file recorded file
     */
    public void onStopRecording(File file);

    /**
     * Fired before starting  the recording
     */
    public void onWaitRecording();

    /**
     * Return a message when an error occur
     * @param error error description
     */
    public void onErrorRecording(String error);

}
