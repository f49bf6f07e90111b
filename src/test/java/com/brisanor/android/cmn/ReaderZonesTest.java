package com.brisanor.android.cmn;

import static com.brisanor.android.cmn.ReaderActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.TextView;

import com.brisanor.android.cmn.events.SoundEvent;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.ui.AudioPlayer;
import com.brisanor.android.cmn.ui.PageView;
import com.brisanor.android.cmn.ui.zones.AttachedDocumentZoneView;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;
import com.brisanor.android.cmn.ui.zones.HyperlinkZoneView;
import com.brisanor.android.cmn.ui.zones.ImageSequenceZoneView;
import com.brisanor.android.cmn.ui.zones.PageLinkZoneView;
import com.brisanor.android.cmn.ui.zones.ScrollZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView.SoundZoneState;
import com.brisanor.android.cmn.ui.zones.VideoZoneView;
import com.brisanor.android.cmn.ui.zones.WebZoneView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The zones of the sample in the reader: page 0 links to the media page 1, which has one zone of
 * each kind; page 3 has a sound of its chapter (Travel, pages 2-3) that plays by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderZonesTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<ReaderActivity> controller;
	private ReaderActivity reader;
	/**
	 * The sound states in the order the bus delivered them, from the time the test registered.
	 */
	private final List<SoundZoneState> sounds = new ArrayList<SoundZoneState>();

	@Before
	public void listen()
	{
		// The default bus outlives the test, so registration is paired with the unregister in
		// close().
		EventBus.getDefault().register(this);
	}

	@After
	public void close()
	{
		EventBus.getDefault().unregister(this);
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * The bus finds this handler by its name and requires it to be public.
	 */
	public void onEvent(SoundEvent event)
	{
		sounds.add(event.state);
	}

	/** The reader on the publication, its sound and video playing for a minute. */
	private void open(String path) throws Exception
	{
		// The media player shadow needs info for each data source before the reader prepares it.
		// These give 60 s of media and no preparing delay. The publication path must end with a
		// separator, because the media path is appended directly.
		for (String media : new String[] { "media/chime.mp3", "media/clip.mp4" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path + media), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Lets a test open a second publication. The previous reader is destroyed first.
		if (controller != null)
			controller.pause().stop().destroy();
		controller = start(path);
		reader = controller.get();
	}

	private void openMediaPage() throws Exception
	{
		open(SamplePublication.copyTo(tmp.newFolder()));
		reader.mViewPagerView.setCurrentItem(1, false);
		waitForPage(reader, 1);
	}

	/** A finger moved over the view, in fractions of its size. */
	private static void swipe(View view, float x0, float y0, float x1, float y1)
	{
		int w = view.getWidth(), h = view.getHeight();
		touch(view, MotionEvent.ACTION_DOWN, x0 * w, y0 * h);
		for (int i = 1; i <= 5; i++)
		{
			idle(10);
			touch(view, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * i / 5) * w, (y0 + (y1 - y0) * i / 5) * h);
		}
		touch(view, MotionEvent.ACTION_UP, x1 * w, y1 * h);
		// Lets flings and page turns settle before the caller checks.
		idle(1000);
	}

	@Test
	public void aSoundPlaysAndStopsOnATapAndAnExclusivePlaybackStopsTheOther() throws Exception
	{
		openMediaPage();
		SoundZoneView sound = zone(reader, SoundZoneView.class);
		VideoZoneView video = zone(reader, VideoZoneView.class);

		tap(sound);
		assertTrue(sound.isPlaying());
		// The whole list is compared, so any sound event since the test registered, other than
		// these two, fails it.
		assertEquals(Arrays.asList(SoundZoneState.PREPARING, SoundZoneState.PLAYING), sounds);
		tap(sound);
		assertFalse(sound.isPlaying());

		// Both are exclusive: the video stops the sound, the sound pauses the video.
		tap(sound);
		tap(video);
		assertTrue(video.isPlaying());
		assertFalse(sound.isPlaying());
		tap(sound);
		assertTrue(sound.isPlaying());
		assertFalse(video.isPlaying());

		// Without its file, a tap on the sound does nothing.
		String path = copyWith(tmp.newFolder(), "pages/p1.xml", "media/chime.mp3", m -> "media/none.mp3");
		// Makes the player throw for the missing file, as setting a source that does not exist
		// does.
		ShadowMediaPlayer.addException(DataSource.toDataSource(path + "media/none.mp3"), new FileNotFoundException());
		open(path);
		reader.mViewPagerView.setCurrentItem(1, false);
		waitForPage(reader, 1);
		tap(zone(reader, SoundZoneView.class));
		assertFalse(zone(reader, SoundZoneView.class).isPlaying());
	}

	@Test
	public void scopedSoundsPlayOnInsideTheirScopeAndStopOutsideIt() throws Exception
	{
		// The chime's page range made 1-3.
		File folder = tmp.newFolder();
		open(copyWith(folder, "pages/p1.xml", "to=\"2\"", m -> "to=\"3\""));
		tap(zone(reader, PageLinkZoneView.class));
		waitForPage(reader, 1);

		// Never played, its page leaves the pager on page 3 and comes back: the player it is handed
		// back has its sound already (a second source throws, as on Android) and plays on a tap.
		AudioPlayer chime = ReflectionHelpers.getField(zone(reader, SoundZoneView.class), "mAudioPlayer");
		shadowOf(chime).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		reader.mViewPagerView.setCurrentItem(3, false);
		waitForPage(reader, 3);
		reader.mViewPagerView.setCurrentItem(1, false);
		waitForPage(reader, 1);
		idle(1000);
		SoundZoneView chimeZone = zone(reader, SoundZoneView.class);
		// The same player object is handed back to the recreated zone, not a new one.
		assertSame(chime, ReflectionHelpers.getField(chimeZone, "mAudioPlayer"));

		// Out of its range on page 0, it stops though the pager keeps its page.
		tap(chimeZone);
		assertTrue(chime.isPlaying());
		// A left-to-right swipe turns back to page 0.
		swipe(reader.mViewPagerView, 0.1f, 0.98f, 0.9f, 0.98f);
		waitForPage(reader, 0);
		// The pager still keeps page 1, so the zone keeps its data. The sound stops only because
		// page 0 is out of the chime's range.
		assertNotNull(chimeZone.getData());
		assertFalse(chime.isPlaying());
		reader.mViewPagerView.setCurrentItem(1, false);
		waitForPage(reader, 1);
		tap(chimeZone);

		// Its page gone, it plays on page 3 with the chapter's sound.
		tap(zone(reader, PageLinkZoneView.class));
		waitForPage(reader, 3);
		idle(1000);
		// Now page 1 is dropped by the pager, yet the chime plays on inside its range of 1 to 3.
		assertNull(chimeZone.getData());
		assertTrue(chime.isPlaying());
		SoundZoneView toneZone = zone(reader, SoundZoneView.class);
		AudioPlayer tone = ReflectionHelpers.getField(toneZone, "mAudioPlayer");
		assertTrue(tone.isPlaying());

		// Both stop on the cover, out of the range and of the chapter Travel.
		reader.mCoverButton.performClick();
		waitForPage(reader, 0);
		idle(1000);
		// END is the state a media player reaches only after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(chime).getState());
		assertFalse(tone.isPlaying());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void aVideoPlaysInPlaceZoomsToTheFullScreenWithItsControlsAndBackAndOffStageOpensItsScreen() throws Exception
	{
		openMediaPage();
		VideoZoneView video = zone(reader, VideoZoneView.class);
		PageView page = currentPage(reader);
		tap(video);
		assertTrue(video.isPlaying());

		pinch(video, 0.45f, 0.55f, 0.05f, 0.95f);
		idle(1000);
		assertSame(reader.mZoomManager, video.getParent());
		assertEquals(reader.mZoomManager.getWidth(), video.getWidth());
		View bar = reader.getSupportActionBar().getCustomView();
		assertEquals("Blue clip", ((TextView) bar.findViewById(R.id.fullScreenVideoActionBarTitle)).getText().toString());
		// The controls stay hidden until a tap in full screen. Taps toggle them without pausing
		// the video.
		MediaController controls = ReflectionHelpers.getField(video, "mMediaController");
		assertFalse(controls.isShowing());
		tap(video);
		assertTrue(controls.isShowing());
		assertTrue(video.isPlaying());
		tap(video);
		assertFalse(controls.isShowing());

		pinch(video, 0.05f, 0.95f, 0.45f, 0.55f);
		idle(1000);
		assertSame(page, video.getParent());
		// Zooming out removes the video's custom action bar title.
		assertNull(reader.getSupportActionBar().getCustomView());

		// Off the stage, a tap opens the video's screen.
		open(copyWith(tmp.newFolder(), "pages/p1.xml", "onStage=\"true\"", m -> "onStage=\"false\""));
		reader.mViewPagerView.setCurrentItem(1, false);
		waitForPage(reader, 1);
		tap(zone(reader, VideoZoneView.class));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		VideoVO vo = ((VideoVO.VideoVOParcelable) intent.getParcelableExtra("VideoParcelable")).getData();
		assertTrue(vo.src.endsWith("/media/clip.mp4"));
	}

	@Test
	public void aWebZoneLoadsItsFoldersPageAndAScrollZoneScrollsItsContent() throws Exception
	{
		openMediaPage();
		WebView web = (WebView) zone(reader, WebZoneView.class).getChildAt(0);
		String page = new File(shadowOf(web).getLastLoadedUrl().substring("file://".length())).getCanonicalPath();
		assertEquals(new File(reader.getIntent().getStringExtra(ReaderActivity.EXTRA_PUBLICATION_PATH), "web/hello/index.html").getCanonicalPath(), page);

		// Its content is three times as high as the zone; it scrolls up to its end only.
		ScrollZoneView scroll = zone(reader, ScrollZoneView.class);
		View content = scroll.getChildAt(0);
		swipe(content, 0.5f, 0.8f, 0.5f, 0.3f);
		assertTrue(content.getScrollY() > 0);
		swipe(content, 0.5f, 0.9f, 0.5f, 0.1f);
		swipe(content, 0.5f, 0.9f, 0.5f, 0.1f);
		// The content scrolls at most two zone heights, for example 480 for a 240-high zone, and
		// no further on later swipes.
		assertEquals(2 * content.getHeight(), content.getScrollY());
		assertEquals(0, content.getScrollX());
		// Scroll swipes must not be taken as taps showing the navigation.
		assertFalse(reader.getActionBar().isShowing());

		// A tap on it shows the navigation.
		tap(scroll);
		assertTrue(reader.getActionBar().isShowing());

		// Made three times as wide as the zone, it scrolls left to its end; only then the page turns.
		open(copyWith(tmp.newFolder(), "pages/p1.xml", "scrollsVertically=\"true\" scrollsHorizontally=\"false\"(.*?)width=\"320\" height=\"720\"",
				m -> "scrollsVertically=\"false\" scrollsHorizontally=\"true\"" + m.group(1) + "width=\"960\" height=\"240\""));
		reader.mViewPagerView.setCurrentItem(1, false);
		waitForPage(reader, 1);
		View wide = zone(reader, ScrollZoneView.class).getChildAt(0);
		for (int i = 0; i < 3; i++)
			swipe(wide, 0.9f, 0.5f, 0.1f, 0.5f);
		assertEquals(2 * wide.getWidth(), wide.getScrollX());
		// While the content can still scroll, the pager keeps page 1. Only the swipe after the end
		// turns the page.
		assertEquals(1, reader.mViewPagerView.getCurrentItem());
		swipe(wide, 0.9f, 0.5f, 0.1f, 0.5f);
		waitForPage(reader, 2);
	}

	@Test
	public void aGalleryOpensFullScreenAtTheImageTappedAndASequenceStepsThroughItsImages() throws Exception
	{
		openMediaPage();
		GalleryZoneView gallery = zone(reader, GalleryZoneView.class);
		ViewPager images = (ViewPager) gallery.getChildAt(0);
		swipe(gallery, 0.9f, 0.5f, 0.1f, 0.5f);
		// The swipe moves the gallery's own pager. The reader's pager stays on page 1.
		assertEquals(1, images.getCurrentItem());
		assertEquals(1, reader.mViewPagerView.getCurrentItem());

		tap(gallery);
		// The full-screen gallery is started from the intent the reader produced, so it opens at
		// the image tapped.
		GalleryActivity screen = FullScreenActivitiesTest.start(GalleryActivity.class, shadowOf(reader).getNextStartedActivity()).get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.galleryViewPager);
		TextView caption = (TextView) screen.findViewById(R.id.galleryCaptionTextView);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Pink", caption.getText().toString());
		pager.setCurrentItem(0);
		assertEquals("Teal", caption.getText().toString());

		// The sequence opens at its second image; a drag back over a third steps to the next one.
		tap(zone(reader, ImageSequenceZoneView.class));
		ImageSequenceActivity sequence = FullScreenActivitiesTest.start(ImageSequenceActivity.class,
				shadowOf(reader).getNextStartedActivity()).get();
		assertEquals(1, sequence.mIndex);
		View image = sequence.findViewById(R.id.imageSequenceImageView);
		FullScreenActivitiesTest.drag(image, 0.9f * image.getWidth(), 0.5f * image.getWidth());
		assertEquals(2, sequence.mIndex);
	}

	@Test
	public void linksGoToTheirPageOrAddressAndADocumentGoesToAViewer() throws Exception
	{
		String path = SamplePublication.copyTo(tmp.newFolder());
		open(path);
		tap(zone(reader, PageLinkZoneView.class));
		waitForPage(reader, 1);

		tap(zone(reader, HyperlinkZoneView.class));
		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// An address on page 1 goes to a browser through ACTION_VIEW. Page 2's address opens in
		// WebViewActivity with a "url" extra instead.
		assertEquals("https://example.org/", browser.getDataString());
		tap(zone(reader, AttachedDocumentZoneView.class));
		Intent viewer = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// Canonical paths, because the viewer's URI path may differ in form from the folder's
		// path.
		assertEquals(new File(path, "docs/guide.pdf").getCanonicalPath(), new File(viewer.getData().getPath()).getCanonicalPath());

		// "To the Tatras"; the link of page 2 opens in the reader's web screen.
		tap(zone(reader, PageLinkZoneView.class));
		// The page link on page 1 leads to page 3, so page 2 is reached through the pager.
		waitForPage(reader, 3);
		reader.mViewPagerView.setCurrentItem(2, false);
		waitForPage(reader, 2);
		tap(zone(reader, HyperlinkZoneView.class));
		Intent web = shadowOf(reader).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://example.org/bratislava", web.getStringExtra("url"));
	}
}
