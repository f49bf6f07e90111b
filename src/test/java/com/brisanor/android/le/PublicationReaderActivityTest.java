/*
 * Robolectric tests of the issue reader as the shelf starts it. setUp builds a shelf in a
 * temporary folder and adds an analytics key and banner markup to its catalogue before syncing. It
 * then marks the free issue as downloaded, copies the sample content into its storage and
 * registers the sound file with the shadow media player. open() replaces any running reader with a
 * fresh one through the full lifecycle, and tearDown destroys whichever is left. The tests then
 * read back the pager, the banner view and the analytics events parsed from the log.
 */
package com.brisanor.android.le;

import static com.brisanor.android.cmn.ReaderActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;

import com.brisanor.android.cmn.R;
import com.brisanor.android.cmn.SamplePublication;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.parsers.schema.CoverpageHyperlinkSchemaUriParser;
import com.brisanor.android.cmn.ui.MViewPager;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;
import com.brisanor.android.cmn.ui.zones.HyperlinkZoneView;
import com.brisanor.android.cmn.ui.zones.ImageSequenceZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.cmn.ui.zones.VideoZoneView;
import com.brisanor.android.le.banners.BannerView;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.stores.LibraryPersistentStore;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.ui.SubscriptionDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The reader of a downloaded issue as the shelf opens it: the sample's free issue, synced from the
 * content server stand-in (with an analytics key and a pop-out banner) and stored as downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationReaderActivityTest
{
	/**
	 * Product identifier of the issue the tests open; setUp marks it downloaded and fills its
	 * storage.
	 */
	private static final String ISSUE = "sample.issue.free";

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so no shelf data carries
	 * over between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServerTestSupport shelf;
	private Publication issue;
	/**
	 * Only the last reader built by open; open and tearDown destroy it first, so at most one
	 * reader is alive at a time.
	 */
	private ActivityController<PublicationReaderActivity> controller;
	private PublicationReaderActivity reader;

	@Before
	public void setUp() throws Exception
	{
		shelf = new ContentServerTestSupport(tmp.newFolder());
		JSONObject catalogue = shelf.readCatalogue();
		// Both settings go into the catalogue's app object before the sync, so the synced shelf
		// has an analytics key and banner markup; the large-layout test later finds
		// "<b>Subscribe</b>" in the banner's loaded data.
		catalogue.getJSONObject("app").put("flurryKey", "sample-key").put("magazinePopoutBannerScript", "<b>Subscribe</b>");
		shelf.writeCatalogue(catalogue);
		// The lookup on the next line relies on the synced catalogue, so a failed sync stops the
		// test here.
		assertTrue(shelf.sync().success);
		issue = PublicationStore.getInstance().getPublicationWithProductIdentifier(ISSUE);
		// The state is set and persisted with update() so the reader treats the issue as
		// downloaded and opens it.
		issue.setDownloadStateEnum(PublicationDownloadState.FINISHED);
		issue.update();
		SamplePublication.copyTo(issue.getStorageRootFolder());
		// Robolectric's MediaInfo gives the sound a duration of 60000 ms and no preparation delay,
		// so tapping the sound zone can prepare and play it. The path is the storage root path
		// with "media/chime.mp3" appended, so that root path must end with a separator.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(issue.getStorageRootPath() + "media/chime.mp3"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() throws Exception
	{
		// Null when a test failed before calling open.
		if (controller != null)
			controller.pause().stop().destroy();
		shelf.close();
	}

	private PublicationReaderActivity open(String identifier)
	{
		// Destroying the previous reader first means reopening the same issue goes through a real
		// restart, which the resume check in the first test depends on.
		if (controller != null)
			controller.pause().stop().destroy();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicationReaderActivity.class)
				.putExtra(PublicationReaderActivity.EXTRA_PUBLICATION_PRODUCT_IDENTIFIER, identifier);
		controller = Robolectric.buildActivity(PublicationReaderActivity.class, intent).setup();
		// Gives the new reader's posted work time to run before the caller inspects its pages.
		idle(1000);
		return reader = controller.get();
	}

	private MViewPager pager()
	{
		return (MViewPager) reader.findViewById(R.id.viewPager);
	}

	/**
	 * Looks only at direct children of the content frame. It returns null on layouts without a
	 * banner and once the banner has removed itself.
	 */
	private BannerView banner()
	{
		ViewGroup content = (ViewGroup) reader.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof BannerView)
				return (BannerView) content.getChildAt(i);
		return null;
	}

	/** The analytics events logged (Flurry stand-in), each as "name {parameters}". */
	private static List<String> events()
	{
		// Keeps only "logEvent " messages under the analytics agent's tag and strips that prefix,
		// so each entry reads like "SoundPlay {...}".
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			if (item.msg.startsWith("logEvent "))
				events.add(item.msg.substring("logEvent ".length()));
		return events;
	}

	@Test
	public void opensTheIssueWhereItWasLeftAndAnUnknownOneIsCanceled() throws Exception
	{
		open(ISSUE);
		// The sample issue has four pages, and a first opening starts at page 0.
		assertEquals(4, pager().getAdapter().getCount());
		assertEquals(0, pager().getCurrentItem());
		assertEquals("Free issue", reader.getSupportActionBar().getTitle());
		// Not a large layout: no banner.
		assertNull(banner());

		pager().setCurrentItem(2, false);
		waitForPage(reader, 2);
		// The reader writes the page to the database, not to this test's object, so the object is
		// refreshed before its page is read.
		LibraryPersistentStore.getInstance().getWritableSession().getPublicationDao().refresh(issue);
		assertEquals(2, issue.getCurrentReadingPage().intValue());
		open(ISSUE);
		assertEquals(2, pager().getCurrentItem());

		// An identifier the store doesn't know makes the reader finish at once with
		// RESULT_CANCELED and hand the identifier back in its result intent.
		open("sample.issue.none");
		assertTrue(reader.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
		assertEquals("sample.issue.none", shadowOf(reader).getResultIntent()
				.getStringExtra(PublicationReaderActivity.EXTRA_PUBLICATION_PRODUCT_IDENTIFIER));
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void eachPageAndZoneInteractionIsLoggedAndALargeLayoutShowsThePopOutBanner() throws Exception
	{
		open(ISSUE);
		BannerView banner = banner();
		// The banner stays hidden until its page reports a height through a console message.
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("<b>Subscribe</b>"));
		// The banner's page tells its height; it shows, then goes after 5 s.
		shadowOf(banner).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("coverpage://banner_height/90", "", 0, ConsoleMessage.MessageLevel.LOG));
		assertEquals(View.VISIBLE, banner.getVisibility());
		idle(5000);
		// After 5 s the banner view is taken out of the content frame, not just hidden.
		assertNull(banner());

		pager().setCurrentItem(1, false);
		waitForPage(reader, 1);
		tap(zone(reader, SoundZoneView.class));
		tap(zone(reader, GalleryZoneView.class));
		tap(zone(reader, ImageSequenceZoneView.class));
		tap(zone(reader, HyperlinkZoneView.class));
		// Pinches the video zone by spreading two points from 0.45–0.55 to 0.05–0.95 of its span.
		pinch(zone(reader, VideoZoneView.class), 0.45f, 0.55f, 0.05f, 0.95f);
		idle(1000);
		// Parameters appear in alphabetical key order. This shared run fits where the extra title
		// sorts after "issue-title", e.g. "sound-title". The gallery and sequence events spell
		// theirs out, because "image-gallery-title" sorts between "id" and "issue-title".
		String on = "id=" + ISSUE + ", issue-title=Free issue, page_index=1";
		List<String> events = events();
		// events.toString() is the failure message, so a miss shows every logged event.
		assertTrue(events.toString(), events.contains("IssueView {device-orientation=portrait, " + on + "}"));
		assertTrue(events.contains("SoundPlay {" + on + ", sound-title=Chime}"));
		assertTrue(events.contains("ImageGalleryView {fullscreen=yes, id=" + ISSUE
				+ ", image-gallery-title=Two colours, issue-title=Free issue, page_index=1}"));
		assertTrue(events.contains("ImageSequenceView {fullscreen=yes, id=" + ISSUE
				+ ", image-sequence-title=Grey steps, issue-title=Free issue, page_index=1}"));
		assertTrue(events.contains("LinkInvoked {id=" + ISSUE + ", issue-title=Free issue, link-title=Example site, page_index=1}"));
		assertTrue(events.contains("VideoPlay {" + on + ", video-title=Blue clip}"));
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void aBannerLoadedTwiceIsRemovedOnceAndItsLinkWithNoAppIsLeft() throws Exception
	{
		open(ISSUE);
		BannerView banner = banner();
		// Reporting the height twice must not make the banner remove itself twice or crash after
		// the 5 s.
		for (int i = 0; i < 2; i++)
			shadowOf(banner).getWebChromeClient().onConsoleMessage(
					new ConsoleMessage("coverpage://banner_height/90", "", 0, ConsoleMessage.MessageLevel.LOG));
		// A link no app opens stays in the banner.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// checkActivities(true) makes starting an activity fail when nothing resolves the intent.
		// The client still returns true, so the banner consumes the link instead of loading it,
		// and the reader carries on.
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "nosuchapp://offer"));
		idle(5000);
		assertNull(banner());
		assertFalse(reader.isFinishing());
	}

	@Test
	public void coverpageLinksLeadToTheSubscriptionLoginAndPurchaseFlows() throws Exception
	{
		// As the shelf's start-up does.
		CoverpageHyperlinkSchemaUriParser.initialize();
		open(ISSUE);
		pager().setCurrentItem(1, false);
		waitForPage(reader, 1);
		HyperlinkZoneView link = zone(reader, HyperlinkZoneView.class);
		// The zone's data object is changed in place below, so one zone and one tap drive each of
		// the three flows.
		HyperLinkVO data = (HyperLinkVO) link.getData();

		data.url = "coverpage://subscriptions/show";
		tap(link);
		assertTrue(reader.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SubscriptionDialogFragment);
		// Back closes only the dialog fragment, leaving the reader open.
		reader.onBackPressed();
		idle(1000);
		assertNull(reader.getSupportFragmentManager().findFragmentById(android.R.id.content));
		assertFalse(reader.isFinishing());

		data.url = "coverpage://users/promptLogin";
		tap(link);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Dismissed so the next flow starts with no dialog showing.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		data.url = "coverpage://publications/purchase?id=sample.issue.paid";
		tap(link);
		// A purchase link hands over to the library activity, passing the product id in its schema
		// bundle, and closes the reader.
		Intent shelf = shadowOf(reader).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), shelf.getComponent().getClassName());
		Bundle schema = shelf.getBundleExtra("extra_schema_bundle");
		assertEquals("sample.issue.paid", schema.getString(CoverpageHyperlinkSchemaUriParser.EXTRA_SCHEMA_PUBLICATION_ID));
		assertTrue(reader.isFinishing());
		// Such links are not logged as links.
		assertFalse(events().toString().contains("LinkInvoked"));
	}
}
