package com.bravedex.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.View;

public class MediaControllerVideoPlayer extends VideoPlayerBase implements VideoControllerBase.MediaPlayerControl, View.OnClickListener {

	// -----------------------------------------------------------------------------------------------------------------------------------------
	//                                                                      VARIABLE
	// -----------------------------------------------------------------------------------------------------------------------------------------

    protected VideoControllerBase mVideoController;

    // -----------------------------------------------------------------------------------------------------------------------------------------
	//                                                                      METHODS
	// -----------------------------------------------------------------------------------------------------------------------------------------

    /**
     * constructor class used for inflation
     * @param context
     * @param attrs
     */
    public MediaControllerVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * constructor for code call
     * @param context
     */
    public MediaControllerVideoPlayer(Context context) {
        super(context);
    }

	/* (non-Javadoc)
	 * @see com.bravedex.video.VideoPlayerBase#init(android.content.Context, android.util.AttributeSet, int)
	 */
	@Override
	protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        setClickable(true);
        // Registers this view as its own click listener so a tap anywhere on the player shows the
        // controller.
        setOnClickListener(this);
	}
	
	// implements MediaPlayerControl
	/* (non-Javadoc)
	 * @see com.bravedex.video.VideoControllerBase.MediaPlayerControl#start()
	 */
	public void start() {
		startPlayback();
	}

	/* (non-Javadoc)
	 * @see com.bravedex.video.VideoControllerBase.MediaPlayerControl#pause()
	 */
	public void pause() {
		pausePlayback();
	}

	/* (non-Javadoc)
	 * @see com.bravedex.video.VideoControllerBase.MediaPlayerControl#isPlaying()
	 */
	public boolean isPlaying() {
		return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
	}

	/* (non-Javadoc)
	 * @see com.bravedex.video.VideoControllerBase.MediaPlayerControl#getBufferPercentage()
	 */
	public int getBufferPercentage() {
		// Buffering is not tracked, so the controller always sees 0 percent.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.bravedex.video.VideoControllerBase.MediaPlayerControl#canPause()
	 */
	public boolean canPause() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.bravedex.video.VideoControllerBase.MediaPlayerControl#canSeekBackward()
	 */
	public boolean canSeekBackward() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.bravedex.video.VideoControllerBase.MediaPlayerControl#canSeekForward()
	 */
	public boolean canSeekForward() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.bravedex.video.VideoControllerBase.MediaPlayerControl#isFullScreen()
	 */
	public boolean isFullScreen() {
		return getFullScreen();
	}

	/* (non-Javadoc)
	 * @see com.bravedex.video.VideoControllerBase.MediaPlayerControl#toggleFullScreen()
	 */
	public void toggleFullScreen() {
		// rotate the screen and reach fullscreen mode
		if (getTargetDevice() == DEVICE_PHONE) {
			if (onVideoPlayerListener != null) {
				if (!getFullScreen()) {
					// Going fullscreen requests landscape, leaving it requests portrait.
					onVideoPlayerListener.onRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					onVideoPlayerListener.onRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		} else {
			// Any other target device toggles fullscreen in place without rotation.
			setFullScreen(!getFullScreen());
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		if (mVideoController != null) {
			mVideoController.show();			
		}
	}
	
	/* (non-Javadoc)
	 * @see com.bravedex.video.VideoPlayerBase#createMediaPlayer()
	 */
	protected void createMediaPlayer() {
		super.createMediaPlayer();
		
		// Controller creation follows player creation, so it is anchored to the surface container
		// that super.createMediaPlayer prepares.
		mVideoController = instantiateVideoController();
		if (mVideoController != null) {
		    mVideoController.setAnchorView(getVideoSurfaceContainer());
		    // The controller drives playback through this object's MediaPlayerControl methods.
		    mVideoController.setMediaPlayer(this);
		}
	}

	/**
	 * Return an instance of the class to use as a VideoControllerBase<br/>
	 * It will be displayed on top of the video player 
	 * @return
	 */
	protected VideoControllerBase instantiateVideoController() {
		// The default supplies no controller, so clicks show nothing; subclasses override this to
		// attach one.
		return null;
	}
}
