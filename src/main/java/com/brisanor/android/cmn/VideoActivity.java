/*
 * Plays one video full screen and acts as the MediaPlayerControl for its own controller,
 * forwarding each playback call to the VideoPlayer view. The controller is anchored to that view
 * in full-screen mode and is shown or hidden on each tap. Playback starts in onCreate; onPause
 * hides the controller and suspends the player, onResume resumes it, and onDestroy releases it.
 */
package com.brisanor.android.cmn;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;

import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.ui.VideoFrameMediaController;
import com.brisanor.android.cmn.video.VideoPlayer;

/**
 * Full-screen player of a video that does not play on its page (extra "VideoParcelable"). It
 * plays at once (looping if the video loops); a tap shows or hides the controls. Leaving the
 * screen releases the player and coming back resumes where it was.
 */
public class VideoActivity extends Activity implements MediaController.MediaPlayerControl {

	protected VideoVO mData;
	protected VideoPlayer mVideoPlayer;
	protected VideoFrameMediaController mMediaController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readerfs_video_activity);
		mData = ((VideoVO.VideoVOParcelable) getIntent().getParcelableExtra("VideoParcelable")).getData();
		mVideoPlayer = (VideoPlayer) findViewById(R.id.videoActivityVideoPlayer);

		mMediaController = new VideoFrameMediaController(this);
		mMediaController.setFullScreen(true);
		mMediaController.setAnchorView(mVideoPlayer);
		mMediaController.setMediaPlayer(this);
		mVideoPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMediaController.isShowing()) {
					mMediaController.hide();
				} else {
					mMediaController.show();
				}
			}
		});

		// Looping is set before play, so the first run already follows mData.loop.
		mVideoPlayer.setLooping(mData.loop);
		mVideoPlayer.play(mData.src);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mVideoPlayer.resume();
	}

	@Override
	protected void onPause() {
		// The controller is hidden here, so after onResume it appears again only on a tap.
		mMediaController.hide();
		mVideoPlayer.suspend();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mVideoPlayer.release();
		super.onDestroy();
	}

	@Override
	public void start() {
		mVideoPlayer.startPlayback();
	}

	@Override
	public void pause() {
		mVideoPlayer.pausePlayback();
	}

	@Override
	public int getDuration() {
		return mVideoPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mVideoPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		mVideoPlayer.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return mVideoPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// No buffering is reported, so the controller's seek bar shows no buffered part.
		return 0;
	}

	@Override
	public boolean canPause() {
		// Pausing and seeking in both directions are always offered, whatever the video source.
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}
}
