package com.bravedex.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravedex.example.ExampleActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large", shadows = MediaControllerVideoPlayerTest.ShadowShownSurfaceView.class)
public class MediaControllerVideoPlayerTest
{
	/** Robolectric's SurfaceView holder has no Surface; this one has a valid one, as on screen. */
	@Implements(SurfaceView.class)
	public static class ShadowShownSurfaceView extends ShadowShownSurfaceViewBase {}

	public static class ShadowShownSurfaceViewBase extends ShadowSurfaceView
	{
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			private final Surface surface = new Surface(new SurfaceTexture(0));
			@Override public Surface getSurface() { return surface; }
		};

		@Implementation
		protected SurfaceHolder getHolder() { return holder; }
	}

	@Test
	public void playsPausesSeeksAndGoesFullScreenFromTheController()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> events = new ArrayList<String>();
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
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 100));
		player.play(url);
		assertEquals(VideoPlayerBase.INITIALIZED_STATE, player.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(VideoPlayerBase.STARTED_STATE, player.getState());
		assertTrue(player.isPlaying());
		assertEquals(60000, player.getDuration());

		// a tap shows the controller over the video, and it hides again after a while
		VideoControllerBase controller = player.mVideoController;
		assertSame(player.getVideoSurfaceContainer(), controller.getParent());
		assertEquals(View.GONE, controller.getVisibility());
		player.performClick();
		assertEquals(View.VISIBLE, controller.getVisibility());

		controller.mPauseButton.performClick();
		assertFalse(player.isPlaying());
		assertEquals(VideoPlayerBase.PAUSED_STATE, player.getState());

		shadowOf(controller.mProgress).getOnSeekBarChangeListener().onProgressChanged(controller.mProgress, VideoControllerBase.SEEK_MAX / 2, true);
		assertEquals("0:30", controller.mCurrentTime.getText().toString());
		assertEquals("1:00", controller.mEndTime.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player.getCurrentPosition());

		controller.mPauseButton.performClick();
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(32000, player.getCurrentPosition(), 100);
		assertEquals(View.VISIBLE, controller.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoControllerBase.SHOW_TIMEOUT));
		assertEquals(View.GONE, controller.getVisibility());

		// on a tablet the full screen button hides the bars and centres the player on black
		player.performClick();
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
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
		shadowOf(Looper.getMainLooper()).idle();
		MediaControllerVideoPlayer player = ReflectionHelpers.getField(controller.get(), "mVideoPlayer");
		player.performClick();
		player.mVideoController.mFullScreenButton.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		View window = controller.get().getWindow().getDecorView();
		assertTrue(window.getWidth() > window.getHeight());
		assertEquals(window.getWidth(), player.getWidth());
	}
}
