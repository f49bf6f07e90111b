/*
 * Wraps an Android MediaPlayer in a view: this LinearLayout holds a FrameLayout that carries a
 * SurfaceView and, while loading, a spinner. The int mState follows the player's lifecycle, and
 * each control method checks it before calling into the player. play() prepares a plain URL at
 * once. For an HLS master playlist, play() first downloads and parses the playlist on a worker
 * thread, sorts the variants by bitrate and posts them back, and then one variant is picked by
 * screen size. Preparation is asynchronous, and onPrepared starts playback only once a valid
 * surface exists. suspend() and resume() rebuild the player and return to the saved position.
 */
package com.bravedex.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The view registers itself as every MediaPlayer listener in createMediaPlayer and as the
 * SurfaceHolder callback in createSurfaceView, so all player and surface events come back to the
 * methods below.
 */
public class VideoPlayerBase extends LinearLayout implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener {

	/**
	 * Values for mState, changed only through setState. getDuration, getCurrentPosition,
	 * stopPlayback, seekTo and startPlayback test them so the player is not called in a state
	 * where MediaPlayer throws IllegalStateException.
	 */
	public static final int IDLE_STATE = 0;
	public static final int INITIALIZED_STATE = 1;
	public static final int PREPARED_STATE = 2;
	public static final int STARTED_STATE = 3;
	public static final int PAUSED_STATE = 4;
	public static final int STOPPED_STATE = 5;
	public static final int RELEASED_STATE = 6;
	public static final int ERROR_STATE = 7;
	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
	 */
	public static final String BUNDLE_STATE = "state";
	public static final String BUNDLE_SAVE_STATE = "save_state";
	public static final int DEVICE_UNKNOWN = -1;
	/**
	 * getTargetDevice returns one of these two values.
	 */
	public static final int DEVICE_PHONE = 0;
	public static final int DEVICE_TABLET = 1;
	/**
	 * Passed as `what` to the listener's onError when setMetaData receives no playlist.
	 */
	public static final int META_DATA_ERROR = 55;

	protected SurfaceView 	mVideoSurface;
	protected ProgressBar 	mBusyIndicator;
	protected MediaPlayer 	mMediaPlayer;
	protected FrameLayout 	mVideoSurfaceContainer;
	protected DisplayMetrics mDisplayMetrics;
	protected OnVideoPlayerListener onVideoPlayerListener;
	protected boolean		mFullScreen;
	/**
	 * Set by suspend when it saved a position. onPrepared reads it to seek back and then clears
	 * it, and resume returns it.
	 */
	protected boolean 		isSuspended = false;
	protected boolean		mIsSurfaceCreated = false;

	/**
	 * Playback position in milliseconds, captured by suspend just before the player is released.
	 */
	private int mCurrentPosition = 0;
	/**
	 * Playlist variants, ordered from highest to lowest bitrate by the time setMetaData stores
	 * them.
	 */
	private ArrayList<HLSQualityItem> mMetaData;
	/**
	 * URL last handed to preparePlayback, which resume replays. resetPlayback sets it to null.
	 */
	private String mVideoUrl;
	private int mState;

	/**
	 * Created in init on the constructing thread; the metadata thread posts its results through
	 * it, so setMetaData runs back on that thread.
	 */
	private Handler mHandler;
	private Thread mMetaDataThread;

	/**
	 * Indices into the bitrate-descending variant list: 0 is the highest bitrate and 1 the second
	 * highest.
	 */
	protected static final int HI_QUALITY = 0;
	protected static final int MI_QUALITY = 1;
	protected static final int LO_QUALITY = 2;
	protected static final int AO_QUALITY = 3;
	protected static final int ORIENTATION_DELAY = 2000;

	public static class HLSQualityItem {
		public int bitrate;
		public String path;
		
		public HLSQualityItem(int bitrate, String path) {
			this.bitrate = bitrate;
			this.path = path;
		}
	}

	private static class HLSMetadataComparator implements Comparator<HLSQualityItem> {
	    @Override
	    public int compare(HLSQualityItem object1, HLSQualityItem object2) {
	        return object2.bitrate - object1.bitrate; // sort from biggest to the smallest
	    }
	}

	public interface OnVideoPlayerListener {
		public void onStartPlayback();
		public void onPausePlayback();
		public void onStopPlayback();
		public void onRequestedOrientation(int orientation);
		public void onError(int what, String desc);
		public void onFullScreen(boolean fullscreen);
		public void onCompletion();
	}

	public VideoPlayerBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	public VideoPlayerBase(Context context) {
		super(context);
		init(context, null, 0);
	}

	public SurfaceView getVideoSurface() {
		return mVideoSurface;
	}
	
	public void setOnVideoPlayerListener(OnVideoPlayerListener l) {
		onVideoPlayerListener = l;
	}

	/*
	 * return FrameLayout container
	 */
	public FrameLayout getVideoSurfaceContainer() {
		return mVideoSurfaceContainer;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
		logState();
	}

	/**
	 * Masks the size bits of screenLayout and compares them with LARGE; since the size constants
	 * rise with screen size, XLARGE also counts as a tablet.
	 */
	public int getTargetDevice() {
		Configuration config = getContext().getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
			return DEVICE_TABLET;
		else
			return DEVICE_PHONE;
	}
	
	protected void logState() {
		
		String strState = "UNKNOWN_STATE";
		
		switch(getState()){
		case IDLE_STATE:
			strState = "IDLE_STATE";
			break;
		case INITIALIZED_STATE:
			strState = "INITIALIZED_STATE";
			break;
		case PREPARED_STATE:
			strState = "PREPARED_STATE";
			break;
		case STARTED_STATE:
			strState = "STARTED_STATE";
			break;
		case PAUSED_STATE:
			strState = "PAUSED_STATE";
			break;
		case STOPPED_STATE:
			strState = "STOPPED_STATE";
			break;
		case ERROR_STATE:
			strState = "ERROR_STATE";
			break;
		}
		Log.i(this.getClass().getSimpleName(), "Change state to " + strState);
	}

	public DisplayMetrics getDisplayMetrics() {
		return mDisplayMetrics;
	}

	public boolean getFullScreen() {
		return mFullScreen;
	}

	/**
	 * The listener hears the new flag before the bars and layout change. getParent() is cast to
	 * RelativeLayout, so the view must sit in a RelativeLayout or be detached (null passes the
	 * cast and is checked).
	 */
	public void setFullScreen(boolean fullscreen) {
		mFullScreen = fullscreen;

		if (onVideoPlayerListener != null)
			onVideoPlayerListener.onFullScreen(mFullScreen);
			
		if (mFullScreen) {
			hideStatusBar();
		} else {
			showStatusBar();
		}

		// change layout gravity for container
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout parentLayout = (RelativeLayout) getParent();

		if (mFullScreen) {
			if (parentLayout != null) {
				parentLayout.setBackgroundColor(Color.BLACK);
			}
			// Fullscreen centres the player, and otherwise it is pinned to the top. Both branches
			// size it to the full display width with a 16:9 height.
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
			size(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);

		} else {
			if (parentLayout != null) {
				parentLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			size(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
		}
		setLayoutParams(layoutParams);
		requestLayout();
	}

	/**
	 * A null list reports META_DATA_ERROR and removes the spinner. An empty list yields no URL
	 * from getVideoUrlByQuality, so nothing is prepared.
	 */
	public void setMetaData(ArrayList<HLSQualityItem> metaData) {

		mMetaData = metaData;

		if (mMetaData == null) {
			hideBusyIndicator();
			if (onVideoPlayerListener != null)
				onVideoPlayerListener.onError(META_DATA_ERROR, "Can not parse meta data!");

			return;
		}

		String videoURL = getVideoUrlByQuality(mMetaData);
		if (videoURL != null) {
			preparePlayback(videoURL);
		}
	}

	/**
	 * Returns 0 whenever there is no player or the state is not PREPARED, STARTED, PAUSED or
	 * STOPPED.
	 */
	public int getDuration() {

		int duration = 0;
		if ((mMediaPlayer != null) && (mState == PREPARED_STATE || mState == STARTED_STATE || mState == PAUSED_STATE || mState == STOPPED_STATE)) {
			duration = mMediaPlayer.getDuration();
		}
		return duration;
	}

	public int getCurrentPosition() {

		int position = 0;
		if ((mMediaPlayer != null) && (mState == PREPARED_STATE || mState == STARTED_STATE || mState == PAUSED_STATE || mState == STOPPED_STATE)) {

			position = mMediaPlayer.getCurrentPosition();
		}
		return position;
	}

	/**
	 * Builds the view tree (this layout, then the FrameLayout container, then the SurfaceView) and
	 * sizes it. No MediaPlayer is created here; preparePlayback makes one on demand.
	 */
	protected void init(Context context, AttributeSet attrs, int defStyle) {

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		setLayoutParams(layoutParams);

		setBackgroundColor(Color.BLACK);
		mHandler = new Handler();

		mVideoSurfaceContainer = new FrameLayout(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.addView(mVideoSurfaceContainer, params);

		// Resources.getSystem() gives the metrics of the whole display, not of this view's
		// context, so size() always uses the full screen width.
		mDisplayMetrics = Resources.getSystem().getDisplayMetrics();

		// create surface view
		createSurfaceView();
		size(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
	}

	public void redraw() {
		size(getDisplayMetrics().widthPixels, getDisplayMetrics().heightPixels);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Only the state int is kept, wrapped with the superclass state. The player itself is not
		// restored.
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_STATE, getState());
		bundle.putParcelable(BUNDLE_SAVE_STATE, super.onSaveInstanceState());
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the Parcelable is the Bundle built by onSaveInstanceState.
		Bundle bundle = (Bundle) state;
		if (bundle == null) {
			super.onRestoreInstanceState(state);
			return;
		}
		setState(bundle.getInt(BUNDLE_STATE));
		super.onRestoreInstanceState(bundle.getParcelable(BUNDLE_SAVE_STATE));
	}

	/**
	 * A released view is moved to INITIALIZED, because preparePlayback returns early in
	 * RELEASED_STATE. Any URL containing "index.m3u8", including one with a query after it, is
	 * treated as a master playlist.
	 */
	public void play(String url) {

		if (url == null)
			return;

		if (mState == RELEASED_STATE) {
			setState(INITIALIZED_STATE);
		}

		if (url.contains("index.m3u8")) {
			parseMetaData(url);

		} else {
			// call method by url
			preparePlayback(url);
		}
	}

	/**
	 * reset() returns the player to its idle state; preparePlayback reassigns mVideoUrl after
	 * calling this.
	 */
	public void resetPlayback() {
		if (mMediaPlayer != null) {
			mVideoUrl = null;
			mMediaPlayer.reset();
			setState(IDLE_STATE);
		}
	}

	/**
	 * Acts only while the player reports isPlaying(); a failed pause moves the view to
	 * ERROR_STATE.
	 */
	public void pausePlayback() {

		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			try {
				mMediaPlayer.pause();
				setState(PAUSED_STATE);

				if (onVideoPlayerListener != null)
					onVideoPlayerListener.onPausePlayback();

			} catch (IllegalStateException e) {
				setState(ERROR_STATE);
			}
		}
	}

	public void stopPlayback() {

		// Runs from PREPARED, STARTED, PAUSED or STOPPED. After release the player is null, so
		// RELEASED_STATE is skipped as well.
		if (mMediaPlayer != null && getState() != IDLE_STATE && getState() != INITIALIZED_STATE && getState() != ERROR_STATE) {
			try {
				mMediaPlayer.stop();
				setState(STOPPED_STATE);

				if (onVideoPlayerListener != null)
					onVideoPlayerListener.onStopPlayback();

			} catch (IllegalStateException e) {
				setState(ERROR_STATE);
			}
		}
	}

	/**
	 * After seeking, start() or pause() is issued again to keep the previous play state; in
	 * PREPARED_STATE it only seeks.
	 */
	public void seekTo(int pos) {

		if (mMediaPlayer != null && getState() != IDLE_STATE && getState() != INITIALIZED_STATE && getState() != STOPPED_STATE && getState() != ERROR_STATE) {
			mMediaPlayer.seekTo(pos);
			// keep playing or stay paused
			if (mState == STARTED_STATE) {
				mMediaPlayer.start();
			} else if (mState == PAUSED_STATE) {
				mMediaPlayer.pause();
			}
		}
	}

	public void startPlayback() {

		// Runs only from PREPARED, STARTED or PAUSED. A successful start also removes the spinner.
		if (mMediaPlayer != null && getState() != INITIALIZED_STATE && getState() != STOPPED_STATE
				&& getState() != IDLE_STATE && getState() != ERROR_STATE) {

			try {
				mMediaPlayer.start();
				setState(STARTED_STATE);
				hideBusyIndicator();

				if (onVideoPlayerListener != null)
					onVideoPlayerListener.onStartPlayback();

			} catch (IllegalStateException e) {
				setState(ERROR_STATE);
			}
		}
	}

	/**
	 * The state is set first so that an onPrepared arriving afterwards returns early. The player
	 * is nulled so later calls skip it.
	 */
	public void release() {
		setState(RELEASED_STATE);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * The position is saved only when the player is playing or paused; the player is released
	 * either way.
	 */
	public void suspend() {
		if (mMediaPlayer != null && (mState == STARTED_STATE || mState == PAUSED_STATE)) {
			isSuspended = true;
			mCurrentPosition = mMediaPlayer.getCurrentPosition();
		}
		release();
	}

	/**
	 * Acts only after release, when there is no player. It builds a new one in IDLE_STATE and
	 * replays mVideoUrl. For HLS that is the chosen variant rather than the index, so it is
	 * prepared directly. The return value tells the caller whether onPrepared will seek back to
	 * the saved position.
	 */
	public boolean resume() {
		if (mMediaPlayer == null) {
			createMediaPlayer();
			setState(IDLE_STATE);
			if (mVideoUrl != null) {
				play(mVideoUrl);
			}

			return isSuspended;
		}
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(this.getClass().getSimpleName(), "Surface created.");
        // onPrepared checks the surface itself; this flag is kept for subclasses.
        mIsSurfaceCreated = true;
		if (holder != null && mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
			// playback prepared while there was no surface starts now
			if (mState == PREPARED_STATE) {
				onPrepared(mMediaPlayer);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(this.getClass().getSimpleName(), "Surface destroyed.");
        // Only the flag changes; the player keeps its display until a new surface arrives in
        // surfaceCreated.
        mIsSurfaceCreated = false;
	}

	@SuppressLint("NewApi")
	protected void hideStatusBar() {

		// getContext() must be an Activity, or this cast throws.
		Activity activity = (Activity) getContext();
		if (activity != null) {
			// Before API 16, setFlags uses a mask covering both flags, so FULLSCREEN is set and
			// FORCE_NOT_FULLSCREEN cleared; showStatusBar does the reverse. Both the framework and
			// support action bars are hidden when present.
			if (Build.VERSION.SDK_INT < 16) {
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {
				View decorView = activity.getWindow().getDecorView();
				int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
				decorView.setSystemUiVisibility(uiOptions);
			}

			if (activity.getActionBar() != null) {
				activity.getActionBar().hide();
			}

			if (activity instanceof ActionBarActivity && ((ActionBarActivity)activity).getSupportActionBar() != null) {
				((ActionBarActivity)activity).getSupportActionBar().hide();				
			}
		}
	}

	@SuppressLint("NewApi")
	protected void showStatusBar() {

		Activity activity = (Activity) getContext();
		if (activity != null) {
			if (Build.VERSION.SDK_INT < 16) {
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {
				View decorView = activity.getWindow().getDecorView();
				int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
				decorView.setSystemUiVisibility(uiOptions);
			}

			if (activity.getActionBar() != null) {
				activity.getActionBar().show();
			}

			if (activity instanceof ActionBarActivity && ((ActionBarActivity)activity).getSupportActionBar() != null) {
				((ActionBarActivity)activity).getSupportActionBar().show();				
			}
		}
	}

	/**
	 * The quality index selects from the bitrate-descending list and falls back to the last,
	 * lowest entry when the list is shorter. For example, with quality 1 and one variant, 1 > 0,
	 * so index 0 is used. An empty list gives null.
	 */
	protected String getVideoUrlByQuality(ArrayList<HLSQualityItem> metadata) {

		int quality = getQuality();
		if (quality > metadata.size() -1) {
			if (metadata.size() > 0) {
				return metadata.get(metadata.size() -1).path;
			}
			else
				return null;
		} else {
			return metadata.get(quality).path;
		}
	}

	/**
	 * Registers this view for every player event and shows the spinner until startPlayback or a
	 * metadata error removes it.
	 */
	protected void createMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setScreenOnWhilePlaying(true);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnInfoListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		 if (mVideoSurface != null) {
			 mVideoSurface.getHolder().addCallback(this);
		 }
		 showBusyIndicator();
	}

	protected void createSurfaceView() {
		mVideoSurface = new SurfaceView(getContext());
		// Before API 11, a SurfaceView must use push buffers for MediaPlayer to render into it.
		if (Build.VERSION.SDK_INT < 11) {
			mVideoSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		mVideoSurface.getHolder().addCallback(this);
		// MATCH_PARENT makes the surface take whatever size size() gives the container.
		mVideoSurfaceContainer.addView(mVideoSurface, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Unhooks and drops the surface; preparePlayback builds a new one when it finds none.
	 */
	protected void clearSurfaceView() {
		if (mVideoSurface != null) {
			mVideoSurface.getHolder().removeCallback(this);
			mVideoSurfaceContainer.removeView(mVideoSurface);
			mVideoSurface = null;
		}
	}

	protected void preparePlayback(String url) {
		
		// The URL is stored even in RELEASED_STATE, so a later resume can replay it.
		mVideoUrl = url;
		if (mState == RELEASED_STATE)
			return;

		// run with try catch
		try { 
			showBusyIndicator();
			resetPlayback();
			// resetPlayback just set mVideoUrl to null, so it is stored again.
			mVideoUrl = url;

			if (mVideoSurface == null) {
				createSurfaceView();
			} 
			
			if (mMediaPlayer == null) {
				createMediaPlayer();
			}

			mMediaPlayer.setDataSource(getContext(), Uri.parse(url));

			// Update state before call async prepare because we want wait method be called after onPrepared
			setState(INITIALIZED_STATE);
			mMediaPlayer.prepareAsync();

		} catch (IllegalArgumentException e) {
			setState(ERROR_STATE);
		} catch (SecurityException e) {
			setState(ERROR_STATE);
		} catch (IllegalStateException e) {
			setState(ERROR_STATE);
		} catch (IOException e) {
			setState(ERROR_STATE);
		}
	}

	/**
	 * Height follows width in integer steps. For width 1080: 1080 / 16 = 67, and 67 * 9 = 603.
	 */
	protected void size(int width, int height) {

		int dstH = (width / 16) * 9; // assumes a 16:9 video

		// Update layout
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, dstH);
		params.gravity = Gravity.CENTER;
		mVideoSurfaceContainer.setLayoutParams(params);
		mVideoSurfaceContainer.requestLayout();
		requestLayout();
	}

	/**
	 * An existing spinner is removed and added again as the last child, so the FrameLayout draws
	 * it above the surface.
	 */
	protected void showBusyIndicator() {
		if (mBusyIndicator == null) {
			mBusyIndicator = new ProgressBar(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			mBusyIndicator.setLayoutParams(params);
			this.mVideoSurfaceContainer.addView(mBusyIndicator, mVideoSurfaceContainer.getChildCount());

		} else {
			mVideoSurfaceContainer.removeView(mBusyIndicator);
			mVideoSurfaceContainer.addView(mBusyIndicator, mVideoSurfaceContainer.getChildCount());
		}
		requestLayout();
	}

	/**
	 * Nulling the field makes the next showBusyIndicator create a fresh spinner.
	 */
	protected void hideBusyIndicator() {
		if (mBusyIndicator != null) {
			mVideoSurfaceContainer.removeView(mBusyIndicator);
			mBusyIndicator = null;
		}
	}

	/**
	 * The download runs on its own thread because Android forbids network access on the main
	 * thread. Both outcomes are posted to mHandler, which also clears mMetaDataThread.
	 */
	private void parseMetaData(final String m3u8Url) {

		mMetaDataThread = new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream is = null;

				try {
					URL url = new URL(m3u8Url);
					is = (InputStream) url.getContent();

				} catch (Exception e) {
					// On a download failure setMetaData gets no list, so the listener gets
					// META_DATA_ERROR and playback does not start.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							setMetaData(null);
							if (mMetaDataThread != null) {
								mMetaDataThread.interrupt();
								mMetaDataThread = null;
							}
						}
					});
				}

				// After a failed download `is` stays null, so only the error post runs.
				if (is != null) {
					final ArrayList<HLSQualityItem> metaData = parseHLSMetadata(m3u8Url, is);

					if (metaData != null) {
						Collections.sort(metaData, new HLSMetadataComparator());
					}

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							setMetaData(metaData);
							if (mMetaDataThread != null) {
								mMetaDataThread.interrupt();
								mMetaDataThread = null;
							}
						}
					});
				}
			}
		});
		mMetaDataThread.start();
	}

	/**
	 * Reads the playlist line by line and turns each #EXT-X-STREAM-INF tag plus the line after it
	 * into a variant. Any IOException while reading makes the result null.
	 */
	private ArrayList<HLSQualityItem> parseHLSMetadata(String m3u8Url, InputStream inputStream) {
		try {
			ArrayList<HLSQualityItem> qualityItems = null;

			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line = null;
			// Starts at 1 and is only overwritten when a tag has a readable BANDWIDTH, so a tag
			// without one reuses the previous value.
			int bandwidth = 1;
			while ((line = r.readLine()) != null) {

				if (line.equals("#EXTM3U")) {
					// A list is only made once the #EXTM3U header is seen; without it the result
					// is null, variants before it are dropped, and setMetaData reports a parse
					// error.
					qualityItems = new ArrayList<HLSQualityItem>(5);
					continue;
				}

				if (line.contains("#EXT-X-STREAM-INF")) {

					if (line.contains("BANDWIDTH=")) {
						int index = line.indexOf("BANDWIDTH");
						// stop at the next attribute separator as well
						String[] ss = line.substring(index).split("[=,]");
						try {
							bandwidth = Integer.valueOf(ss[1]);
						} catch (Exception e) {}
					}

					// The URI of a variant is taken from the line right after its
					// #EXT-X-STREAM-INF tag, resolved against the playlist's URL as it is mostly
					// relative to it.
					HLSQualityItem qi = new HLSQualityItem(bandwidth, new URL(new URL(m3u8Url), r.readLine()).toString());
					if (qualityItems != null) {
						qualityItems.add(qi);
					}
				}
			}
			r.close();

			return qualityItems;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reached both from MediaPlayer and from surfaceCreated once a surface exists.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {

		if (mState == RELEASED_STATE)
			return;

		// If the surface is not valid yet, prepared playback waits; surfaceCreated attaches the
		// display and comes back here to start it.
		if (mVideoSurface != null) {
			if (!(mVideoSurface.getHolder().getSurface().isValid())) {
				setState(PREPARED_STATE);
				return;
			}
		}

		try {
			if (mVideoSurface != null) {
				if (mVideoSurface.getHolder() != null) {
					mMediaPlayer.setDisplay(mVideoSurface.getHolder());
				}
			}

			setState(PREPARED_STATE);
			// In PREPARED_STATE, seekTo only seeks, since neither its start nor its pause branch
			// applies; startPlayback then plays from that position.
			if (isSuspended) {
				seekTo(mCurrentPosition);
				startPlayback();
				isSuspended = false;
			} else {
				startPlayback();
			}

		} catch (IllegalStateException e) {
			setState(ERROR_STATE);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.i(VideoPlayerBase.class.getSimpleName(), "Video change to size w = " + width + "h = " + height);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		Log.i(VideoPlayerBase.class.getSimpleName(), "Video onInfo what = " + what + " extra = " + extra);

		return false;
	}

	/**
	 * Returning true marks the error as handled.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i(VideoPlayerBase.class.getSimpleName(), "Video onError what = " + what + " extra = " + extra);
		
		setState(ERROR_STATE);
		// Handled here, so MediaPlayer does not follow up with onCompletion.
		if (onVideoPlayerListener != null)
			onVideoPlayerListener.onError(what, "Video playback error what = " + what + " extra = " + extra);
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	/**
	 * mState is left as it was, so a finished video still reads STARTED_STATE until the caller
	 * changes it.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("View", Integer.toString(mState));
		if(onVideoPlayerListener != null){
			onVideoPlayerListener.onCompletion();
		}
	}

	/**
	 * Compares the shorter screen side with 480 px. For example, 720x1280 gives 720 > 480, so
	 * HI_QUALITY (index 0); 480x800 gives 480, so MI_QUALITY (index 1).
	 */
	private int getQuality() {

		if (Math.min(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels) > 480) {
			return HI_QUALITY;

		} else {
			return MI_QUALITY;
		}
	}
}
