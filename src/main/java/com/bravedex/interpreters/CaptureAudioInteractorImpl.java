package com.bravedex.interpreters;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.bravedex.interfaces.CaptureAudioInterpreter;
import com.bravedex.interfaces.OnCaptureAudioListener;

import java.io.File;

/**
 * CaptureAudioInteractorImpl
 */
public class CaptureAudioInteractorImpl implements CaptureAudioInterpreter, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
    /**
     * Computed once at class load; the file holds 3GP with AMR-NB audio whatever its extension
     * says.
     */
    protected static final String FILE_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ("record.mp3");
    private final String RECORDING_KEY = "recording";

    //UseCase
    private MediaRecorder mediaRecorder;

    // Listeners
    private OnCaptureAudioListener onCaptureAudioListener;
    private Handler handler;
    /**
     * Set true only after start() succeeds and reset by onRelease(), so it drives the start/stop
     * toggle.
     */
    private boolean isRecording = false;

    public CaptureAudioInteractorImpl(OnCaptureAudioListener onCaptureAudioListener) {
        this.onCaptureAudioListener = onCaptureAudioListener;
    }

    @Override
    public void onRelease() {
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.release();
            // Dropping the handler and its pending messages makes the next onRecord() create a
            // fresh one that no earlier time limit can stop.
            handler.removeCallbacksAndMessages(null);
            handler = null;
            mediaRecorder = null;
            isRecording = false;
        }
    }

    @Override
    public void onRecord() {
        onCaptureAudioListener.onWaitRecording();
        initializeHandler();
        // Toggles: sends a start message when idle and a stop message while recording.
        handler.sendMessage(makeRecordingMessage(!isRecording));
    }

    /**
     * Make message used for record
     * @param state state of recording
     * @return recording message
     */
    protected Message makeRecordingMessage(boolean state) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putBoolean(RECORDING_KEY, state);
        msg.setData(bundle);
        return msg;
    }

    /**
     * Create the handler that starts and stops the recording
     */
    protected void initializeHandler() {
        // Created lazily and reused until onRelease() clears it.
        if (handler == null) {
            handler = new Handler(recordingCallback);
        }
    }

    @Override
    public void onRecord(int millis) {
        onRecord();
        // When idle this queues a start and then a stop after millis milliseconds; when already
        // recording, both messages stop.
        handler.sendMessageDelayed(makeRecordingMessage(false), millis);
    }

    /**
     * Start recording
     */
    private void startRecording() {

        // MediaRecorder needs source, format, output file and encoder set in this order before
        // prepare().
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnErrorListener(this);
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setOutputFile(FILE_NAME);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            // On a failed prepare the recorder is released, isRecording stays false and no start
            // event fires.
            onCaptureAudioListener.onErrorRecording("Failed preparation for recording " + e.getMessage());
            onRelease();
            return;
        }
        mediaRecorder.start();
        isRecording = true;
        onCaptureAudioListener.onStartRecording();
    }

    /**
     * Stop recording
     */
    private void stopRecording() {
        if (mediaRecorder != null) {
            // stop() is skipped when no recorder exists, yet onStopRecording still reports the
            // file path. It throws when no audio data was captured yet (a stop right after the
            // start); that is reported and the recorder is still released.
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                onCaptureAudioListener.onErrorRecording("Failed to stop recording " + e.getMessage());
            }
        }
        onRelease();
        onCaptureAudioListener.onStopRecording(new File(FILE_NAME));
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                onCaptureAudioListener.onErrorRecording("While recording occurred server died error");
                break;
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                onCaptureAudioListener.onErrorRecording("While recording occurred unknown error");
                break;
        }
        // Every error ends the session, including codes that are not reported.
        onRelease();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                onCaptureAudioListener.onErrorRecording("While recording occurred unknown error");
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                onCaptureAudioListener.onErrorRecording("During the recording was exceeded maximum duration.");
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                onCaptureAudioListener.onErrorRecording("During the recording was exceeded maximum file size.");
                break;
        }
        // Any info event, even one not listed above, releases the recorder.
        onRelease();
    }

    @Override
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Starts or stops the recording depending on the message
     */
    private Handler.Callback recordingCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // A message without the key, or with false, is treated as a stop.
            if(bundle != null && bundle.getBoolean(RECORDING_KEY))
                startRecording();
            else
                stopRecording();
            // Returning false lets the Handler also run its own handleMessage.
            return false;
        }
    };
}
