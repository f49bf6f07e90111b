package com.bravedex.interfaces;

/**
 * Interpreter for capture audio
 */
public interface CaptureAudioInterpreter {
    /**
     * Check if is in state  recording
     * @return true if is in  recording, else false
     */
    boolean isRecording();

    /**
     * Release resources
     */
    void onRelease();

    /**
     * Starting recording
     */
    void onRecord();

    /**
     * Starting recording for "millis" time
     * @param millis time in milliseconds to record
     */
    void onRecord(int millis);
}
