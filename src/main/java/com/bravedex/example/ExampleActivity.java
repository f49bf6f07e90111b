/*
 * Builds a demo screen that ties a paint view and its tool bar, an audio recorder and player, and
 * a video player to one status line. Tool buttons are added with string resource ids, and these
 * ids also act as their view ids and as the ids onToolSelected compares, so each string both
 * labels and identifies a tool. The recorder reports through the capture callbacks, and
 * onStopRecording stores the file that the play button later hands to the audio player. Video
 * callbacks switch orientation and hide the paint and audio controls in full screen, and onDestroy
 * releases all three media objects.
 */
package com.bravedex.example;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravedex.enumeration.Tool;
import com.bravedex.interfaces.OnCaptureAudioListener;
import com.bravedex.interfaces.OnPlayAudioListener;
import com.bravedex.interfaces.OnToolSelectedListener;
import com.bravedex.interpreters.CaptureAudioInteractorImpl;
import com.bravedex.interpreters.PlayAudioInterpreterImpl;
import com.bravedex.video.MediaControllerVideoPlayer;
import com.bravedex.video.VideoControllerBase;
import com.bravedex.video.VideoPlayerBase;
import com.bravedex.widgets.PaintView;
import com.bravedex.widgets.PaintViewToolBar;

import java.io.File;

import sk.brisanor.android.debug.R;

/**
 * Example of the com.bravedex library: the paint view with its tool bar, recording and playing
 * audio, and the video player with its media controller (it plays the video the starting intent
 * names as its data).
 */
public class ExampleActivity extends Activity implements OnToolSelectedListener, OnCaptureAudioListener,
		OnPlayAudioListener, VideoPlayerBase.OnVideoPlayerListener {

	protected PaintView mPaintView;
	protected CaptureAudioInteractorImpl mCapture;
	protected PlayAudioInterpreterImpl mPlay;
	protected MediaControllerVideoPlayer mVideoPlayer;
	private TextView mStatus;
	private File mRecordedFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bravedex_example);
		mStatus = findViewById(R.id.bravedex_status);

		mPaintView = findViewById(R.id.bravedex_paint_view);
		PaintViewToolBar toolBar = findViewById(R.id.bravedex_tool_bar);
		// Each id is a string resource: the loop passes it to addTool, looks the button up by it
		// to set its label, and onToolSelected matches on it.
		int[] tools = {R.string.bravedex_tool_brush, R.string.bravedex_tool_line, R.string.bravedex_tool_rectangle,
				R.string.bravedex_tool_circle, R.string.bravedex_tool_eraser, R.string.bravedex_tool_clear};
		for (int tool : tools) {
			// The last argument is false only for the clear entry, the one tool that acts once
			// (eraseAll) instead of becoming the current drawing tool.
			toolBar.addTool(tool, R.drawable.bravedex_tool_icon, R.drawable.bravedex_tool_selector, tool != R.string.bravedex_tool_clear);
			((Button) toolBar.findViewById(tool)).setText(tool);
		}
		toolBar.setOnToolSelectedListener(this);
		toolBar.setAnchorView(mPaintView);

		mCapture = new CaptureAudioInteractorImpl(this);
		mPlay = new PlayAudioInterpreterImpl(this);
		findViewById(R.id.bravedex_record).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On API 23 and above without RECORD_AUDIO granted, this click only asks for the
				// permission; recording starts on a later click once it is granted.
				if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 0);
				} else {
					mCapture.onRecord();
				}
			}
		});
		findViewById(R.id.bravedex_play).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// mRecordedFile is assigned only in onStopRecording, which also enables this
				// button.
				mPlay.onPlay(mRecordedFile.getAbsolutePath());
			}
		});

		// The anonymous subclass supplies a plain VideoControllerBase as the player's controller
		// bar.
		mVideoPlayer = new MediaControllerVideoPlayer(this) {
			@Override
			protected VideoControllerBase instantiateVideoController() {
				return new VideoControllerBase(getContext());
			}
		};
		mVideoPlayer.setOnVideoPlayerListener(this);
		((RelativeLayout) findViewById(R.id.bravedex_video_frame)).addView(mVideoPlayer);
		// The video is played only when the starting intent carries a data URI; otherwise the
		// player stays empty.
		if (getIntent().getData() != null) {
			mVideoPlayer.play(getIntent().getDataString());
		}
	}

	@Override
	protected void onDestroy() {
		// The recorder, the audio player and the video player are each released before
		// super.onDestroy runs.
		mCapture.onRelease();
		mPlay.onRelease();
		mVideoPlayer.release();
		super.onDestroy();
	}

	// paint tools
	public void onToolSelected(int viewId, boolean newState) {
		// The id is a string resource id as registered in onCreate; newState is not used, and an
		// id that matches no entry changes nothing.
		if (viewId == R.string.bravedex_tool_brush) {
			mPaintView.setTool(Tool.BRUSH);
		} else if (viewId == R.string.bravedex_tool_line) {
			mPaintView.setTool(Tool.LINE);
		} else if (viewId == R.string.bravedex_tool_rectangle) {
			mPaintView.setTool(Tool.RECTANGLE);
		} else if (viewId == R.string.bravedex_tool_circle) {
			mPaintView.setTool(Tool.CIRCLE);
		} else if (viewId == R.string.bravedex_tool_eraser) {
			mPaintView.setTool(Tool.ERASER);
		} else if (viewId == R.string.bravedex_tool_clear) {
			mPaintView.eraseAll();
		}
	}

	// audio capture
	public void onWaitRecording() {
		mStatus.setText(R.string.bravedex_waiting);
	}

	public void onStartRecording() {
		mStatus.setText(R.string.bravedex_recording);
	}

	public void onStopRecording(File file) {
		// Kept for the play button's click handler.
		mRecordedFile = file;
		mStatus.setText(getString(R.string.bravedex_recorded, file.getName()));
		findViewById(R.id.bravedex_play).setEnabled(true);
	}

	public void onErrorRecording(String error) {
		mStatus.setText(getString(R.string.bravedex_error, error));
	}

	// audio playback
	public void onWaitingToPlay() {
		mStatus.setText(R.string.bravedex_waiting);
	}

	public void onStartPlaying() {
		mStatus.setText(R.string.bravedex_playing);
	}

	public void onStopPlaying() {
		mStatus.setText(R.string.bravedex_stopped);
	}

	public void onErrorPlaying(String error) {
		mStatus.setText(getString(R.string.bravedex_error, error));
	}

	// video: on a phone full screen comes with landscape
	public void onRequestedOrientation(int orientation) {
		// Full screen follows the requested orientation: SCREEN_ORIENTATION_LANDSCAPE turns it on,
		// and any other value, for example portrait, turns it off.
		setRequestedOrientation(orientation);
		mVideoPlayer.setFullScreen(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	// the activity turns itself (configChanges): the player is sized again for the new window
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mVideoPlayer.redraw();
	}

	public void onFullScreen(boolean fullscreen) {
		// In full screen the tool bar, the paint view and the audio bar become GONE; leaving full
		// screen makes them VISIBLE again.
		int others = fullscreen ? View.GONE : View.VISIBLE;
		findViewById(R.id.bravedex_tool_bar).setVisibility(others);
		mPaintView.setVisibility(others);
		findViewById(R.id.bravedex_audio_bar).setVisibility(others);
	}

	public void onStartPlayback() {
	}

	public void onPausePlayback() {
	}

	public void onStopPlayback() {
	}

	public void onError(int what, String desc) {
		// Only the description reaches the status line; the what code is dropped.
		mStatus.setText(getString(R.string.bravedex_error, desc));
	}

	public void onCompletion() {
	}
}
