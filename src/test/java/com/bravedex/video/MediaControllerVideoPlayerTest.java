/*
 * Drives MediaControllerVideoPlayer and its controller inside Robolectric activities against the
 * shadow media player, writing listener events as words for ordered comparison. A replacement
 * SurfaceView shadow hands out a holder with a real Surface, so the player has an output to attach
 * to. The tests cover the controller's buttons and seek bar on a large screen, the example
 * activity's turn to full screen on a normal one, a start after a late surface, playback errors,
 * HLS master playlists and ad markers on the seek bar.
 */
package com.bravedex.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravedex.example.ExampleActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The large qualifier makes the default screen a tablet, which the full-screen checks rely on; one
 * test overrides it with normal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large", shadows = MediaControllerVideoPlayerTest.ShadowShownSurfaceView.class)
public class MediaControllerVideoPlayerTest
{
	/** Robolectric's SurfaceView holder has no Surface; this one has a valid one, as on screen. */
	@Implements(SurfaceView.class)
	public static class ShadowShownSurfaceView extends ShadowShownSurfaceViewBase {}

	public static class ShadowShownSurfaceViewBase extends ShadowSurfaceView
	{
		/**
		 * The Surface is created once for each shadow over a SurfaceTexture, so every getHolder
		 * call returns the same holder and the same Surface.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			private final Surface surface = new Surface(new SurfaceTexture(0));
			@Override public Surface getSurface() { return surface; }
		};

		@Implementation
		protected SurfaceHolder getHolder() { return holder; }
	}

	/**
	 * Holds the playlist files that the HLS test writes.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** A player in a frame of a new activity; its listener adds each event to the list. */
	private static MediaControllerVideoPlayer player(final List<String> events)
	{
		// setup() brings the activity to resumed, so once the frame is its content the player sits
		// in a live window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MediaControllerVideoPlayer player = new MediaControllerVideoPlayer(activity);
		player.setOnVideoPlayerListener(new VideoPlayerBase.OnVideoPlayerListener() {
			public void onStartPlayback() { events.add("start"); }
			public void onPausePlayback() { events.add("pause"); }
			public void onStopPlayback() { events.add("stop"); }
			public void onRequestedOrientation(int orientation) { events.add("orientation"); }
			public void onError(int what, String desc) { events.add("error:" + what); }
			public void onFullScreen(boolean fullscreen) { events.add("full:" + fullscreen); }
			public void onCompletion() { events.add("end"); }
		});
		RelativeLayout frame = new RelativeLayout(activity);
		frame.addView(player);
		activity.setContentView(frame);
		return player;
	}

	/** Plays the url and lets the playlist thread and the main looper run until the player reports. */
	private static void play(MediaControllerVideoPlayer player, String url, List<String> events) throws InterruptedException
	{
		events.clear();
		player.play(url);
		// The wait ends at the first listener event or after about 500 rounds; the sleep gives the
		// playlist thread time to run while idleFor moves the main looper on.
		for (int i = 0; i < 500 && events.isEmpty(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	@Test
	public void playsPausesSeeksAndGoesFullScreenFromTheController()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> events = new ArrayList<String>();
		// Supplies the base controller, whose fields mPauseButton, mProgress, mCurrentTime,
		// mEndTime and mFullScreenButton the test reaches directly below.
		MediaControllerVideoPlayer player = new MediaControllerVideoPlayer(activity) {
			@Override
			protected VideoControllerBase instantiateVideoController() {
				return new VideoControllerBase(getContext());
			}
		};
		player.setOnVideoPlayerListener(new VideoPlayerBase.OnVideoPlayerListener() {
			public void onStartPlayback() { events.add("start"); }
			public void onPausePlayback() { events.add("pause"); }
			public void onStopPlayback() { events.add("stop"); }
			public void onRequestedOrientation(int orientation) { events.add("orientation"); }
			public void onError(int what, String desc) { events.add("error"); }
			public void onFullScreen(boolean fullscreen) { events.add("full:" + fullscreen); }
			public void onCompletion() { events.add("end"); }
		});
		RelativeLayout frame = new RelativeLayout(activity);
		frame.addView(player);
		activity.setContentView(frame);

		String url = "file:///sdcard/movie.mp4";
		// A 60000 ms clip with a 100 ms preparation delay, so the player is INITIALIZED right
		// after play and STARTED once 100 ms are idled.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 100));
		player.play(url);
		assertEquals(VideoPlayerBase.INITIALIZED_STATE, player.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(VideoPlayerBase.STARTED_STATE, player.getState());
		assertTrue(player.isPlaying());
		assertEquals(60000, player.getDuration());

		// a tap shows the controller over the video, and it hides again after a while
		VideoControllerBase controller = player.mVideoController;
		// The controller sits in the surface container and starts hidden; a click on the player
		// shows it.
		assertSame(player.getVideoSurfaceContainer(), controller.getParent());
		assertEquals(View.GONE, controller.getVisibility());
		player.performClick();
		assertEquals(View.VISIBLE, controller.getVisibility());

		// The pause button toggles: this press pauses, and the next one resumes.
		controller.mPauseButton.performClick();
		assertFalse(player.isPlaying());
		assertEquals(VideoPlayerBase.PAUSED_STATE, player.getState());

		// Half of SEEK_MAX on a 60000 ms clip is 30000 ms, shown at once as 0:30; the player
		// reaches that position only after the looper runs.
		shadowOf(controller.mProgress).getOnSeekBarChangeListener().onProgressChanged(controller.mProgress, VideoControllerBase.SEEK_MAX / 2, true);
		assertEquals("0:30", controller.mCurrentTime.getText().toString());
		assertEquals("1:00", controller.mEndTime.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player.getCurrentPosition());

		controller.mPauseButton.performClick();
		assertTrue(player.isPlaying());
		// Another 2000 ms of playback moves 30000 to about 32000; the controller is still visible
		// then, and hides once SHOW_TIMEOUT more has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(32000, player.getCurrentPosition(), 100);
		assertEquals(View.VISIBLE, controller.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoControllerBase.SHOW_TIMEOUT));
		assertEquals(View.GONE, controller.getVisibility());

		// on a tablet the full screen button hides the bars and centres the player on black
		player.performClick();
		// On this large screen, full screen hides the action bar, paints the frame black and
		// centres the player, and the event list holds no orientation request.
		controller.mFullScreenButton.performClick();
		assertTrue(player.isFullScreen());
		assertFalse(activity.getActionBar().isShowing());
		assertEquals(Color.BLACK, ((ColorDrawable) frame.getBackground()).getColor());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) player.getLayoutParams()).getRule(RelativeLayout.CENTER_IN_PARENT));
		controller.mFullScreenButton.performClick();
		assertFalse(player.isFullScreen());
		assertTrue(activity.getActionBar().isShowing());
		assertEquals(java.util.Arrays.asList("start", "pause", "start", "full:true", "full:false"), events);
	}

	@Test
	@Config(qualifiers = "normal")
	public void onAPhoneTheExampleSizesThePlayerForTheWindowAfterTheTurnToFullScreen()
	{
		String url = "file:///sdcard/movie.mp4";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 100));
		// The example activity takes the clip from the VIEW intent's data and keeps its player in
		// the mVideoPlayer field.
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
		shadowOf(Looper.getMainLooper()).idle();
		MediaControllerVideoPlayer player = ReflectionHelpers.getField(controller.get(), "mVideoPlayer");
		player.performClick();
		player.mVideoController.mFullScreenButton.performClick();
		// On a normal-size screen, full screen asks for landscape instead of resizing in place.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());

		// setQualifiers with +land turns the configuration to landscape and configurationChange
		// delivers it, after which the window is wider than tall and the player has to span its
		// full width.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		View window = controller.get().getWindow().getDecorView();
		assertTrue(window.getWidth() > window.getHeight());
		assertEquals(window.getWidth(), player.getWidth());
	}

	@Test
	public void startsAVideoPreparedBeforeItsSurfaceAndReportsAPlaybackError()
	{
		List<String> events = new ArrayList<String>();
		MediaControllerVideoPlayer player = player(events);
		String url = "file:///sdcard/broken.mp4";
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 100);
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player.getContext(), Uri.parse(url)), info);

		// prepared while its surface is not there yet, the video starts when the window makes one
		player.getVideoSurface().getHolder().getSurface().release();
		player.play(url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(VideoPlayerBase.PREPARED_STATE, player.getState());
		// A new SurfaceView, whose shadow holder has a valid Surface, is handed to surfaceCreated,
		// and the prepared video starts within that call.
		player.mVideoSurface = new SurfaceView(player.getContext());
		player.surfaceCreated(player.getVideoSurface().getHolder());
		assertEquals(VideoPlayerBase.STARTED_STATE, player.getState());

		// an error while playing is reported as one, not as the end of the video
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The error scheduled at 1000 ms puts the player in ERROR_STATE and reports its what code,
		// with no end event.
		assertEquals(VideoPlayerBase.ERROR_STATE, player.getState());
		assertEquals(java.util.Arrays.asList("start", "error:" + MediaPlayer.MEDIA_ERROR_UNKNOWN), events);
	}

	@Test
	public void playsAVariantOfAMasterPlaylistAndReportsAPlaylistItCannotUse() throws Exception
	{
		List<String> events = new ArrayList<String>();
		MediaControllerVideoPlayer player = player(events);
		File master = tmp.newFile("index.m3u8");
		// A master playlist whose two variants are named relative to it; both are registered with
		// the shadow player as file URIs in the same folder.
		Files.write(master.toPath(), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlo.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhi.m3u8\n".getBytes(StandardCharsets.UTF_8));
		for (String variant : new String[] {"lo.m3u8", "hi.m3u8"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player.getContext(), Uri.parse(new File(tmp.getRoot(), variant).toURI().toString())), new ShadowMediaPlayer.MediaInfo(60000, 100));
		// the variants are named relative to the playlist
		play(player, master.toURI().toString(), events);
		// Either variant may be the one chosen; only that a playback started is checked.
		assertEquals(java.util.Arrays.asList("start"), events);

		// a playlist that can't be loaded, or lists variants before its header
		play(player, new File(tmp.getRoot(), "none/index.m3u8").toURI().toString(), events);
		assertEquals(java.util.Arrays.asList("error:" + VideoPlayerBase.META_DATA_ERROR), events);
		File headless = new File(tmp.newFolder("headless"), "index.m3u8");
		Files.write(headless.toPath(), "#EXT-X-STREAM-INF:BANDWIDTH=800000\nlo.m3u8\n".getBytes(StandardCharsets.UTF_8));
		play(player, headless.toURI().toString(), events);
		assertEquals(java.util.Arrays.asList("error:" + VideoPlayerBase.META_DATA_ERROR), events);
	}

	@Test
	public void drawsAdMarkersOnTheTrackInsideThePadding()
	{
		// A width of 240 less 30 left and 10 right padding leaves a 200 px track, so a marker at
		// 0.5 starts at 30 + 0.5 × 200 = 130; its top is the progress drawable's top offset by the
		// 4 px top padding.
		VideoSeekBar bar = new VideoSeekBar(RuntimeEnvironment.getApplication());
		bar.setPadding(30, 4, 10, 4);
		bar.layout(0, 0, 240, 40);
		final List<Float> corners = new ArrayList<Float>();
		// The canvas records only each rectangle's left and top, which is all that the assertion
		// compares.
		bar.drawMarkers(new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) { corners.add(left); corners.add(top); }
		}, new float[] {0.5f});
		assertEquals(java.util.Arrays.asList(30 + 0.5f * 200, 4f + bar.getProgressDrawable().getBounds().top), corners);
	}
}
