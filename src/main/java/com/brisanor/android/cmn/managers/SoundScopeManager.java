/*
 * Tracks sounds that are limited to a page range or a category and keeps each one's player in step
 * with the app lifecycle and with exclusive playback. registerSoundScope adds a scope per sound
 * uid. updatePageData drops and releases scopes that no longer cover the page being viewed. The
 * lifecycle and exclusive-playback calls fan out to every SoundScope. Background sounds (autoplay
 * and looping) are paused and later resumed, while other sounds are stopped and stay stopped.
 * Playback state is held in each scope's state field, and the player's prepare callback finishes
 * any start that was asked for while the player was preparing.
 */
package com.brisanor.android.cmn.managers;

import android.media.MediaPlayer;

import com.brisanor.android.cmn.events.SoundEvent;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;
import com.brisanor.android.cmn.ui.AudioPlayer;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView.SoundZoneState;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls sound scopes (category and page range) in the current publication.
 * Each SoundScope object holds a sound, its player and playback state, and pauses or stops
 * its sound while another sound plays exclusively. Playback starts are posted
 * through the greenrobot EventBus.
 */
public class   SoundScopeManager {

    private static SoundScopeManager instance;

    private PageVO mCurrentPageData;
    /**
     * Found by SoundVO uid or by AudioPlayer identity through SoundScope.equals; order is
     * registration order.
     */
    private List<SoundScope> mScopes = new ArrayList<>();


    public static SoundScopeManager getInstance() {
        if (instance == null) {
            instance = new SoundScopeManager();
        }
        return instance;
    }

    public void onPause() {
        for (SoundScope ss : mScopes) {
            ss.onPause();
        }
    }

    public void onResume() {
        for (SoundScope ss : mScopes) {
            ss.onResume();
        }
    }

    /**
     * Every scope except the one with the starting sound's uid pauses (background) or stops
     * (other) if it is playing or preparing.
     */
    public void onExclusivePlaybackStart(SoundVO sound) {
        for (SoundScope ss : mScopes) {
            ss.onExclusivePlaybackStart(sound);
        }
    }

    public void onExclusivePlaybackStop(SoundVO sound) {
        for (SoundScope ss : mScopes) {
            ss.onExclusivePlaybackStop(sound);
        }
    }

    /**
     * Takes the scope out of the list as well as returning it. Its player is not released, so the
     * caller now owns it.
     */
    public SoundScope getSoundScope(Object o) {
        int index = indexOf(o);
        if (index != -1) {
            return mScopes.remove(index);
        }
        return null;
    }

    /**
     * Compares all sound scopes with the newly viewed page and removes those whose page range
     * or category does not match it.
     */
    public void updatePageData(PageVO newPageData) {
        // Only an identity check: a different PageVO object for the same page still runs the full
        // check.
        if (mCurrentPageData == newPageData) return;

        mCurrentPageData = newPageData;
        // Matches are collected first and removed afterwards, so the index loop does not skip
        // items while the list shrinks.
        ArrayList<SoundScope> removeList = new ArrayList<>();
        for (int i = 0; i < mScopes.size(); i++) {
            if (isNecessaryToRemove(mScopes.get(i).soundVO)) {
                removeList.add(mScopes.get(i));
            }
        }

        for (SoundScope ss : removeList) {
            int index = mScopes.indexOf(ss);
            if (index != -1)
                removeSoundScope(index);
        }

    }


    public void registerSoundScope(AudioPlayer player, SoundVO sound, SoundZoneView.SoundZoneState state) {
        // Sounds with no scope are never tracked.
        if (sound != null && sound.scopeVO != null) {
            // A second registration for a sound with the same uid is ignored and keeps the first
            // player.
            if (indexOf(sound) == -1) {
                mScopes.add(new SoundScope(sound, player, state));
            }
        }
    }

    public void clear() {
        while (mScopes.size() > 0) {
            // Removes from the front until the list is empty, releasing each player on the way.
            removeSoundScope(0);
        }
    }

    /**
     * Whether the sound's page range or category does not hold the page viewed now.
     */
    public boolean isNecessaryToRemove(SoundVO sound) {
        boolean needRemove = true;
        // Example: a PAGE_RANGE scope from 3 to 7 viewed on page id 8 gives true, and the scope is
        // removed. Other scope types are never removed here.
        switch (sound.scopeVO.type) {
            case PAGE_RANGE:
                needRemove = SoundScope.isOutOfRange(sound, mCurrentPageData);
                break;
            case CATEGORY:
                needRemove = SoundScope.isOutOfCategory(sound, mCurrentPageData);
                break;
            default:
                needRemove = false;
                break;
        }
        return needRemove;
    }

    private int indexOf(Object o) {
        for (int i = 0; i < mScopes.size(); i++) {
            // Calls SoundScope.equals, so o may be a SoundVO or an AudioPlayer.
            if (mScopes.get(i).equals(o)) {
                return i;
            }
        }
        return -1;
    }

    private void removeSoundScope(int index) {
        // clear detaches the listeners and releases the player before the scope is dropped.
        SoundScope ss = mScopes.remove(index);
        if (ss != null) {
            ss.clear();
        }
    }


    public static class SoundScope {

        private static final Logger logger =  LoggerFactory.getLogger( SoundScope.class );

        public SoundVO soundVO;
        public AudioPlayer player;
        public SoundZoneState state;

        /**
         * The player must be non-null here, because the three listeners are attached to it at
         * once.
         */
        public SoundScope(SoundVO soundVO, AudioPlayer player, SoundZoneState state) {
            this.soundVO = soundVO;
            this.player = player;
            this.player.setOnCompletionListener(audioPlayer_onCompletionListener);
            this.player.setOnErrorListener(audioPlayer_onErrorListener);
            this.player.setOnPreparedListener(audioPlayer_onPreparedListener);
            this.state = state;
        }

        public void onPause() {
            if (player != null) {
                // Background sounds keep PAUSED so onResume can restart them; other sounds end up
                // STOPPED and are not restarted.
                if (isBackground()) {
                    pausePlayback();
                } else {
                    stopPlayback();
                }
            }
        }

        public void onResume() {
            // Only background sounds that are PAUSED restart; a stopped foreground sound stays
            // stopped.
            if (player != null && soundVO != null && state == SoundZoneState.PAUSED) {
                if (isBackground()) {
                    startPlayback();
                }

            }
        }

        public void onExclusivePlaybackStart(SoundVO sound) {
            // The scope whose sound is the one starting is skipped, so it does not pause itself.
            if (sound.uid != soundVO.uid) {
                logger.debug("onExclusivePlaybackStart " + soundVO.uid);
                if (player != null && soundVO != null && (state == SoundZoneState.PLAYING || state == SoundZoneState.PREPARING)) {
                    if (isBackground()) {
                        pausePlayback();
                    } else {
                        stopPlayback();
                    }
                }
            }
        }

        public void onExclusivePlaybackStop(SoundVO sound) {
            if (sound.uid != soundVO.uid) {
                logger.debug("onExclusivePlaybackStop " + soundVO.uid);
                // Resumes only background sounds that the exclusive start had paused.
                if (player != null && soundVO != null && state == SoundZoneState.PAUSED) {
                    if (isBackground()) {
                        startPlayback();
                    }
                }
            }
        }

        public void clear() {
            // Nulling soundVO makes isBackground false and skips the posted event in any later
            // call.
            soundVO = null;
            if (player != null) {
                player.setOnCompletionListener(null);
                player.setOnErrorListener(null);
                player.setOnPreparedListener(null);
                player.release();
                player = null;
            }
        }

        public static boolean isOutOfRange(SoundVO soundVO, PageVO pageVO) {
            // Both bounds are inclusive: with from 3 and to 7, pages 3 and 7 are in range.
            return pageVO.id < soundVO.scopeVO.from || pageVO.id > soundVO.scopeVO.to;
        }

        public static boolean isOutOfCategory(SoundVO soundVO, PageVO pageVO) {
            // The category title comparison ignores case.
            return !pageVO.categoryVO.title.equalsIgnoreCase(soundVO.scopeVO.categoryTitle);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            // SoundVOs match by uid, players match by identity, and any other object falls back to
            // Object identity.
            if (o instanceof SoundVO) {
                SoundVO sVO = (SoundVO) o;
                return sVO.uid == soundVO.uid;
            }

            if (o instanceof AudioPlayer) {
                AudioPlayer p = (AudioPlayer) o;
                return p== player;
            }


            return super.equals(o);
        }

        public void startPlayback() {
            if (null != player && (state != SoundZoneState.PLAYING && state != SoundZoneState.PREPARING)) {
                logger.debug("startPlayback " + soundVO.uid);
                // From IDLE or STOPPED, the player must be prepared again. onPrepared then starts
                // it while state is still PREPARING. From PAUSED it starts at once.
                if (state == SoundZoneState.IDLE || state == SoundZoneState.STOPPED) {
                    player.prepareAsync();
                    state = SoundZoneState.PREPARING;
                } else {
                    player.start();
                    state = SoundZoneState.PLAYING;
                }
                if (soundVO != null) {
                    // Posts the new state, either PREPARING or PLAYING.
                    EventBus.getDefault().post(new SoundEvent(soundVO, state));
                }
            }

        }

        protected void stopPlayback() {
            if (null != player && (state == SoundZoneState.PLAYING || state == SoundZoneState.PAUSED || state == SoundZoneState.PREPARING)) {
                // A PREPARING player is not stopped here. Setting STOPPED is enough, because
                // onPrepared stops it once preparation finishes.
                if (state == SoundZoneState.PLAYING || state == SoundZoneState.PAUSED) {
                    player.seekTo(0);
                    player.stop();
                }
                state = SoundZoneState.STOPPED;
            }
        }

        protected void pausePlayback() {
            if (null != player && (state == SoundZoneState.PLAYING || state == SoundZoneState.PREPARING)) {
                // A PREPARING player is not playing yet. It becomes PAUSED without a pause call,
                // and onPrepared then leaves it prepared but not started, so a later startPlayback
                // calls start directly.
                if (player.isPlaying()) {
                    player.pause();
                }
                state = SoundZoneState.PAUSED;
                logger.debug("pausePlayback " + soundVO.uid);
            }
        }


        /**
         * Background means both autoplay and loop are set.
         */
        private boolean isBackground() {
            return soundVO != null && soundVO.autoplay && soundVO.loop;
        }


        private MediaPlayer.OnCompletionListener audioPlayer_onCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A looping player never ends this way. Otherwise the stop resets state to
                // STOPPED, so the next start prepares again.
                if (!mp.isLooping()) {
                    stopPlayback();
                }
            }
        };

        private MediaPlayer.OnErrorListener audioPlayer_onErrorListener = new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (soundVO != null)
                    logger.error("onError " + soundVO.uid);
                if (player != null) {
                    // Resets the player, reloads the same source and prepares again while keeping
                    // the current state, so a scope still in PREPARING starts in onPrepared.
                    player.reset();
                    try {
                        player.setDataSource(soundVO.src);
                        player.prepareAsync();
                    } catch (Exception e) {
                        logger.error("Prepare error", e);
                    }
                }
                // Returning false tells MediaPlayer the error was not handled, which also triggers
                // the completion listener.
                return false;
            }
        };

        private MediaPlayer.OnPreparedListener audioPlayer_onPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Completes a start that was requested while preparing; a PAUSED state leaves the
                // player prepared but idle.
                if (state == SoundZoneState.PREPARING) {
                    player.start();
                    state = SoundZoneState.PLAYING;
                } else if (state == SoundZoneState.STOPPED) {
                    player.stop();
                }

            }
        };

    }
}
