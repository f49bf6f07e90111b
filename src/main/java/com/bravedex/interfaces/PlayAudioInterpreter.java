package com.bravedex.interfaces;

/**
 *  Interpreter for play  audio
 */
public interface PlayAudioInterpreter {
    /**
     * Release resources
     */
    void onRelease();

    /**
     * Play audio start preparation
     * @param file - absolute filepath
     */
    void onPlay(String file);

}
