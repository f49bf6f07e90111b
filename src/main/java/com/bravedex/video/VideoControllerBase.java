/*
 * Draws a bottom control bar over a video surface and drives a MediaPlayerControl given through
 * setMediaPlayer; show and updatePausePlay do nothing until one is set. show() refreshes the time
 * texts, the seek bar and the button states, makes the bar visible and starts two posted
 * runnables: mShowProgress refreshes progress on each whole second of playback, and mHide hides
 * the bar after SHOW_TIMEOUT. Dragging the seek bar sets mDragging, which cancels both runnables
 * and freezes setProgress until the drag ends and show() restarts them. Seek bar values run from 0
 * to SEEK_MAX and are scaled to and from the player's millisecond duration.
 */
package com.bravedex.video;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Controller bar shown on top of a video player: play/pause, the seek bar with the elapsed and the
 * total time, and the full screen button. show() makes it visible for SHOW_TIMEOUT milliseconds.
 */
public class VideoControllerBase extends FrameLayout {

	/**
	 * What the controller drives
	 */
	public interface MediaPlayerControl {
		void start();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		boolean isFullScreen();
		void toggleFullScreen();
	}

	protected static final int SHOW_TIMEOUT = 3000;
	/**
	 * Seek bar resolution: positions are scaled to 0..1000 whatever the video length.
	 */
	protected static final int SEEK_MAX = 1000;

	protected MediaPlayerControl mPlayer;
	protected ImageButton mPauseButton;
	protected ImageButton mFullScreenButton;
	protected VideoSeekBar mProgress;
	protected TextView mCurrentTime;
	protected TextView mEndTime;
	private boolean mDragging;

	/**
	 * Hiding also stops the progress loop, so it does not keep posting while the bar is gone.
	 */
	private final Runnable mHide = new Runnable() {
		public void run() {
			setVisibility(GONE);
			removeCallbacks(mShowProgress);
		}
	};

	private final Runnable mShowProgress = new Runnable() {
		public void run() {
			int pos = setProgress();
			if (!mDragging && getVisibility() == VISIBLE && mPlayer != null && mPlayer.isPlaying()) {
				// Reposts for the next whole second of playback: at position 2300 ms it waits 1000
				// - 300 = 700 ms and lands on 3000. The loop ends once dragging starts, the bar is
				// hidden or playback stops.
				postDelayed(mShowProgress, 1000 - (pos % 1000));
			}
		}
	};

	public VideoControllerBase(Context context) {
		super(context);

		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0xCC000000);

		mPauseButton = new ImageButton(context);
		mPauseButton.setBackgroundColor(Color.TRANSPARENT);
		mPauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
				updatePausePlay();
				show();
			}
		});
		bar.addView(mPauseButton);

		mCurrentTime = makeTimeView(context);
		bar.addView(mCurrentTime);

		mProgress = new VideoSeekBar(context);
		mProgress.setMax(SEEK_MAX);
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
				mDragging = true;
				// Both runnables stop so that during the drag the bar cannot hide and setProgress
				// cannot move the thumb.
				removeCallbacks(mHide);
				removeCallbacks(mShowProgress);
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Scales progress to milliseconds: progress 250 of 1000 on a 90000 ms video
					// seeks to 22500 ms. The long cast keeps duration * progress from overflowing
					// int for videos longer than about 2147483 ms.
					int position = (int) ((long) mPlayer.getDuration() * progress / SEEK_MAX);
					mPlayer.seekTo(position);
					mCurrentTime.setText(formatTime(position));
				}
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				mDragging = false;
				// show() restarts the hide timer and the progress loop that the drag stopped.
				show();
			}
		});
		bar.addView(mProgress, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		mEndTime = makeTimeView(context);
		bar.addView(mEndTime);

		mFullScreenButton = new ImageButton(context);
		mFullScreenButton.setBackgroundColor(Color.TRANSPARENT);
		mFullScreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
		mFullScreenButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPlayer.toggleFullScreen();
				show();
			}
		});
		bar.addView(mFullScreenButton);

		addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// Starts hidden; show() reveals it.
		setVisibility(GONE);
	}

	/**
	 * Puts the controller over the bottom of the given container
	 * @param anchorView the player's surface container
	 */
	public void setAnchorView(FrameLayout anchorView) {
		// A view can have only one parent, so the controller is detached from any previous
		// container before addView.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		anchorView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updatePausePlay();
	}

	/**
	 * Shows the controller and hides it again after SHOW_TIMEOUT milliseconds
	 */
	public void show() {
		if (mPlayer == null) {
			return;
		}
		setProgress();
		updatePausePlay();
		mFullScreenButton.setSelected(mPlayer.isFullScreen());
		setVisibility(VISIBLE);
		bringToFront();

		// Callbacks are removed before posting, so repeated show() calls keep a single progress
		// loop and restart the hide delay rather than stacking it.
		removeCallbacks(mShowProgress);
		post(mShowProgress);
		removeCallbacks(mHide);
		postDelayed(mHide, SHOW_TIMEOUT);
	}

	protected int setProgress() {
		// Returns 0 with no player or during a drag, and in both cases mShowProgress stops
		// reposting.
		if (mPlayer == null || mDragging) {
			return 0;
		}
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		// A duration of 0 or less leaves the thumb where it is, while the buffer and the time
		// texts are still updated.
		if (duration > 0) {
			mProgress.setProgress((int) ((long) SEEK_MAX * position / duration));
		}
		// The buffer percentage uses the same scale: 40 becomes 400.
		mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * SEEK_MAX / 100);
		mProgress.setEnabled(mPlayer.canSeekBackward() || mPlayer.canSeekForward());
		mCurrentTime.setText(formatTime(position));
		mEndTime.setText(formatTime(duration));
		return position;
	}

	protected void updatePausePlay() {
		if (mPlayer == null) {
			return;
		}
		mPauseButton.setEnabled(mPlayer.canPause());
		mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private static TextView makeTimeView(Context context) {
		TextView view = new TextView(context);
		view.setTextColor(Color.WHITE);
		view.setPadding(8, 0, 8, 0);
		return view;
	}

	private static String formatTime(int millis) {
		int seconds = millis / 1000;
		// Minutes are not wrapped into hours: 125000 ms gives "2:05" and 3725000 ms gives "62:05".
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
