/*
 * Plays one sound described by a SoundVO through an AudioPlayer, with a tap toggling between start
 * and stop. mCurrentState is the zone's own record of the player's lifecycle and picks the play or
 * stop icon. configure() takes over a player and state from SoundScopeManager when a scope is
 * stored there; otherwise it creates a player with the sound's source. startPlayback() prepares
 * asynchronously and the prepared listener then starts the player. Start and stop may be reported
 * to an exclusive playback monitor, which calls the other zones' onExclusivePlaybackStart/Stop.
 * Those zones pause autoplaying looped sounds and stop all others. clear() releases the player or
 * hands it back to SoundScopeManager, depending on the sound's scope type.
 */
package com.brisanor.android.cmn.ui.zones;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.events.SoundEvent;
import com.brisanor.android.cmn.managers.SoundScopeManager;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.ui.AudioPlayer;
import com.brisanor.android.cmn.ui.interactivity.IExclusivePlaybackMonitor;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundZoneView extends ZoneView {

    private static final Logger logger = LoggerFactory.getLogger(SoundZoneView.class);
    protected AudioPlayer mAudioPlayer;
    /**
     * IDLE or STOPPED means the next start must prepare the player; PAUSED means it can resume
     * with start().
     */
    protected SoundZoneState mCurrentState = SoundZoneState.IDLE;

    public SoundZoneView(Context context) {
        super(context);
    }

    public boolean isPlaying() {
        return mAudioPlayer == null ? false : mAudioPlayer.isPlaying();
    }

    public SoundVO getSoundData() {
        return (mData != null && mData instanceof SoundVO) ? (SoundVO) mData : null;
    }

    public boolean isBackground() {
        // Autoplaying looped sounds count as background: they are paused instead of stopped and
        // resumed later.
        return getData() == null ? false :
                (((SoundVO) getData()).autoplay && ((SoundVO) getData()).loop);
    }

    @Override
    public void clear() {
        if (mAudioPlayer != null) {
            mAudioPlayer.setOnCompletionListener(null);
            mAudioPlayer.setOnErrorListener(null);
            mAudioPlayer.setOnPreparedListener(null);

            if (getSoundData() != null && getSoundData().scopeVO != null) {
                // Page-scoped and unscoped sounds are released. Any other scope stores the player
                // with its current state, so a later configure() of the same sound can pick it up.
                if (getSoundData().scopeVO.type == ScopeVO.Type.PAGE || getSoundData().scopeVO.type == ScopeVO.Type.NONE) {
                    mAudioPlayer.release();
                } else {
                    SoundScopeManager.getInstance().
                            registerSoundScope(mAudioPlayer, getSoundData(), mCurrentState);
                }
            } else {
                mAudioPlayer.release();
            }
            // Only the reference is dropped; a registered player lives on in SoundScopeManager.
            mAudioPlayer = null;
        }
        super.clear();

        // Reset after super.clear() so the zone starts again from IDLE.
        mCurrentState = SoundZoneState.IDLE;

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setExclusivePlaybackMonitor(IExclusivePlaybackMonitor monitor) {
        super.setExclusivePlaybackMonitor(monitor);
    }

    @Override
    public void configure(IEntry data, FrameVO frameVO) {
        super.configure(data, frameVO);
        SoundVO soundVO = (SoundVO) data;

        // With a stored scope the zone resumes the earlier player and state; for example, a sound
        // still PLAYING keeps playing and the icon shows stop.
        SoundScopeManager.SoundScope soundScope = SoundScopeManager.getInstance().getSoundScope(soundVO);
        if (soundScope != null) {
            mAudioPlayer = soundScope.player;
            mCurrentState = soundScope.state;

            toggleIconResource();
        }

        if (mAudioPlayer == null) {
            mAudioPlayer = new AudioPlayer();
        }

        try {
            mAudioPlayer.setOnCompletionListener(audioPlayer_onCompletionListener);
            mAudioPlayer.setOnErrorListener(audioPlayer_onErrorListener);
            mAudioPlayer.setOnPreparedListener(audioPlayer_onPreparedListener);
            // The data source is set only for a fresh player; a reused player already has one and
            // setting it again, also in the zone's IDLE state, is not allowed by MediaPlayer.
            if (soundScope == null) {
                mAudioPlayer.setDataSource(soundVO.src);
            }
            mAudioPlayer.setLooping(soundVO.loop);
            // The dispatch lets exclusive sounds silence the others. If the reused state is
            // already PLAYING or PREPARING, startPlayback() does nothing.
            if (soundVO.autoplay) {
                startPlayback(true);
            }
        } catch (Exception e) {
            logger.error("Prepare error", e);
            // Without its sound the zone keeps no player, so a tap does nothing.
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    /**
     * On a page change, a sound whose page range or category does not hold the new page stops,
     * also while the pager keeps this zone's page.
     */
    public void onChangeCurrentPage() {
        if (getSoundData() != null && getSoundData().scopeVO != null
                && SoundScopeManager.getInstance().isNecessaryToRemove(getSoundData())) {
            // Dispatching the stop lets sounds paused by this one resume.
            stopPlayback(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mAudioPlayer != null) {
            // Background sounds pause so onResume() can continue them; all others stop without
            // notifying the monitor.
            if (isBackground()) {
                pausePlayback();
            } else {
                stopPlayback(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAudioPlayer != null && getData() != null) {
            // Only paused background sounds resume, because onPause() stopped the rest.
            if (mCurrentState == SoundZoneState.PAUSED && isBackground()) {
                startPlayback(false);
            }
        }
    }

    @Override
    public void onExclusivePlaybackStart(ZoneView zone) {
        // The monitor may notify the zone that started playback too; that zone ignores its own
        // event.
        if (equals(zone)) return;

        SoundVO soundVO = (SoundVO) getData();
        logger.debug("onExclusivePlaybackStart " + ((SoundVO) getData()).uid);
        if (mAudioPlayer != null && soundVO != null) {
            // Only a sound that is playing or preparing is interrupted; idle, stopped or paused
            // sounds are left alone.
            if (mCurrentState == SoundZoneState.PLAYING || mCurrentState == SoundZoneState.PREPARING) {
                if (isBackground()) {
                    pausePlayback();
                } else {
                    stopPlayback(false);
                }
            }
        }
        SoundScopeManager.getInstance().onExclusivePlaybackStart(soundVO);
    }

    @Override
    public void onExclusivePlaybackStop(ZoneView zone) {
        if (equals(zone)) return;

        SoundVO soundVO = (SoundVO) getData();
        logger.debug("onExclusivePlaybackStop " + ((SoundVO) getData()).uid);
        if (mAudioPlayer != null && soundVO != null) {
            // For example, a looped autoplay sound paused by an exclusive sound resumes when that
            // sound stops.
            if (mCurrentState == SoundZoneState.PAUSED && isBackground()) {
                startPlayback(false);
            }
        }
        SoundScopeManager.getInstance().onExclusivePlaybackStop(soundVO);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector, and its result decides whether the zone
        // consumes the event.
        return mGestureDetector.onTouchEvent(event);
    }

    protected void dispatchOnExclusivePlaybackStart() {
        // The monitor is told only for exclusive sounds, while SoundScopeManager is told in every
        // case.
        if (((SoundVO) getData()).exclusivePlayback && mExclusivePlaybackMonitor != null) {
            logger.debug("dispatchExclusivePlayback start " + ((SoundVO) getData()).uid);
            mExclusivePlaybackMonitor.notifyExclusivePlaybackStart(SoundZoneView.this);
        }
        SoundScopeManager.getInstance().onExclusivePlaybackStart((SoundVO) getData());
    }

    protected void dispatchOnExclusivePlaybackStop() {
        if (((SoundVO) getData()).exclusivePlayback && mExclusivePlaybackMonitor != null) {
            logger.debug("dispatchExclusivePlayback stop " + ((SoundVO) getData()).uid);
            mExclusivePlaybackMonitor.notifyExclusivePlaybackStop(SoundZoneView.this);
        }
        SoundScopeManager.getInstance().onExclusivePlaybackStop((SoundVO) getData());
    }

    public void startPlayback(boolean dispatch) {
        if (mAudioPlayer != null) {
            // Calls while playing or preparing are ignored, so repeated taps or autoplay never
            // re-prepare the player.
            if (mCurrentState != SoundZoneState.PLAYING &&
                    mCurrentState != SoundZoneState.PREPARING) {
                logger.debug("startPlayback " + ((SoundVO) getData()).uid);
                if (mCurrentState == SoundZoneState.IDLE
                        || mCurrentState == SoundZoneState.STOPPED) {
                    // From IDLE or STOPPED the player has to be prepared again; the prepared
                    // listener starts it. From PAUSED, start() resumes directly.
                    mAudioPlayer.prepareAsync();
                    mCurrentState = SoundZoneState.PREPARING;
                } else {
                    mAudioPlayer.start();
                    mCurrentState = SoundZoneState.PLAYING;
                }
                toggleIconResource();
                if (getSoundData() != null) {
                    // The posted state is PREPARING or PLAYING, whichever was just set.
                    EventBus.getDefault().post(new SoundEvent(getSoundData(), mCurrentState));
                }

                if (dispatch) dispatchOnExclusivePlaybackStart();
            }
        }
    }

    protected void stopPlayback(boolean dispatch) {
        if (mAudioPlayer != null && (mCurrentState == SoundZoneState.PLAYING ||
                mCurrentState == SoundZoneState.PAUSED || mCurrentState == SoundZoneState.PREPARING)) {
            // While PREPARING, stop() is not called here. The prepared listener sees STOPPED and
            // stops the player once preparation ends.
            if (mCurrentState == SoundZoneState.PLAYING ||
                    mCurrentState == SoundZoneState.PAUSED) {
                // Seeking to 0 first makes the next playback begin at the start.
                mAudioPlayer.seekTo(0);
                mAudioPlayer.stop();
            }
            mCurrentState = SoundZoneState.STOPPED;
            toggleIconResource();

            if (dispatch) dispatchOnExclusivePlaybackStop();
        }
    }

    protected void pausePlayback() {
        if (mAudioPlayer != null && (mCurrentState == SoundZoneState.PLAYING
                || mCurrentState == SoundZoneState.PREPARING)) {
            // While preparing, isPlaying() is false, so only the state changes. The prepared
            // listener then leaves the player unstarted, because the state is no longer PREPARING.
            if (mAudioPlayer.isPlaying()) mAudioPlayer.pause();
            mCurrentState = SoundZoneState.PAUSED;
            toggleIconResource();
            logger.debug("pausePlayback " + ((SoundVO) getData()).uid);
        }
    }

    protected void toggleIconResource() {
        if (mIconView != null) mIconView.setImageResource(getIconResource());
    }

    @Override
    protected int getDoubleIconResources() {
        // PREPARING already shows the stop icon, matching the tap handler, which stops during
        // preparation.
        switch (mCurrentState) {
            case PLAYING:
            case PREPARING:
                return R.drawable.audio_stop_icon_double;
            default:
                return R.drawable.audio_play_icon_double;
        }
    }

    @Override
    protected int getNormalIconResources() {
        switch (mCurrentState) {
            case PLAYING:
            case PREPARING:
                return R.drawable.audio_stop_icon;
            default:
                return R.drawable.audio_play_icon;
        }
    }

    @Override
    protected void layoutIcon(int w, int h) {
        super.layoutIcon(w, h);
        if (mIconView != null) {
            // Centers the icon: w 300 with a 48-pixel icon gives x 126.
            mIconView.setX((w - mIconSize.x) / 2);
            mIconView.setY((h - mIconSize.y) / 2);
        }
    }

    @Override
    protected InteractiveViewGestureListener instantiateGestureListener() {
        return new SoundZoneViewGestureListener();
    }

    private MediaPlayer.OnCompletionListener audioPlayer_onCompletionListener
            = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // A looping sound is not stopped from here.
            if (!mp.isLooping()) {
                stopPlayback(true);
            }
        }
    };

    private MediaPlayer.OnErrorListener audioPlayer_onErrorListener
            = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (getData() != null)
                logger.error("onError " + ((SoundVO) getData()).uid);
            if (mAudioPlayer != null) {
                // On error the player is reset and prepared again from the same source while
                // mCurrentState stays unchanged, so the prepared listener starts or stops it as
                // that state requires.
                mAudioPlayer.reset();
                try {
                    mAudioPlayer.setDataSource(((SoundVO) getData()).src);
                    mAudioPlayer.prepareAsync();
                } catch (Exception e) {
                    logger.error("Prepare error", e);
                }
            }
            // Returning false makes MediaPlayer also call the completion listener.
            return false;
        }
    };

    private MediaPlayer.OnPreparedListener audioPlayer_onPreparedListener
            = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Preparation finishes later; if the sound was stopped meanwhile, the player is
            // stopped rather than started.
            if (mCurrentState == SoundZoneState.PREPARING) {
                mAudioPlayer.start();
                mCurrentState = SoundZoneState.PLAYING;

                if (getSoundData() != null) {
                    EventBus.getDefault().post(new SoundEvent(getSoundData(), mCurrentState));
                }
            } else if (mCurrentState == SoundZoneState.STOPPED) {
                mAudioPlayer.stop();
            }
        }
    };

    class SoundZoneViewGestureListener extends InteractiveViewGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // After a failed setup there is no player, and the tap is not consumed.
            if (mAudioPlayer == null) return false;

            if (mCurrentState != SoundZoneState.PLAYING &&
                    mCurrentState != SoundZoneState.PREPARING) {
                startPlayback(true);
            } else {
                stopPlayback(true);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Non-interactive sounds decline the down event, so onTouchEvent() can return false
            // and the view then gets no further events of that gesture.
            return ((SoundVO) getData()).interactive;
        }
    }

    public enum SoundZoneState {

        IDLE,

        PLAYING,

        PAUSED,

        STOPPED,

        PREPARING;

        /**
         * Maps an ordinal back to a state, for example 1 to PLAYING; any out-of-range value gives
         * IDLE.
         */
        public static SoundZoneState fromInt(int value) {
            for (SoundZoneState state :
                    SoundZoneState.values()) {
                if (state.ordinal() == value) return state;
            }

            return SoundZoneState.IDLE;
        }

    }
}
