/*
 * Opens the sample publication's gallery, image sequence, web and video screens from their zones,
 * with the intent parcelled as it is between activities, and checks what each one shows and how it
 * answers to touch and to lifecycle steps. Zones come from the sample's second page through
 * PublicationStore and the ZonesStore singleton, which is cleared after every test. AsyncTasks run
 * inline so that decoding has finished by the time assertions run, and the main looper is drained
 * or advanced by hand. Two further tests check BitmapDecodingTask's downsampling and the
 * VideoPlayer view on its own.
 */
package com.brisanor.android.cmn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisanor.android.cmn.managers.FileManager;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.stores.PublicationStore;
import com.brisanor.android.cmn.stores.ZonesStore;
import com.brisanor.android.cmn.ui.VideoFrameMediaController;
import com.brisanor.android.cmn.utils.BitmapDecodingTask;
import com.brisanor.android.cmn.video.VideoPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The screens the reader opens from a zone of the sample's media page, started as it starts them. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenActivitiesTest
{
	@Before
	public void decodeAtOnce()
	{
		// With Runnable::run as executor each AsyncTask does its background work on the calling
		// thread; its result is still delivered through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void clear()
	{
		// zone() fills the ZonesStore singleton, so it is cleared here to keep one test's data out
		// of the next.
		ZonesStore.getInstance().clear();
	}

	private static PageElementVO zone(int index)
	{
		String base = SamplePublication.path();
		PublicationStore store = new PublicationStore();
		store.setPublicationVO(FileManager.obtainPublicationVO(base));
		ZonesStore.getInstance().init(base);
		// The index picks a zone on that page: 6 is the gallery, 5 the image sequence and 1 the
		// video, as the casts in the tests require.
		return ZonesStore.getInstance().getPageData(store.getPages().get(1), false).zones.get(index);
	}

	/** Starts the screen with the extra, the intent crossing a Parcel as between activities. */
	static <T extends Activity> ActivityController<T> start(Class<T> type, Intent extras)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtras(extras);
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The Parcel has to be rewound before it is read back, or createFromParcel would start
		// reading after the written data.
		parcel.setDataPosition(0);
		// The activity gets extras rebuilt from the Parcel, so the Parcelable wrappers have to
		// survive the round trip.
		intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static void drag(View v, float fromX, float toX)
	{
		long t = SystemClock.uptimeMillis();
		// Every event is at y = 10 and 10 ms apart; only the horizontal distance matters to the
		// views under test.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	@Test
	public void galleryShowsItsImagesFullScreenAndPagesWithCaptions()
	{
		GalleryVO gallery = (GalleryVO) zone(6);
		ActivityController<GalleryActivity> controller = start(GalleryActivity.class,
				new Intent().putExtra("GalleryParcelable", new GalleryVO.GalleryParcelable(gallery)));
		GalleryActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.galleryViewPager);
		TextView caption = (TextView) activity.findViewById(R.id.galleryCaptionTextView);

		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Teal", caption.getText().toString());
		// Each page is a group whose first child is the image, and every page already created has
		// to hold its decoded bitmap.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView image = (ImageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			assertNotNull(image.getDrawable());
			assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
		}

		pager.setCurrentItem(1);
		assertEquals("Pink", caption.getText().toString());
		pager.setCurrentItem(0);
		assertEquals("Teal", caption.getText().toString());
		controller.pause().stop().destroy();
		// After destroy the pager holds no page views.
		assertEquals(0, pager.getChildCount());
	}

	@Test
	public void imageSequenceStepsThroughItsImagesByDragging()
	{
		ImageSequenceVO sequence = (ImageSequenceVO) zone(5);
		ImageSequenceActivity activity = start(ImageSequenceActivity.class,
				new Intent().putExtra("imageSequenceParcelable", new ImageSequenceVO.ImageSequenceVOParcelable(sequence))).get();
		ImageView image = (ImageView) activity.findViewById(R.id.imageSequenceImageView);
		// A third of the image's width is the unit for the drags below.
		float step = image.getWidth() / 3f;
		assertTrue(step > 0);

		// opens at its initial image; dragging towards the start by one third steps forward, and a
		// continuous sequence wraps around both ends
		assertEquals(1, activity.mIndex);
		assertSame(activity.mBitmaps[1], ((BitmapDrawable) image.getDrawable()).getBitmap());
		// A drag of 1.1 steps towards the start moves one image forward, from 1 to 2.
		drag(image, 2.5f * step, 1.4f * step);
		assertEquals(2, activity.mIndex);
		assertSame(activity.mBitmaps[2], ((BitmapDrawable) image.getDrawable()).getBitmap());
		// A further forward step from the last image wraps to 0 because this sequence is
		// continuous.
		drag(image, 2.5f * step, 1.4f * step);
		assertEquals(0, activity.mIndex);
		// Dragging 1.1 steps the other way from 0 wraps back to 2.
		drag(image, 0.5f * step, 1.6f * step);
		assertEquals(2, activity.mIndex);

		// another one, a copy, opens at the same image and stops at its ends
		ImageSequenceVO copy = sequence.clone();
		copy.continuous = false;
		activity = start(ImageSequenceActivity.class,
				new Intent().putExtra("imageSequenceParcelable", new ImageSequenceVO.ImageSequenceVOParcelable(copy))).get();
		assertEquals(1, activity.mIndex);
		image = (ImageView) activity.findViewById(R.id.imageSequenceImageView);
		// 2.8 steps backwards from 1 stop at 0 instead of wrapping, and 2.8 steps forwards from 0
		// stop at 2.
		drag(image, 0.1f * step, 2.9f * step);
		assertEquals(0, activity.mIndex);
		drag(image, 2.9f * step, 0.1f * step);
		assertEquals(2, activity.mIndex);
	}

	@Test
	public void anImageOver2048IsDecodedAtHalfSizeThoughOneSideIsBelowTheScreen() throws Exception
	{
		File file = File.createTempFile("long", ".png");
		file.deleteOnExit();
		// A 3000 × 500 PNG with a 1080 × 1080 target: the height is already below it, yet the
		// width above 2048 halves the decode to 1500 × 250.
		ImageIO.write(new BufferedImage(3000, 500, BufferedImage.TYPE_INT_RGB), "png", file);
		final List<Bitmap> decoded = new ArrayList<Bitmap>();
		new BitmapDecodingTask(new BitmapDecodingTask.BitmapDecodingListener() {
			public void onComplete(Bitmap bitmap) { decoded.add(bitmap); }
			public void onError(Exception e) {}
		}, new Point(1080, 1080)).execute(file.getPath());
		// The decoding ran inline, so idling only has to deliver the onComplete post.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, decoded.get(0).getWidth());
	}

	@Test
	public void webViewLoadsTheLinkAndGoesBackThroughItsPages()
	{
		String url = "https://example.org/bratislava";
		WebViewActivity activity = start(WebViewActivity.class, new Intent().putExtra("url", url)).get();
		WebView web = (WebView) activity.findViewById(R.id.webViewActivityWebView);

		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// With two pages in the history the first back press goes back inside the web view, and
		// the second, with nothing left to go back to, finishes the activity.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).pushEntryToHistory(url + "/more");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoPlaysFullScreenWithItsControlsAndResumesWhereItWas()
	{
		VideoVO video = (VideoVO) zone(1);
		// A 10000 ms clip with no preparation delay, so it is already playing once start()
		// returns.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(video.src)),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		ActivityController<VideoActivity> controller = start(VideoActivity.class,
				new Intent().putExtra("VideoParcelable", new VideoVO.VideoVOParcelable(video)));
		VideoActivity activity = controller.get();
		VideoPlayer player = (VideoPlayer) activity.findViewById(R.id.videoActivityVideoPlayer);

		assertEquals(VideoPlayer.STARTED_STATE, player.getState());
		assertTrue(activity.isPlaying());
		assertTrue(player.getLooping());
		assertEquals(10000, activity.getDuration());

		// a tap shows the controls, which stay until the next tap; their listener hears both
		final List<String> events = new ArrayList<String>();
		activity.mMediaController.setOnVideoFrameMediaControllerListener(new VideoFrameMediaController.OnVideoFrameMediaControllerListener() {
			public void onShow() { events.add("show"); }
			public void onHide() { events.add("hide"); }
		});
		player.performClick();
		assertTrue(activity.mMediaController.isShowing());
		// The controls are still showing after 4000 ms, so here only a tap hides them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertTrue(activity.mMediaController.isShowing());
		player.performClick();
		assertFalse(activity.mMediaController.isShowing());
		// Hiding controls that are already hidden adds no second hide event.
		activity.mMediaController.hide();
		assertEquals(Arrays.asList("show", "hide"), events);

		// leaving releases the player; coming back plays on from the same place
		int position = activity.getCurrentPosition();
		assertTrue(position >= 4000);
		controller.pause();
		assertEquals(VideoPlayer.RELEASED_STATE, player.getState());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(VideoPlayer.STARTED_STATE, player.getState());
		assertEquals(position, activity.getCurrentPosition(), 50);
		controller.pause().stop().destroy();
	}

	private static void layout(View view)
	{
		// Measures and lays out at exactly 400 × 300 as a parent would, since the player here is
		// in no window.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 300);
	}

	@Test
	public void theVideoPlayerLaysOutItsChildrenAndReportsASourceItCannotSet()
	{
		VideoVO video = (VideoVO) zone(1);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(video.src)),
				new ShadowMediaPlayer.MediaInfo(10000, 0));
		VideoPlayer player = new VideoPlayer(Robolectric.setupActivity(Activity.class));
		final List<String> events = new ArrayList<String>();
		player.setOnVideoPlayerListener(new VideoPlayer.OnVideoPlayerListener() {
			public void onStartPlayback() { events.add("start"); }
			public void onPausePlayback() {}
			public void onStopPlayback() {}
			public void onCompletion() {}
			public void onFullScreen(boolean fullScreen) {}
			public void onError(int errorCode, String errorMessage) { events.add("error"); }
			public void onRequestedOrientation(int orientation) {}
		});

		// with no player yet the picture fills the view; while the clip prepares the busy
		// indicator shows in the middle, until playback starts
		layout(player);
		// Before play the texture view fills the full 400 px width.
		assertEquals(400, player.getTextureView().getWidth());
		player.play(video.src);
		layout(player);
		// Child 1 is the busy indicator, laid out with a positive width and left edge while the
		// clip prepares.
		View busy = player.getChildAt(1);
		assertTrue(busy.getWidth() > 0 && busy.getLeft() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("start"), events);
		// Once playback has started, only the texture view is left as a child.
		assertEquals(1, player.getChildCount());

		// a source that cannot be set is reported, and the indicator goes
		player.play(video.src + ".missing");
		// Nothing is registered for this source, and the player is in ERROR_STATE right after
		// play, with no looper step.
		assertEquals(VideoPlayer.ERROR_STATE, player.getState());
		assertEquals(Arrays.asList("start", "error"), events);
		assertEquals(1, player.getChildCount());
		player.release();
	}
}
