package com.brisanor.android.cmn.ui;

import android.content.Context;
import android.widget.MediaController;

/**
 * Playback controls of a video frame shown full screen (a zoomed video zone, the video screen). It
 * tells its listener when the controls appear and go, so the host can show the status bar with
 * them.
 */
public class VideoFrameMediaController extends MediaController {

	public interface OnVideoFrameMediaControllerListener {
		void onShow();
		void onHide();
	}

	private OnVideoFrameMediaControllerListener mListener;
	private boolean mFullScreen;

	public VideoFrameMediaController(Context context) {
		super(context);
	}

	public void setOnVideoFrameMediaControllerListener(OnVideoFrameMediaControllerListener listener) {
		mListener = listener;
	}

	/**
	 * Full screen, the controls stay until hidden (a tap on the video toggles them); otherwise they
	 * hide after the default timeout.
	 */
	public void setFullScreen(boolean fullScreen) {
		mFullScreen = fullScreen;
	}

	@Override
	public void show(int timeout) {
		boolean wasShowing = isShowing();
		// A timeout of 0 keeps the controls shown until hide() is called.
		super.show(mFullScreen ? 0 : timeout);
		// The listener hears only the change from hidden to shown, not a repeated show that resets
		// the timeout.
		if (!wasShowing && isShowing() && mListener != null) {
			mListener.onShow();
		}
	}

	@Override
	public void hide() {
		boolean wasShowing = isShowing();
		super.hide();
		// Likewise, only the change from shown to hidden is reported.
		if (wasShowing && !isShowing() && mListener != null) {
			mListener.onHide();
		}
	}
}
