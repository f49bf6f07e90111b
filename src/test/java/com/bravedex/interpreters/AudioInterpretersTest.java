/*
 * Exercises the audio capture and playback interactors against Robolectric's recorder and player
 * shadows, writing every listener callback as one word so whole sequences can be compared at once.
 * Each onRecord call toggles recording, and a recording can also end by a time limit; each onPlay
 * call toggles playback, which also ends at the clip's end or on an error. The private
 * mediaRecorder and mediaPlayer fields are read by reflection to check the state of the platform
 * objects. The recording tests advance the main looper after each onRecord before asserting.
 */
package com.bravedex.interpreters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;

import com.bravedex.interfaces.OnCaptureAudioListener;
import com.bravedex.interfaces.OnPlayAudioListener;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioInterpretersTest
{
	/** Every callback, in order, as one word each ("stop:" carries the file). */
	static class Events implements OnCaptureAudioListener, OnPlayAudioListener
	{
		/**
		 * One list serves both listener interfaces, so capture and playback events keep their
		 * order relative to each other.
		 */
		final List<String> log = new ArrayList<String>();
		public void onStartRecording() { log.add("start"); }
		public void onStopRecording(File file) { log.add("stop:" + file.getPath()); }
		public void onWaitRecording() { log.add("wait"); }
		public void onErrorRecording(String error) { log.add("error"); }
		public void onStartPlaying() { log.add("playing"); }
		public void onStopPlaying() { log.add("stopped"); }
		public void onWaitingToPlay() { log.add("waiting"); }
		public void onErrorPlaying(String error) { log.add("error:" + error); }
	}

	private static void idle(long millis)
	{
		// idleFor moves the paused looper's clock forward and runs every task that falls due,
		// which is how the time limits and the scheduled media events are reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void recordsFromTheMicToTheFileUntilStoppedOrTheTimeLimit()
	{
		Events events = new Events();
		CaptureAudioInteractorImpl capture = new CaptureAudioInteractorImpl(events);
		// A recording ends by reporting the file at FILE_NAME, so the expected stop entry is built
		// from that constant.
		String stop = "stop:" + CaptureAudioInteractorImpl.FILE_NAME;

		capture.onRecord();
		idle(0);
		assertTrue(capture.isRecording());
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(capture, "mediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(CaptureAudioInteractorImpl.FILE_NAME, recorder.getOutputPath());
		// A second onRecord while recording stops it; the log shows a wait before each change of
		// state.
		capture.onRecord();
		idle(0);
		assertFalse(capture.isRecording());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(java.util.Arrays.asList("wait", "start", "wait", stop), events.log);

		// with a limit the recording stops by itself
		events.log.clear();
		// With a 2000 ms limit the recording still runs at 1999 ms and stops at exactly 2000 ms,
		// reporting the same stop entry as a manual stop.
		capture.onRecord(2000);
		idle(1999);
		assertTrue(capture.isRecording());
		idle(1);
		assertFalse(capture.isRecording());
		assertEquals(java.util.Arrays.asList("wait", "start", stop), events.log);

		// stopped early, the old limit does not cut the next recording
		capture.onRecord(2000);
		idle(500);
		capture.onRecord();
		idle(0);
		// This recording was started after a manual stop at 500 ms, so idling 3000 ms passes the
		// earlier 2000 ms deadline, and the recording has to outlive it.
		capture.onRecord();
		idle(3000);
		assertTrue(capture.isRecording());
		capture.onRelease();
	}

	/** A recorder that has captured no audio yet: its stop() fails, as the platform's does then. */
	@Implements(MediaRecorder.class)
	public static class ShadowEmptyMediaRecorder extends ShadowMediaRecorder
	{
		@Implementation
		protected void stop() { throw new RuntimeException("stop failed"); }
	}

	@Test
	@Config(shadows = ShadowEmptyMediaRecorder.class)
	public void aStopRightAfterTheStartIsReportedAndStillEndsTheRecording()
	{
		Events events = new Events();
		CaptureAudioInteractorImpl capture = new CaptureAudioInteractorImpl(events);
		capture.onRecord();
		idle(0);
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(capture, "mediaRecorder"));
		capture.onRecord();
		idle(0);
		// The failed stop is reported as an error, yet the stop callback with the file still
		// follows and the recorder ends up released.
		assertFalse(capture.isRecording());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(java.util.Arrays.asList("wait", "start", "wait", "error", "stop:" + CaptureAudioInteractorImpl.FILE_NAME), events.log);
	}

	@Test
	public void playsAFileUntilStoppedOrToItsEnd()
	{
		String path = "/sdcard/record.mp3";
		// MediaInfo(5000, 0) gives a 5000 ms clip with no preparation delay, so playback starts
		// inside onPlay without a looper step.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
		Events events = new Events();
		PlayAudioInterpreterImpl play = new PlayAudioInterpreterImpl(events);

		play.onPlay(path);
		MediaPlayer player = ReflectionHelpers.getField(play, "mediaPlayer");
		assertTrue(player.isPlaying());
		// A second onPlay while playing stops it and leaves the player in END, the released state.
		play.onPlay(path);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(java.util.Arrays.asList("waiting", "playing", "stopped"), events.log);

		events.log.clear();
		play.onPlay(path);
		// Idling the whole 5000 ms reaches the clip's end, which reports the same stopped entry as
		// a manual stop.
		idle(5000);
		assertEquals(java.util.Arrays.asList("waiting", "playing", "stopped"), events.log);

		// a file that can't be read is reported, and the next call tries again
		events.log.clear();
		// addException makes setting this data source throw, so the attempt fails before any
		// playing event.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/none.mp3"), new java.io.IOException("no file"));
		play.onPlay("/sdcard/none.mp3");
		// The failed attempt still ends with stopped, so this next call starts a fresh playback
		// instead of acting as a stop.
		play.onPlay(path);
		assertEquals(java.util.Arrays.asList("waiting", "error:Failed preparation for playback no file", "stopped", "waiting", "playing"), events.log);
		play.onRelease();
	}

	@Test
	public void anErrorWhilePlayingIsReportedByItsDetailAndEndsThePlayback()
	{
		String path = "/sdcard/broken.mp3";
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
		// The shadow raises an error with what UNKNOWN and extra IO after 1000 ms of playback,
		// which the idle below reaches.
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
		Events events = new Events();
		PlayAudioInterpreterImpl play = new PlayAudioInterpreterImpl(events);

		play.onPlay(path);
		idle(1000);
		// the next press plays again
		play.onPlay(path);
		// The reported text describes the extra code (IO), not what; the error is followed by
		// stopped, and the next onPlay plays again.
		assertEquals(java.util.Arrays.asList("waiting", "playing", "error:File or network related operation errors.", "stopped",
				"waiting", "playing"), events.log);
		play.onRelease();
	}
}
