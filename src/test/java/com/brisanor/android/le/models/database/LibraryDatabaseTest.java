/*
 * Exercises the library database end to end: a local HttpServer on a free port answers each sync
 * request with the next queued JSON reply and records the request's date parameter, SyncManager
 * writes the records, and the stores read them back. setUp resets singletons, installs an
 * activity, starts the server, points CoverpageNetworkRequest.BASE_URL at it and registers for
 * SyncEvent; tearDown undoes these and closes the database. sync queues a reply, starts a sync and
 * turns the main looper until the event arrives. The tests cover the upgrade from version 1,
 * insertion and update with relations, and the shelf's listing rules.
 */
package com.brisanor.android.le.models.database;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.ContentServerTestSupport;
import com.brisanor.android.le.events.SyncEvent;
import com.brisanor.android.le.managers.SyncManager;
import com.brisanor.android.le.network.CoverpageNetworkRequest;
import com.brisanor.android.le.stores.ApplicationConfigurationStore;
import com.brisanor.android.le.stores.DeviceStore;
import com.brisanor.android.le.stores.LibraryPersistentStore;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.stores.SubscriptionStore;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library database as the shelf uses it: opened (and upgraded) by LibraryPersistentStore,
 * filled by SyncManager from the content server's JSON, listed by the stores.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDatabaseTest
{
	/**
	 * Kept in seconds because the JSON dates are seconds; the database holds milliseconds, hence
	 * the times 1000 in the assertions.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000;

	private HttpServer server;
	/**
	 * One reply is taken per request, in order; a request arriving with the queue empty makes
	 * remove throw inside the handler.
	 */
	private final Queue<String> replies = new ArrayDeque<String>();
	/**
	 * Holds the date parameter of each request, one entry per request, in arrival order.
	 */
	private final Queue<String> syncDates = new ArrayDeque<String>();
	private SyncEvent syncEvent;

	@Before
	public void setUp() throws Exception
	{
		ContentServerTestSupport.resetSingletons();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ApplicationManager.getInstance().setCurrentActivity(activity);

		// Port 0 lets the system choose a free port; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String query = ex.getRequestURI().getQuery();
			// Keeps only the digits after a whole-word "date=", for example "x=1&date=42&y=2"
			// gives "42"; a query without one is kept whole.
			syncDates.add(query.replaceAll(".*\\bdate=(\\d+).*", "$1"));
			byte[] body = replies.remove().getBytes(StandardCharsets.UTF_8);
			// The length sent in the headers must equal the body written next.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		});
		server.start();
		// BASE_URL is static, so every test sets it again for its own server.
		CoverpageNetworkRequest.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Registering lets EventBus deliver SyncEvent to onEvent, which it finds by that method
		// name.
		EventBus.getDefault().register(this);
	}

	@After
	public void tearDown() throws Exception
	{
		EventBus.getDefault().unregister(this);
		server.stop(0);
		// Closing the database before the reset lets the next test open the file anew.
		LibraryPersistentStore.getInstance().getWritableSession().getDatabase().close();
		ContentServerTestSupport.resetSingletons();
	}

	/**
	 * Keeps the latest event; sync clears it first so only the event of the current sync counts.
	 */
	public void onEvent(SyncEvent event)
	{
		syncEvent = event;
	}

	@Test
	public void versionOneLibraryIsUpgradedAndForcesAFullResync() throws Exception
	{
		File file = new File(ApplicationManager.getInstance().getInternalFilesDirPath() + "/library/library.sqlite");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The present tables are created first so that dropping the two columns yields the older
		// layout.
		DaoMaster.createAllTables(old, false);
		// Version 1 had no piano service id and login title
		old.execSQL("ALTER TABLE APPLICATION_CONFIGURATION DROP COLUMN PIANO_SERVICE_ID");
		old.execSQL("ALTER TABLE APPLICATION_CONFIGURATION DROP COLUMN LOGIN_TITLE");
		// Dates are stored in milliseconds, and the configuration is 100 s older than the title.
		old.execSQL("INSERT INTO APPLICATION_CONFIGURATION (RECORD_ID, MODIFICATION_DATE, FLURRY_KEY) VALUES (1, ?, 'key')",
				new Object[] { (NOW - 100) * 1000 });
		old.execSQL("INSERT INTO TITLE (RECORD_ID, MODIFICATION_DATE, NAME) VALUES (7, ?, 'Old')", new Object[] { NOW * 1000 });
		old.setVersion(1);
		old.close();

		// Opening the session runs the upgrade from version 1 to SCHEMA_VERSION.
		DaoSession session = LibraryPersistentStore.getInstance().getWritableSession();

		assertEquals(DaoMaster.SCHEMA_VERSION, session.getDatabase().getVersion());
		ApplicationConfiguration configuration = ApplicationConfigurationStore.getInstance().anyApplicationConfiguration();
		assertEquals("key", configuration.getFlurryKey());
		assertNull(configuration.getLoginTitle());
		// Writing both columns and reading them back with raw SQL proves the upgrade added them
		// again.
		configuration.setPianoServiceId(5L);
		configuration.setLoginTitle("Sign in");
		session.getApplicationConfigurationDao().update(configuration);
		Cursor cursor = session.getDatabase().rawQuery("SELECT PIANO_SERVICE_ID, LOGIN_TITLE FROM APPLICATION_CONFIGURATION", null);
		assertTrue(cursor.moveToFirst());
		assertEquals(5L, cursor.getLong(0));
		assertEquals("Sign in", cursor.getString(1));
		cursor.close();

		// The first sync after the upgrade asks for everything, the next ones for what is newer
		assertEquals(new Date(1), SyncManager.getInstance().getLatestModificationDateForSyncingEntities());
		assertEquals(new Date(NOW * 1000), SyncManager.getInstance().getLatestModificationDateForSyncingEntities());
	}

	@Test
	public void syncInsertsAndUpdatesRecordsWithTheirRelations() throws Exception
	{
		// Five records: one title, one subscription, two publications and a device, which matches
		// changesCount.
		sync("{\"titles\":[" + title(1, "Demo", NOW - 50) + "],"
				+ "\"subscriptions\":[" + subscription(10, 1, "db.sub.1m", "1Month", NOW - 40) + "],"
				+ "\"publications\":[" + publication(100, 1, "Issue 1", "db.issue.1", NOW - 3600, false, false, NOW - 30, false) + ","
				+ publication(101, 1, "Issue 2", "db.issue.2", NOW - 60, true, false, NOW - 20, false) + "],"
				+ "\"device\":{\"id\":1,\"modificationDate\":" + (NOW - 10) + ",\"isDeleted\":false,\"isSandbox\":false}}");
		assertTrue(syncEvent.success);
		assertEquals(5, syncEvent.changesCount);
		// The first request from an empty database carries date 0.
		assertEquals("0", syncDates.remove());

		Publication issue = PublicationStore.getInstance().getPublicationWithProductIdentifier("db.issue.1");
		assertEquals("Demo", issue.getTitle().getName());
		assertEquals(new Date((NOW - 3600) * 1000), issue.getReleaseDate());
		assertFalse(issue.getIsFree());
		assertEquals(1, issue.getVersion().intValue());
		assertEquals("http://127.0.0.1/100.zip", issue.getLibraryZIPURL());
		// The storage root path ends with the record id, 100.
		assertTrue(issue.getStorageRootPath().endsWith("/100/"));
		assertEquals(PublicationDownloadState.NONE, issue.getDownloadStateEnum());
		assertNull(issue.getPrice());
		assertFalse(DeviceStore.getInstance().anyDevice().getIsSandbox());

		// A price stored the way the billing stores do, then the subscription's interval
		Price price = new Price();
		// The price is inserted first so it has a row before it is linked both ways.
		LibraryPersistentStore.getInstance().getWritableSession().getPriceDao().insert(price);
		issue.setPrice(price);
		price.setPublication(issue);
		issue.update();
		// A clean price keeps the publication out of the price update list; a changed product
		// identifier will make it dirty again.
		price.setValue("1,99");
		price.setIsDirty(false);
		price.update();
		assertTrue(PublicationStore.getInstance().getPublicationsForPriceUpdate().isEmpty());

		Subscription subscription = SubscriptionStore.getInstance().getSubscriptionWithProductIdentifier("db.sub.1m");
		assertEquals(SubscriptionType.ONE_MONTH, subscription.getTypeEnum());
		assertEquals("Demo", subscription.getTitle().getName());
		// The interval runs from NOW-7200 to NOW+7200 s, so the release at NOW-3600 falls inside
		// it, while NOW+7300 is 100 s past its end.
		SubscriptionInterval interval = subscription.addSubscriptionInterval(new Date((NOW - 7200) * 1000), new Date((NOW + 7200) * 1000));
		interval.setPurchaseTypeEnum(PurchaseType.MARKET_SUBSCRIPTION);
		interval.update();
		assertEquals(1, subscription.getIntervals().size());
		SubscriptionInterval active = SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(issue.getReleaseDate());
		assertSame(subscription, active.getSubscription());
		assertNull(SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(new Date((NOW + 7300) * 1000)));

		// The second sync updates the same rows: a new product identifier makes the price dirty
		sync("{\"titles\":[],\"subscriptions\":[],\"publications\":["
				+ publication(100, 1, "Issue 1 (new)", "db.issue.1b", NOW - 3600, false, false, NOW - 5, false) + ","
				+ publication(101, 1, "Issue 2", "db.issue.2", NOW - 60, true, false, NOW - 5, true) + "]}");
		// NOW-10 is the device's date, the newest of the first sync's records (title -50,
		// subscription -40, publications -30 and -20).
		assertEquals(String.valueOf(NOW - 10), syncDates.remove());
		// Still two rows, because ids 100 and 101 were updated in place.
		assertEquals(2, LibraryPersistentStore.getInstance().getReadableSession().getPublicationDao().count());
		// The object fetched before the sync shows the new name.
		assertEquals("Issue 1 (new)", issue.getName());
		assertSame(price, issue.getPrice());
		assertTrue(price.getIsDirty());
		assertEquals(issue, PublicationStore.getInstance().getPublicationsForPriceUpdate().get(0));
		// Only 100 remains on the shelf because 101 arrived marked deleted in the second sync.
		List<Publication> shelf = PublicationStore.getInstance().getAllPublicationsFromContentServer();
		assertEquals(1, shelf.size());
		assertSame(issue, shelf.get(0));
	}

	@Test
	public void shelfListsReleasedPublicationsNewestFirst() throws Exception
	{
		// Old was released 2 h ago, New 1 h ago, Future is due in 1 h, and Sandbox was released 1
		// min ago but is sandbox-only.
		sync("{\"titles\":[" + title(1, "Demo", NOW) + "],\"subscriptions\":["
				+ subscription(10, 1, "db.sub.1m", "1Month", NOW) + "," + subscription(11, 1, "db.sub.1y", "1Year", NOW) + "],"
				+ "\"publications\":[" + publication(100, 1, "Old", "db.old", NOW - 7200, true, false, NOW, false) + ","
				+ publication(101, 1, "New", "db.new", NOW - 3600, false, false, NOW, false) + ","
				+ publication(102, 1, "Future", "db.future", NOW + 3600, false, false, NOW, false) + ","
				+ publication(103, 1, "Sandbox", "db.sandbox", NOW - 60, false, true, NOW, false) + "],"
				+ "\"device\":{\"id\":1,\"modificationDate\":" + NOW + ",\"isDeleted\":false,\"isSandbox\":false}}");
		PublicationStore store = PublicationStore.getInstance();

		List<Publication> shelf = store.getAllPublicationsFromContentServer();
		// Future and Sandbox are left out for this non-sandbox device, and the newest release
		// comes first.
		assertEquals(2, shelf.size());
		assertEquals("New", shelf.get(0).getName());
		assertEquals("Old", shelf.get(1).getName());
		// The newest release, sandbox excluded, future ones not
		assertTrue(store.isPublicationActualRelease(store.getPublicationWithProductIdentifier("db.future")));

		Publication old = shelf.get(1);
		// FINISHED counts as downloaded, while DOWNLOADING counts only towards the current
		// downloading count.
		old.setDownloadStateEnum(PublicationDownloadState.FINISHED);
		old.update();
		shelf.get(0).setDownloadStateEnum(PublicationDownloadState.DOWNLOADING);
		shelf.get(0).update();
		assertEquals(1, store.getDownloadedPublications().size());
		assertSame(old, store.getDownloadedPublications().get(0));
		assertEquals(1, store.getCurrentDownloadingCount());

		// Only market subscriptions are for sale; the print one is made locally once
		Subscription print = SubscriptionStore.getInstance().createPrintSubscriptionIfDoesNotExists();
		assertSame(print, SubscriptionStore.getInstance().createPrintSubscriptionIfDoesNotExists());
		// The two subscriptions from the sync are counted and the local print one is not.
		assertEquals(2, SubscriptionStore.getInstance().getCountOfMarketSubscriptionsClearedForSale());
		assertEquals(2, SubscriptionStore.getInstance().getSubscriptionsForPriceUpdate().size());

		// A sandbox device sees every publication of the content server
		sync("{\"device\":{\"id\":1,\"modificationDate\":" + (NOW + 1) + ",\"isDeleted\":false,\"isSandbox\":true}}");
		assertEquals(4, store.getAllPublicationsFromContentServer().size());
		// With all four listed, Future is first as the newest release date.
		assertEquals("Future", store.getAllPublicationsFromContentServer().get(0).getName());
	}

	private void sync(String reply)
	{
		// Clearing the event means the wait ends only on this sync's event.
		replies.add(reply);
		syncEvent = null;
		SyncManager.getInstance().performSync();
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s, idling the main looper every 10 ms so tasks posted by the sync can
		// run.
		while (syncEvent == null && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		assertNotNull("sync did not finish", syncEvent);
		// One more idle runs tasks queued after the event was posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String record(long id, long modified, boolean deleted)
	{
		// Fields shared by every record; the id and date are written as plain numbers, the date in
		// seconds.
		return "\"id\":" + id + ",\"modificationDate\":" + modified + ",\"isDeleted\":" + deleted;
	}

	private static String title(long id, String name, long modified)
	{
		return "{" + record(id, modified, false) + ",\"name\":\"" + name + "\"}";
	}

	private static String subscription(long id, long titleId, String productIdentifier, String type, long modified)
	{
		return "{" + record(id, modified, false) + ",\"titleId\":" + titleId + ",\"productIdentifier\":\"" + productIdentifier
				+ "\",\"type\":\"" + type + "\",\"clearedForSale\":true}";
	}

	private static String publication(long id, long titleId, String name, String productIdentifier, long released,
			boolean free, boolean sandbox, long modified, boolean deleted)
	{
		return "{" + record(id, modified, deleted) + ",\"titleId\":" + titleId + ",\"name\":\"" + name
				+ "\",\"productIdentifier\":\"" + productIdentifier + "\",\"releaseDate\":" + released + ",\"isFree\":" + free
				+ ",\"isSandbox\":" + sandbox + ",\"version\":1,\"coverImageURL\":\"http://127.0.0.1/" + id
				+ ".jpg\",\"libraryZIPURL\":\"http://127.0.0.1/" + id + ".zip\"}";
	}
}
