/*
 * Plays a video from a URL inside a frame that holds a TextureView for the picture and, while
 * loading, a centred ProgressBar. preparePlayback creates the MediaPlayer if needed, gives it the
 * URL and prepares it asynchronously; onPrepared then attaches the surface and starts playback,
 * seeking first when suspend saved a position. The integer mState is set by this class, not read
 * from the player, and gates which calls reach the MediaPlayer. The TextureView supplies its
 * surface through callbacks that do not depend on preparation, so onSurfaceTextureAvailable and
 * onPrepared each hand the surface to the player when the other side already exists. suspend
 * releases the player, and resume rebuilds it and replays the stored URL.
 */
package com.brisanor.android.cmn.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public class VideoPlayer extends FrameLayout implements SurfaceTextureListener, OnPreparedListener, OnErrorListener,
        OnInfoListener, OnVideoSizeChangedListener, OnSeekCompleteListener, OnCompletionListener {

  /**
   * Callbacks the host receives; each call in this class is made only when a listener has been
   * set, and onError always gets a null message.
   */
  public interface OnVideoPlayerListener {
    void onStartPlayback();
    void onPausePlayback();
    void onStopPlayback();
    void onCompletion();
    void onFullScreen(boolean fullScreen);
    void onError(int errorCode, String errorMessage);
    void onRequestedOrientation(int orientation);
  }

  static private final Logger logger = LoggerFactory.getLogger(VideoPlayer.class);

  public static final String BUNDLE_STATE = "state";
  public static final String BUNDLE_SAVE_STATE = "save_state";

  public static final int META_DATA_ERROR = 55;

  /**
   * getTargetDevice returns only DEVICE_PHONE or DEVICE_TABLET.
   */
  public static final int DEVICE_UNKNOWN = -1;
  public static final int DEVICE_PHONE = 0;
  public static final int DEVICE_TABLET = 1;

  /**
   * Values kept in mState; onCompletion and onSeekComplete leave it unchanged.
   */
  public static final int IDLE_STATE = 0;
  public static final int INITIALIZED_STATE = 1;
  public static final int PREPARED_STATE = 2;
  public static final int STARTED_STATE = 3;
  public static final int PAUSED_STATE = 4;
  public static final int STOPPED_STATE = 5;
  public static final int RELEASED_STATE = 6;
  public static final int ERROR_STATE = 7;

  protected static final int ORIENTATION_DELAY = 2000;

  protected OnVideoPlayerListener onVideoPlayerListener;
  protected MediaPlayer mMediaPlayer;
  protected TextureView mTextureView;
  /**
   * Set by suspend only when playback was started or paused; onPrepared reads it to restore
   * mCurrentPosition and then clears it, and resume returns it.
   */
  protected boolean isSuspended = false;
  protected boolean mIsSurfaceCreated = false;
  protected Surface mVideoSurface;
  protected boolean mLooping = false;

  /**
   * Kept across release so resume can replay it; resetPlayback clears it.
   */
  private String mVideoUrl;
  private int mState;
  private int mCurrentPosition = 0;

  protected ProgressBar mBusyIndicator;

  protected boolean mFullScreen = false;
  protected DisplayMetrics mDisplayMetrics;

  public VideoPlayer(Context context) {
    super(context);
    init(context, null, 0);
  }

  public VideoPlayer(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0);
  }
  
  public TextureView getTextureView() {
    return mTextureView;
  }

  public void setOnVideoPlayerListener(OnVideoPlayerListener l) {
    onVideoPlayerListener = l;
  }

  public int getState() {
    return mState;
  }

  public void setState(int state) {
    mState = state;
    logState();
  }

  public int getTargetDevice() {
    // screenLayout packs several fields, so the mask isolates the size class; LARGE and XLARGE
    // both count as tablet.
    int layoutSize = getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return (layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? DEVICE_TABLET : DEVICE_PHONE;
  }

  public boolean isPlaying() {
    return (mMediaPlayer == null) ? false : mMediaPlayer.isPlaying();
  }

  public boolean getLooping() {
    return mLooping;
  }

  public void setLooping(boolean looping) {
    // Applied now when a player exists, and stored so createMediaPlayer applies it to any later
    // player.
    if (mMediaPlayer != null) {
      mMediaPlayer.setLooping(looping);
    }
    mLooping = looping;
  }

  protected void logState() {
    // Any value outside the eight constants is logged as UNKNOWN_STATE.
    String state = "UNKNOWN_STATE";

    switch (getState()) {
    case IDLE_STATE:
      state = "IDLE_STATE";
      break;
    case INITIALIZED_STATE:
      state = "INITIALIZED_STATE";
      break;
    case PREPARED_STATE:
      state = "PREPARED_STATE";
      break;
    case STARTED_STATE:
      state = "STARTED_STATE";
      break;
    case PAUSED_STATE:
      state = "PAUSED_STATE";
      break;
    case STOPPED_STATE:
      state = "STOPPED_STATE";
      break;
    case RELEASED_STATE:
      state = "RELEASED_STATE";
      break;
    case ERROR_STATE:
      state = "ERROR_STATE";
      break;
    }
    logger.info("Change state to " + state);
  }

  public DisplayMetrics getDisplayMetrics() {
    return mDisplayMetrics;
  }

  public boolean getFullScreen() {
    return mFullScreen;
  }

  public void setFullScreen(boolean fullscreen) {
    mFullScreen = fullscreen;
    if (onVideoPlayerListener != null) {
      onVideoPlayerListener.onFullScreen(mFullScreen);
    }
  }

  public int getDuration() {
    int duration = 0;
    // Returns 0 while idle, initialized, released or in error, and when there is no player,
    // without asking the MediaPlayer.
    switch (mState) {
    case PREPARED_STATE:
    case STARTED_STATE:
    case PAUSED_STATE:
    case STOPPED_STATE:
      if (mMediaPlayer != null) {
        duration = mMediaPlayer.getDuration();
      }
      break;
    default:
      break;
    }
    return duration;
  }

  public int getCurrentPosition() {
    int pos = 0;
    // Same gating as getDuration: 0 unless a player exists in a prepared, started, paused or
    // stopped state.
    switch (mState) {
    case PREPARED_STATE:
    case STARTED_STATE:
    case PAUSED_STATE:
    case STOPPED_STATE:
      if (mMediaPlayer != null) {
        pos = mMediaPlayer.getCurrentPosition();
      }
      break;
    default:
      break;
    }
    return pos;
  }

  protected void init(Context context, AttributeSet attrs, int defStyle) {
    setBackgroundColor(Color.BLACK);
    // Metrics come from the system resources rather than from this view's context.
    mDisplayMetrics = Resources.getSystem().getDisplayMetrics();
    // The TextureView is added at construction, so its surface can become available before any
    // video is played.
    createSurfaceView();
  }

  public void redraw() {
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    // Only the lifecycle integer is saved, next to the superclass state; onRestoreInstanceState
    // unpacks the same two keys.
    Bundle bundle = new Bundle();
    bundle.putInt(BUNDLE_STATE, getState());
    bundle.putParcelable(BUNDLE_SAVE_STATE, super.onSaveInstanceState());
    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    Bundle bundle = (Bundle) state;
    if (bundle == null) {
      super.onRestoreInstanceState(state);
    } else {
      setState(bundle.getInt(BUNDLE_STATE));
      super.onRestoreInstanceState(bundle.getParcelable(BUNDLE_SAVE_STATE));
    }
  }

  public void play(String videoUrl) {
    if (videoUrl != null) {
      // preparePlayback returns early in RELEASED_STATE, so moving to INITIALIZED first lets a new
      // URL through; after suspend, play(url) then builds a new player in preparePlayback.
      if (mState == RELEASED_STATE) {
        setState(INITIALIZED_STATE);
      }
      preparePlayback(videoUrl);
    }
  }

  public void resetPlayback() {
    if (mMediaPlayer != null) {
      // Clearing the URL means a later resume plays nothing; preparePlayback stores the URL again
      // after calling this.
      mVideoUrl = null;
      mMediaPlayer.reset();
      setState(IDLE_STATE);
    }
  }

  public void pausePlayback() {
    // Pauses only while the player reports playing; otherwise there is no state change and no
    // callback.
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      try {
        mMediaPlayer.pause();
        setState(PAUSED_STATE);
        if (onVideoPlayerListener != null) {
          onVideoPlayerListener.onPausePlayback();
        }
      } catch (IllegalStateException ex) {
        setState(ERROR_STATE);
      }
    }
  }

  public void stopPlayback() {
    if (mMediaPlayer != null) {
      // Stop is skipped in states where nothing has been prepared.
      switch (getState()) {
      case IDLE_STATE:
      case INITIALIZED_STATE:
      case ERROR_STATE:
        break;
      default:
        try {
          mMediaPlayer.stop();
          setState(STOPPED_STATE);
          if (onVideoPlayerListener != null) {
            onVideoPlayerListener.onStopPlayback();
          }
        } catch (IllegalStateException ex) {
          setState(ERROR_STATE);
        }
        break;
      }
    }
  }

  public void seekTo(int pos) {
    if (mMediaPlayer != null) {
      switch (getState()) {
      case IDLE_STATE:
      case INITIALIZED_STATE:
      case STOPPED_STATE:
      case ERROR_STATE:
        break;
      default:
        // After seeking, start or pause is issued again to match the tracked state; in
        // PREPARED_STATE only the seek happens.
        mMediaPlayer.seekTo(pos);
        if (mState == STARTED_STATE) {
          mMediaPlayer.start();
        } else if (mState == PAUSED_STATE) {
          mMediaPlayer.pause();
        }
        break;
      }
    }
  }

  public void startPlayback() {
    if (mMediaPlayer != null) {
      // Only prepared, started, paused or released states with a player reach start; a successful
      // start also removes the busy indicator.
      switch (getState()) {
      case STOPPED_STATE:
      case IDLE_STATE:
      case INITIALIZED_STATE:
      case ERROR_STATE:
        break;
      default:
        try {
          mMediaPlayer.start();
          setState(STARTED_STATE);
          hideBusyIndicator();
          if (onVideoPlayerListener != null) {
            onVideoPlayerListener.onStartPlayback();
          }
        } catch (IllegalStateException ex) {
          setState(ERROR_STATE);
        }
        break;
      }
    }
  }

  public void release() {
    // State is set before the null check, so it is RELEASED even without a player, and
    // preparePlayback does nothing until play or resume moves it on.
    setState(RELEASED_STATE);
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  public void suspend() {
    if (mMediaPlayer != null) {
      if (mState == STARTED_STATE || mState == PAUSED_STATE) {
        isSuspended = true;
        // Position captured before release so onPrepared can seek back to it.
        mCurrentPosition = mMediaPlayer.getCurrentPosition();
      }
    }
    release();
  }

  public boolean resume() {
    boolean res = false;
    // Acts only after release has nulled the player; setting IDLE clears RELEASED so play can
    // prepare again. With a player present it does nothing and returns false.
    if (mMediaPlayer == null) {
      createMediaPlayer();
      setState(IDLE_STATE);
      if (mVideoUrl != null) {
        play(mVideoUrl);
      }
      res = isSuspended;
    }
    return res;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    mIsSurfaceCreated = true;
    // The surface is wrapped once; onSurfaceTextureDestroyed releases it and nulls it, so the next
    // availability wraps a new one.
    if (mVideoSurface == null) {
      mVideoSurface = new Surface(surface);
      if (mMediaPlayer != null) {
        mMediaPlayer.setSurface(mVideoSurface);
      }
    }
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    mIsSurfaceCreated = false;
    if (mVideoSurface != null) {
      if (mMediaPlayer != null) {
        mMediaPlayer.setSurface(null);
      }
      mVideoSurface.release();
      mVideoSurface = null;
    }
    // Returning true lets the TextureView release the SurfaceTexture itself once this callback
    // returns.
    return true;
  }

  @SuppressLint("NewApi") @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  protected void createMediaPlayer() {
    mMediaPlayer = new MediaPlayer();
    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mMediaPlayer.setScreenOnWhilePlaying(true);

    // This view handles every player callback, so state changes and errors all come back here.
    mMediaPlayer.setOnPreparedListener(this);
    mMediaPlayer.setOnErrorListener(this);
    mMediaPlayer.setOnInfoListener(this);
    mMediaPlayer.setOnVideoSizeChangedListener(this);
    mMediaPlayer.setOnSeekCompleteListener(this);
    mMediaPlayer.setOnCompletionListener(this);
    mMediaPlayer.setLooping(mLooping);

    // The indicator stays visible until startPlayback succeeds or onError runs, which remove it.
    showBusyIndicator();
  }

  protected void createSurfaceView() {
    mTextureView = new TextureView(getContext());
    mTextureView.setSurfaceTextureListener(this);
    addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  protected void clearSurfaceView() {
    if (mTextureView != null) {
      mTextureView.setSurfaceTextureListener(this);
      removeView(mTextureView);
      mTextureView = null;
    }
  }

  protected void preparePlayback(String url) {
    // Stored even when released; the early return then leaves the URL for resume to replay.
    mVideoUrl = url;
    if (mState == RELEASED_STATE) {
      return;
    }
    try {
      showBusyIndicator();
      // resetPlayback nulls mVideoUrl, hence the URL is assigned again after it.
      resetPlayback();
      mVideoUrl = url;
      if (mTextureView == null) {
        createSurfaceView();
      }
      if (mMediaPlayer == null) {
        createMediaPlayer();
      }
      // Exceptions from setDataSource or prepareAsync all go to onError as MEDIA_ERROR_UNKNOWN
      // with extra 0.
      mMediaPlayer.setDataSource(getContext(), Uri.parse(url));
      setState(INITIALIZED_STATE);
      // Returns at once; onPrepared or onError follows later on the player's callback.
      mMediaPlayer.prepareAsync();
    } catch (IllegalArgumentException ex) {
      onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    } catch (SecurityException ex) {
      onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    } catch (IllegalStateException ex) {
      onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    } catch (IOException ex) {
      onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  protected void showBusyIndicator() {
    // One indicator is reused; bringToFront keeps it above the TextureView when it already exists.
    if (mBusyIndicator == null) {
      mBusyIndicator = new ProgressBar(getContext());
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.gravity = Gravity.CENTER;
      addView(mBusyIndicator, layoutParams);
    } else {
      mBusyIndicator.bringToFront();
    }
    requestLayout();
  }

  protected void hideBusyIndicator() {
    if (mBusyIndicator != null) {
      removeView(mBusyIndicator);
      mBusyIndicator = null;
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // The frame lays out every child first (the busy indicator centred, the video filling the
    // view); with a player the video is then fitted to its aspect ratio.
    super.onLayout(changed, left, top, right, bottom);
    if (mMediaPlayer != null) {
      int videoWidth = mMediaPlayer.getVideoWidth();
      int videoHeight = mMediaPlayer.getVideoHeight();
      int width = right - left;
      int height = bottom - top;

      // Do the calculations only when we have the video width & height
      if (videoWidth != 0 && videoHeight != 0) {
        // The smaller ratio fits the whole video inside the view. Example: view 1000x1000, video
        // 1920x1080 gives ratios 0.52 and 0.93, so the video gets 1000x562, and below it is placed
        // at 0,219 to 1000,781.
        float sizeRatio = Math.min(((float) width) / ((float) videoWidth), ((float) height) / ((float) videoHeight));

        width = (int) (videoWidth * sizeRatio);
        height = (int) (videoHeight * sizeRatio);
      }

      

      // Layout the video in mid layout
      int dL = (right - left - width) / 2;
      // When the video size is still 0, width and height stay the view size, so offsets are 0 and
      // the video fills the view.
      int dT = (bottom - top - height) / 2;
      
      int dR = dL + width;
      int dB = dT + height;

      
      if (mTextureView != null) {
        mTextureView.layout(dL, dT, dR, dB);
      }
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // A prepare that finishes after release is ignored.
    if (mState == RELEASED_STATE) {
      return;
    }
    try {
      // The surface is attached here as well, in case it appeared before the player existed.
      if (mTextureView != null && mVideoSurface != null) {
        mMediaPlayer.setSurface(mVideoSurface);
      }
      setState(PREPARED_STATE);
      if (isSuspended) {
        // In PREPARED_STATE seekTo only seeks, and startPlayback then starts from the restored
        // position.
        seekTo(mCurrentPosition);
        startPlayback();
        isSuspended = false;
      } else {
        startPlayback();
      }
    } catch (IllegalStateException ex) {
      setState(ERROR_STATE);
    }
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    logger.info("Video change to size w = " + width + "h = " + height);
    // Relayout so onLayout refits the video box to the new dimensions.
    requestLayout();
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    logger.info("Video onInfo what = " + what + " extra = " + extra);
    // Returning false marks the info as not handled; it is only logged.
    return false;
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    logger.info("Video onError what = " + what + " extra = " + extra);
    // Returning true marks the error as handled, so MediaPlayer does not go on to call
    // onCompletion. A source that cannot be set is reported here too.
    setState(ERROR_STATE);
    hideBusyIndicator();
    if (onVideoPlayerListener != null) {
      // The extra code is dropped and the message is always null.
      onVideoPlayerListener.onError(what, null);
    }
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Only logs the state integer; mState is not changed on completion.
    logger.debug(Integer.toString(mState));
    if (onVideoPlayerListener != null) {
      onVideoPlayerListener.onCompletion();
    }
  }

}
