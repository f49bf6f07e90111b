/*
 * Exercises the shelf's catalogue sync with the content server and its push registration. Each
 * test gets a fresh ContentServerTestSupport over a temporary folder. Its sync returns the
 * resulting SyncEvent, while readCatalogue and writeCatalogue let a test change what the server
 * serves between syncs. The first test follows a full sync, then an incremental one after two
 * catalogue edits, then one made after the server stops. The second test registers for push twice,
 * then posts a content push event that must lead to a sync.
 */
package com.brisanor.android.le.managers;

import static com.brisanor.android.le.ContentServerTestSupport.waitFor;
import static org.junit.Assert.*;

import com.brisanor.android.le.ContentServerTestSupport;
import com.brisanor.android.le.events.ContentAvailableGCMEvent;
import com.brisanor.android.le.events.DownloadedPublicationUpdatedEvent;
import com.brisanor.android.le.events.SyncEvent;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.stores.ApplicationConfigurationStore;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.stores.SubscriptionStore;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shelf's catalogue sync and push registration against the content server stand-in serving
 * the sample catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServerSyncTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServerTestSupport shelf;

	@Before
	public void setUp() throws Exception
	{
		shelf = new ContentServerTestSupport(tmp.newFolder());
	}

	@After
	public void tearDown() throws Exception
	{
		shelf.close();
	}

	@Test
	public void syncBringsTheCatalogueThenOnlyItsChanges() throws Exception
	{
		SyncEvent first = shelf.sync();
		assertTrue(first.success);
		// The first sync counts six changes from the sample catalogue, two of them publications.
		assertEquals(6, first.changesCount);
		PublicationStore store = PublicationStore.getInstance();
		assertEquals(2, store.getAllPublicationsFromContentServer().size());
		Publication free = store.getPublicationWithProductIdentifier("sample.issue.free");
		assertTrue(free.getIsFree());
		// The library zip URL is the server URL with its /api part swapped for /previews/100.zip.
		assertEquals(shelf.server.url().replace("/api", "/previews/100.zip"), free.getLibraryZIPURL());
		assertEquals(1, SubscriptionStore.getInstance().getCountOfMarketSubscriptionsClearedForSale());
		assertTrue(ApplicationConfigurationStore.getInstance().anyApplicationConfiguration().getFeedbackEnabled());

		// The free issue was downloaded; then the server brings its version 2 and withdraws the paid one
		free.setDownloadStateEnum(PublicationDownloadState.FINISHED);
		// Marking the free issue finished at downloaded version 1 is what lets version 2 count as
		// an update to a downloaded publication.
		free.setDownloadedVersion(1);
		free.update();
		JSONObject catalogue = shelf.readCatalogue();
		JSONArray publications = catalogue.getJSONArray("publications");
		// Each edited record gets a later modificationDate along with its change; the second sync
		// is expected to count exactly these two.
		publications.getJSONObject(0).put("version", 2).put("modificationDate", 1700000100L);
		publications.getJSONObject(1).put("isDeleted", true).put("modificationDate", 1700000100L);
		shelf.writeCatalogue(catalogue);

		SyncEvent second = shelf.sync();
		assertTrue(second.success);
		assertEquals(2, second.changesCount);
		assertEquals(2, free.getVersion().intValue());
		List<DownloadedPublicationUpdatedEvent> updated = shelf.events(DownloadedPublicationUpdatedEvent.class);
		assertEquals(1, updated.size());
		// assertSame shows the event carries the very instance the test got from the store.
		assertSame(free, updated.get(0).publication);
		Publication paid = store.getPublicationWithProductIdentifier("sample.issue.paid");
		// A withdrawn issue stays in the store marked logically deleted, but drops out of the
		// content server list, leaving one.
		assertTrue(paid.getDeletedLogical());
		assertEquals(1, store.getAllPublicationsFromContentServer().size());

		// Nothing is stored when the server cannot be reached
		shelf.server.stop();
		// With the server stopped, the sync reports failure and the stored version stays at 2.
		assertFalse(shelf.sync().success);
		assertEquals(2, free.getVersion().intValue());
	}

	@Test
	public void pushRegistrationReachesTheServerAndAContentPushSyncs() throws Exception
	{
		GCMManager.getInstance().registerForGCMMessages();
		// Registration completes in the background; the wait ends once the server has received one
		// registration id.
		waitFor(() -> shelf.server.registrationIds().size() == 1);
		// The push client's id must be the one the server received.
		String id = GoogleCloudMessaging.getInstance(shelf.activity).register();
		assertEquals(id, shelf.server.registrationIds().get(0));
		// The id kept from the first registration is sent again
		GCMManager.getInstance().registerForGCMMessages();
		waitFor(() -> shelf.server.registrationIds().size() == 2);
		assertEquals(id, shelf.server.registrationIds().get(1));

		// Created before the post, so a sync manager exists to receive the content push event.
		SyncManager.getInstance();
		EventBus.getDefault().post(new ContentAvailableGCMEvent(shelf.activity));
		// The push must lead to a successful sync that stores both publications.
		assertTrue(shelf.nextSyncEvent(0).success);
		assertEquals(2, PublicationStore.getInstance().getAllPublicationsFromContentServer().size());
	}
}
