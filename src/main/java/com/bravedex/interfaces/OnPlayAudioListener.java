package com.bravedex.interfaces;

/**
 * OnPlayAudioListener
 */
public interface OnPlayAudioListener {

    /**
     * Fired when starting playing an audio file
     */
    public void onStartPlaying();

    /**
     * Fired when stop the current playback
     */
    public void onStopPlaying();

    /**
     * Fired before playback
     */
    public void onWaitingToPlay();

    /**
     * Receiving a message with error description
     * @param error error description
     */
    public void onErrorPlaying(String error);
}
