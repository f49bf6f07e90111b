/*
 * Plays an audio file through one MediaPlayer and reports each stage to an OnPlayAudioListener.
 * onPlay works as a toggle: one call starts playback and the next one stops it, with the isPlaying
 * flag choosing which. Every path that ends playback, whether a stop request, completion, a
 * preparation failure or a player error, goes through onRelease. onRelease frees the player,
 * clears the flag and reports onStopPlaying, which leaves the object ready for the next start.
 */
package com.bravedex.interpreters;

import android.media.MediaPlayer;

import com.bravedex.interfaces.OnPlayAudioListener;
import com.bravedex.interfaces.PlayAudioInterpreter;

import java.io.IOException;

/**
 * PlayAudioInterpreterImpl
 */
public class PlayAudioInterpreterImpl implements PlayAudioInterpreter, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private OnPlayAudioListener onPlayAudioListener;

    //UseCase
    private MediaPlayer mediaPlayer;

    /**
     * Flipped by onPlay before any work is done and cleared again by onRelease, so after a failed
     * start or a finished track the next onPlay starts playback instead of stopping it.
     */
    private boolean isPlaying = false;

    public PlayAudioInterpreterImpl(OnPlayAudioListener onPlayAudioListener) {
        this.onPlayAudioListener = onPlayAudioListener;
    }

    /**
     * release resources
     */
    @Override
    public void onRelease() {
        if(mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
            // Sent only when a player existed, so a failed start reports onErrorPlaying followed
            // by onStopPlaying.
            onPlayAudioListener.onStopPlaying();
        }
    }

    @Override
    public void onPlay(String file) {
        // For example, false becomes true and startPlayback runs; a second call turns true back to
        // false and stops.
        isPlaying = !isPlaying;
        if (isPlaying) {
            startPlayback(file);
        } else {
            stopPlayback();
        }
    }

    /**
     * Start playback
     */
    private void startPlayback(String file) {
        // Sent before the synchronous prepare, which blocks until the file is ready to play.
        onPlayAudioListener.onWaitingToPlay();
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
        try {
            mediaPlayer.setDataSource(file);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            onPlayAudioListener.onErrorPlaying("Failed preparation for playback " + e.getMessage());
            // Releases the half-prepared player and resets isPlaying, so the toggle is not left in
            // the playing state.
            onRelease();
            return;
        }
        onPlayAudioListener.onStartPlaying();
    }

    /**
     * Stop playback
     */
    private void stopPlayback() {
        onRelease();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Every error releases the player and signals the stop, so the next onPlay() starts again.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                onPlayAudioListener.onErrorPlaying("Media server died.");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            default:
                // The detail of an unknown error comes in extra.
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        onPlayAudioListener.onErrorPlaying("File or network related operation errors.");
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        onPlayAudioListener.onErrorPlaying("Some operation takes too long to complete, usually more than 3-5 seconds.");
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        onPlayAudioListener.onErrorPlaying("Bitstream is not conforming to the related coding standard or file spec.");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        onPlayAudioListener.onErrorPlaying("Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.");
                        break;
                    default:
                        onPlayAudioListener.onErrorPlaying("Unspecified media player error");
                        break;
                }
                break;
        }
        onRelease();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion takes the same release path as a user stop, so the listener gets
        // onStopPlaying either way.
        stopPlayback();
    }
}
