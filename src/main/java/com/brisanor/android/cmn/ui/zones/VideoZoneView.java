/*
 * Hosts an on-stage video player in a zone and switches between two zoom types, 2 and 1, as
 * ZoomManager callbacks arrive. configure creates a pinch detector and, for on-stage data on API
 * 14 or later, adds the player and may autoplay it; clear tears all of this down. Player callbacks
 * refresh the centered play icon and report exclusive playback to a monitor, and
 * onExclusivePlaybackStart pauses this player when another host starts. onPause and onResume turn
 * those reports off and on. When a zoom ends in a type other than 2, initControls swaps the
 * support ActionBar for a custom layout and attaches a media controller that drives the player
 * through this view's MediaPlayerControl methods; restoreControls writes the saved ActionBar
 * options back.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.VideoFrameMediaController;
import com.brisanor.android.cmn.ui.ZoomManager;
import com.brisanor.android.cmn.utils.WindowAppearanceUtil;
import com.brisanor.android.cmn.video.VideoPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoZoneView extends ZoneView implements ZoomManager.IZoom, MediaController.MediaPlayerControl{

	private static final Logger logger = LoggerFactory.getLogger(VideoZoneView.class);
	private static final String TAG = VideoZoneView.class.getSimpleName();
	
	/** MEMBERS */
	protected boolean mDispatchEnabled = true;

	protected VideoPlayer mVideoPlayer;
	protected VideoFrameMediaController mMediaController;
	protected ScaleGestureDetector mScaleGestureDetector;
	/** Zoomer object that is used for zoom animations */
	protected ZoomManager.Zoomer mZoomer;
	/** Current zoom type associated with this IZoom object */
	private int mZoomType = 2;
	/**
	 * True between onZoomStart and onZoomEnd; while set, icon updates, playback toggles,
	 * controller toggles and pinch zoom requests are all skipped.
	 */
	private boolean isAnimation = false;
    /** Flag for allowing scaling motion event */
    private boolean mAllowScaleFlag = false;
    private ActionBar mActionBar;

    /**
     * Saved by initControls before the bar is replaced, and written back by restoreControls
     * together with actionBarTitle.
     */
    private int actionBarDisplayOptions;
    private String actionBarTitle;
    
    /**
     * Set to this in the constructor, so the inner pinch listener can pass this view to onZoom as
     * the zoomable object.
     */
    protected ZoomManager.IZoom mInstance;

	/**
	 * Start, pause, stop and completion each refresh the icon; start reports exclusive playback as
	 * begun, and the other three report it as ended. Orientation, full-screen and error callbacks
	 * do nothing here.
	 */
	private VideoPlayer.OnVideoPlayerListener mOnVideoPlayerListener = new VideoPlayer.OnVideoPlayerListener() {

		@Override
		public void onStopPlayback() {
			updateIconVisibility();
            dispatchExclusivePlaybackStop();
		}

		@Override
		public void onStartPlayback() {
			updateIconVisibility();
			dispatchExclusivePlaybackStart();
		}

		@Override
		public void onRequestedOrientation(int request) {
		}

		@Override
		public void onPausePlayback() {
			updateIconVisibility();
            dispatchExclusivePlaybackStop();
		}

		@Override
		public void onFullScreen(boolean fullScreen) {
		}

		@Override
		public void onError(int code, String message) {
		}

		@Override
		public void onCompletion() {
			updateIconVisibility();
            dispatchExclusivePlaybackStop();
		}
	};
	
	/**
	 * Shows the status bar while the media controller is shown and hides it again when the
	 * controller hides.
	 */
	private VideoFrameMediaController.OnVideoFrameMediaControllerListener onVideoFrameMediaControllerListener = new VideoFrameMediaController.OnVideoFrameMediaControllerListener() {

        @Override
        public void onShow() {
            WindowAppearanceUtil.showStatusBar(getContext());
        }

        @Override
        public void onHide() {
            WindowAppearanceUtil.hideStatusBar(getContext());
        }
    };
	

	/**
	 * --------------------------------------------------------------------------------------------
	 *  CONSTRUCTOR
	 * --------------------------------------------------------------------------------------------
	 */
	public VideoZoneView(Context context) {
		super(context);
		mInstance = this;
	}
	
	/**
	 * --------------------------------------------------------------------------------------------
	 * OPEN
	 * --------------------------------------------------------------------------------------------
	 */
	public boolean isPlaying(){
		return mVideoPlayer==null ? false : mVideoPlayer.isPlaying();
	}
	
	public int getCurrentPosition(){
		return mVideoPlayer==null ? 0 : mVideoPlayer.getCurrentPosition();
	}
	
    /**
     * Only data with both autoplay and loop set counts as background video; with no data the
     * result is false. The cast requires the data to be a VideoVO.
     */
    public boolean isBackground() {
		boolean background = false;
		if (getData() != null) {
			VideoVO vo = (VideoVO) getData();
			if (vo.autoplay && vo.loop) {
				background = true;
			}
		}
		return background;
	}
    

	
	@Override
	public void clear() {
		// Resets and removes the player, drops both detectors, clears the zoomer and detaches the
		// media controller, so nothing from the previous data survives into the next configure.
		super.clear();
		
		if (mVideoPlayer != null) {
			mVideoPlayer.resetPlayback();
			mVideoPlayer.setOnVideoPlayerListener(null);
			removeView(mVideoPlayer);
			mVideoPlayer = null;
		}
		
		if (mActionBar != null) {
			mActionBar = null;
		}
		
		if (mScaleGestureDetector != null) {
			mScaleGestureDetector = null;
		}
		
		if (mZoomer != null) {
			mZoomer.clear();
			mZoomer = null;
		}
		
		removeMediaController();
		
		mAllowScaleFlag = false;
	}

	@Override
	public void configure(IEntry data, FrameVO frameVO) {
		super.configure(data, frameVO);

		// Setup according to onStage mode
		VideoVO videoVO = (VideoVO) data;

		// Configure onstage or overlay video
		if (videoVO.onStage) {
		    // The pinch detector exists only for on-stage data; without it, onTouchEvent never
		    // starts a scale gesture.
		    mScaleGestureDetector = instantiateScaleGestureDetector();
		}
		
		// Below API 14, and for data that is not on stage, no player is added, so a single tap
		// reports onSelected to the listener instead of toggling playback.
		if (videoVO.onStage && Build.VERSION.SDK_INT >= 14) {
			configureOnStageVideo(videoVO);
		} 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dispatch is turned off before pausing, so a pause callback that arrives while the view
		// is paused sends no exclusive-playback stop.
		mDispatchEnabled = false;
		pausePlayback();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Dispatch is turned back on first, so a background video restarted here can report its
		// exclusive start.
		mDispatchEnabled = true;
		resumePlayback();	
	}
	
	public void resumePlayback(){
		// Only a paused player is restarted, and only for autoplay-loop videos; others stay
		// paused after resume.
		if(mVideoPlayer != null && mVideoPlayer.getState() == VideoPlayer.PAUSED_STATE && isBackground()){
			mVideoPlayer.startPlayback();
		}
	}
	
	public void pausePlayback(){
		if(mVideoPlayer != null){
			mVideoPlayer.pausePlayback();
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
	    // Every event first feeds the tap detector. UP and CANCEL end any pinch and return false.
	    // Once a pinch is allowed, all later events go to the scale detector. Otherwise, only a
	    // second finger landing strictly inside the measured bounds starts a pinch, and the parent
	    // is asked not to intercept. Any other event returns true so the gesture keeps coming
	    // here.
	    boolean result;
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }
        // Masking strips the pointer index, so a second finger going down matches
        // ACTION_POINTER_DOWN.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mAllowScaleFlag = false;
            return false;
        } else if (mAllowScaleFlag && mScaleGestureDetector != null) {
            result = mScaleGestureDetector.onTouchEvent(event);
            return result;
        } else {
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    final int pointerIndex = event.getActionIndex();
                    // Check if this event is in the bounds of the view
                    int x = (int) event.getX(pointerIndex);
                    int y = (int) event.getY(pointerIndex);
                    int w = getMeasuredWidth();
                    int h = getMeasuredHeight();
                    // The edges are excluded: in a 400x300 view, a finger at (0, 150) or at (400,
                    // 150) does not start a pinch.
                    if (x > 0 && x < w && y > 0 && y < h && mScaleGestureDetector != null) {
                        requestParentDisallowInterceptTouchEvent(true);
                        mAllowScaleFlag = true;
                        result = mScaleGestureDetector.onTouchEvent(event);
                        return result;
                    }

                    return false;
                }
            }
        }

        return true;
	}
	
	@Override
	public void onExclusivePlaybackStart(ZoneView host) {
		// Pauses only when a different zone starts exclusive playback while this player is
		// playing, then refreshes the icon to match the paused state.
		if (!this.equals(host) && (mVideoPlayer != null && mVideoPlayer.isPlaying())) {
			mVideoPlayer.pausePlayback();
			updateIconVisibility();
		}
	}
	
	@Override
	public void onExclusivePlaybackStop(ZoneView host) {
	    if (this.equals(host)) {
	    }
	}

	/**
	 * --------------------------------------------------------------------------------------------
	 * INTERNAL
	 * --------------------------------------------------------------------------------------------
	 */
	protected ScaleGestureDetector instantiateScaleGestureDetector() {
        return new ScaleGestureDetector(getContext(), new ScaleGestureListener());
    }
	
	/**
	 * The icon becomes visible when the player is not playing and the zoom type is not 1, and gone
	 * otherwise; while a zoom animation runs, the visibility is left as it was. mVideoPlayer is
	 * read without a null check here.
	 */
	protected void updateIconVisibility() {
        if (mIconView != null && !this.isAnimation) {
            if (!mVideoPlayer.isPlaying() && this.mZoomType != 1) {
                mIconView.setVisibility(VISIBLE);
            } else {
                mIconView.setVisibility(GONE);
            }
        }
    }
	

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new VideoZoneViewListener();
    }


    /**
     * Looping is set before play, so an autoplaying video starts with it already applied. Without
     * autoplay, the player stays idle until a tap calls togglePlayback, which then loads vo.src.
     */
    protected void configureOnStageVideo(VideoVO vo) {
    	addVideoView();
    	
		mVideoPlayer.setLooping(vo.loop);
		
	    if (vo.autoplay) {
	    	mVideoPlayer.play(vo.src);
	    }
	}
	
	/**
	 * Index 0 places the player behind every existing child, so those children draw over it;
	 * repeated calls reuse the existing player and do nothing.
	 */
	protected void addVideoView(){
		if(mVideoPlayer == null){
			mVideoPlayer = new VideoPlayer(getContext());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			addView(mVideoPlayer, 0, lp);
			mVideoPlayer.setOnVideoPlayerListener(mOnVideoPlayerListener);
		}
	}
	
	
 	@Override
    protected int getDoubleIconResources() {
        return R.drawable.video_icon_double;
    }

 	@Override
    protected int getNormalIconResources() {
        return R.drawable.video_icon;
    }
    
    @Override
    protected void layoutIcon(int width, int height) {
    	super.layoutIcon(width, height);
    	if (mIconView != null) {
			// Centers the icon: for a 400-wide view and a 64-wide icon, x = (400 - 64) / 2 = 168.
			mIconView.setX((width - mIconSize.x) / 2);
			mIconView.setY((height - mIconSize.y) / 2);
    	}
    }

    /**
     * Notifies the monitor, with this view as host, only when dispatch is enabled, data exists,
     * the data is flagged exclusivePlayback and a monitor is set.
     */
    protected void dispatchExclusivePlaybackStart() {
        if (mDispatchEnabled && getData() != null && ((VideoVO) getData()).exclusivePlayback
                && mExclusivePlaybackMonitor != null) {
            mExclusivePlaybackMonitor.notifyExclusivePlaybackStart(this);
            logger.debug("OnStartPlayback "+((VideoVO) getData()).uid);
        }
    }
    
    /**
     * Uses the same four conditions as dispatchExclusivePlaybackStart, but reports the end of
     * playback instead.
     */
    protected void dispatchExclusivePlaybackStop() {
        if (mDispatchEnabled && getData() != null && ((VideoVO) getData()).exclusivePlayback
                && mExclusivePlaybackMonitor != null) {
            mExclusivePlaybackMonitor.notifyExclusivePlaybackStop(this);
            logger.debug("OnStopPlayback "+((VideoVO) getData()).uid);
        }
    }
    
    protected void togglePlayback() {
        if (mVideoPlayer != null && !isAnimation) {
            // In any state other than started or paused the source is (re)loaded and played
            if (mVideoPlayer.getState() != VideoPlayer.STARTED_STATE && mVideoPlayer.getState() != VideoPlayer.PAUSED_STATE) {
                String url = ((VideoVO) getData()).src;
                mVideoPlayer.play(url);
            } else {
                // Started or paused: flips between the two states without reloading the source.
                if(mVideoPlayer.isPlaying()){
            	    mVideoPlayer.pausePlayback();
                } else {
                    mVideoPlayer.startPlayback();
                }
            }
        }
    }
    
    /**
     * Saves the current ActionBar options and title, replaces the bar with the custom layout
     * titled from the data, then attaches the media controller already hidden. The cast requires
     * the context to be an ActionBarActivity.
     */
    public void initControls() {
        ActionBarActivity act = (ActionBarActivity)getContext();
        if (act != null) {
            mActionBar = act.getSupportActionBar();
            if (mActionBar != null) {
                actionBarDisplayOptions = mActionBar.getDisplayOptions();
                if (mActionBar.getTitle() != null) {
                    actionBarTitle = mActionBar.getTitle().toString();
                }
                
                // Options are first cut to custom view only; the setters below then turn the
                // home-as-up, logo, home and title flags back on.
                mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                mActionBar.setCustomView(R.layout.full_screen_video_custom_action_bar);
                TextView title = (TextView) mActionBar.getCustomView().findViewById(R.id.fullScreenVideoActionBarTitle);
                VideoVO data = (VideoVO)getData();
                if (data != null && data.title != null) {
                    title.setText(data.title);
                }
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setDisplayUseLogoEnabled(true);
                mActionBar.setDisplayShowHomeEnabled(true);
                mActionBar.setDisplayShowTitleEnabled(true);
                
                addMediaController();
                // Hidden right away, so the controller only appears when a tap calls
                // toggleControls.
                hideControls();
            }
        }
    }
    
    /**
     * Clears the custom view and writes back the options saved by initControls; the title is
     * restored only if one was saved. The controller is hidden but stays attached.
     */
    public void restoreControls() {
        ActionBarActivity act = (ActionBarActivity)getContext();
        if (act != null) {
            ActionBar actionBar = act.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setCustomView(null);
                actionBar.setDisplayOptions(actionBarDisplayOptions);
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                if (actionBarTitle != null) {
                    actionBar.setTitle(actionBarTitle);
                }
            }
            hideControls();
        }
    }
    protected void hideControls() {
        if (mMediaController != null && mMediaController.isShowing()) {
            mMediaController.hide();
        }
    }
    
    protected void showControls() {
        if (mMediaController != null && !mMediaController.isShowing()) {
            mMediaController.show();
        }
    }
    
    protected void toggleControls() {
        if (!isAnimation) {
            if (mMediaController != null && mMediaController.isShowing()) {
                hideControls();
            } else {
                showControls();
            }
        }
    }
    /**
     * An existing controller is reused. Each call rebinds the status-bar listener, anchors the
     * controller to this view and makes this view its MediaPlayerControl, so start, pause and seek
     * from the controller reach mVideoPlayer.
     */
    protected void addMediaController() {
        if (mMediaController == null) {
            mMediaController = instantiateMediaController();
        }
        mMediaController.setOnVideoFrameMediaControllerListener(onVideoFrameMediaControllerListener);
        mMediaController.setFullScreen(true);
        mMediaController.setAnchorView(this);
        mMediaController.setMediaPlayer(this);
        mMediaController.setEnabled(true);
    }
    
    protected VideoFrameMediaController instantiateMediaController() {
        return new VideoFrameMediaController(getContext());
    }
    
    
    /**
     * Disables and unanchors the controller and drops the reference, so the next
     * addMediaController builds a new one.
     */
    protected void removeMediaController() {
        if (mMediaController != null) {
            mMediaController.setEnabled(false);
            mMediaController.setAnchorView(null);
            mMediaController.setOnVideoFrameMediaControllerListener(null);
            mMediaController = null;
        }
    }
    
    /**--------------------------------------------------------------------------------------------
     *  ZOOM
     *  --------------------------------------------------------------------------------------------
     */
    public void setZoomer(ZoomManager.Zoomer zoomer) {
        mZoomer = zoomer;
    }

    public ZoomManager.Zoomer getZoomer() {
        return mZoomer;
    }

    /**
     * Records the target type and then marks the animation as running. Going to type 1 refreshes
     * the icon first, which hides it because the type is already 1; any other type hides the
     * controller instead.
     */
    public void onZoomStart(int type) {
        mZoomType = type;
        if (type == 1) {
            updateIconVisibility();
        } else {
            hideControls();
        }
        isAnimation = true;
    }

    /**
     * The animation flag is cleared before the icon refresh, so that update is not skipped. State
     * 2 restores the ActionBar; any other state installs the custom bar and the controller.
     */
    public void onZoomEnd(int state) {
        mZoomType = state;
        isAnimation = false;
        if(state == 2) {
            restoreControls();
        } else {
            initControls();
        }
        updateIconVisibility();
    }

    public void onZoomProgress(int state, float progress) {
    }

    public View getTouchDelegateView() {
        return null;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void start() {
        // The MediaPlayerControl methods are what the media controller calls. Each one forwards to
        // the player when a player exists, does nothing or reports 0 when it does not, and the
        // rest report fixed values.
        if(mVideoPlayer != null){
            mVideoPlayer.startPlayback();
        }
    }

    @Override
    public void pause() {
        if(mVideoPlayer != null){
            mVideoPlayer.pausePlayback();
        }
    }

    @Override
    public int getDuration() {
        return  mVideoPlayer != null ? mVideoPlayer.getDuration() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if(mVideoPlayer != null){
            mVideoPlayer.seekTo(pos);
        }
    }

    @Override
    public int getBufferPercentage() {
        // No buffering progress is reported to the controller.
        return 0;
    }

    @Override
    public boolean canPause() {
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

    /**
     * A single tap with no player reports the data through onSelected. With a player, zoom type 2
     * toggles playback and any other type toggles the controller. The cast requires the listener
     * to be an OnVideoZoneViewListener.
     */
    class VideoZoneViewListener extends InteractiveViewGestureListener {
        
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            if (mVideoPlayer == null) {
                if (onInteractiveViewListener != null) {
                    ((OnVideoZoneViewListener)onInteractiveViewListener).onSelected((VideoVO)getData());
                }
            } else if (mZoomType == 2) {
                togglePlayback();
            } else {
                toggleControls();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }        
    }
    /**
     * Turns a pinch into a zoom request. In type 2, spreading past a factor of 1.05 asks for a
     * zoom; in type 1, squeezing below 0.95 does so only while a controller exists and is hidden.
     * Both cases also need a listener that is a GalleryZoneView.OnInteractiveGalleryViewListener
     * and no running animation. Example: a span growing from 200 to 220 px gives a factor of 1.10,
     * which triggers in type 2.
     */
    public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
   
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mZoomType == 2 && detector.getScaleFactor() > 1.05f) {
                if (onInteractiveViewListener != null
                        && onInteractiveViewListener instanceof GalleryZoneView.OnInteractiveGalleryViewListener
                        && !isAnimation) {
                    ((OnVideoZoneViewListener) onInteractiveViewListener).onZoom((VideoVO)getData(), mInstance);
                    // Returning true makes the detector measure the next factor from the current
                    // span; returning false keeps accumulating from the earlier span.
                    return true;
                }
            } else if (mZoomType == 1) {
                if (detector.getScaleFactor() < 0.95f && (mMediaController != null && !mMediaController.isShowing())) {
                    if (onInteractiveViewListener != null
                            && onInteractiveViewListener instanceof GalleryZoneView.OnInteractiveGalleryViewListener
                            && !isAnimation) {
                        ((OnVideoZoneViewListener) onInteractiveViewListener).onZoom((VideoVO)getData(), mInstance);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to deliver onScale for this pinch.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }
    
    /**
     * Callbacks the host implements for video zones: onZoom receives this view as the zoomable,
     * and onSelected receives the data of a zone that has no player.
     */
    public interface OnVideoZoneViewListener extends OnInteractiveViewListener{
        void onZoom(VideoVO vo, ZoomManager.IZoom zoomable);
        void onSelected(VideoVO vo);
    }
}
