/*
 * Checks that analytics calls made while the shelf runs reach the FlurryAgent and GoogleAnalytics
 * log tags, and that an empty Flurry key in the synced catalogue silences both. Each test first
 * calls start. It resets the in-app billing helper, registers a price for the paid issue, writes
 * the Flurry key into the catalogue, syncs, and waits for a price update event. The assertions
 * then read back the messages Robolectric's ShadowLog recorded under each tag: Flurry messages by
 * position, Google Analytics hits by membership. tearDown closes the shelf support and resets the
 * billing helper so no product carries into the next test.
 */
package com.brisanor.android.le.managers;

import static com.brisanor.android.le.ContentServerTestSupport.waitFor;
import static org.junit.Assert.*;

import com.brisanor.android.le.ContentServerTestSupport;
import com.brisanor.android.le.biling.util.IabHelper;
import com.brisanor.android.le.events.PricesUpdatedEvent;
import com.brisanor.android.le.models.PublicationActionButtonConfigurator;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.ui.PublicationActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * What the shelf and the reader log reaches the Flurry and Google Analytics stand-ins (which write
 * it to the Android log), as long as the catalogue gives a Flurry key.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest
{
	/**
	 * Gives each test its own folder for the shelf's files, which JUnit deletes afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Assigned only in start, so tearDown assumes every test has called start.
	 */
	private ContentServerTestSupport shelf;

	@After
	public void tearDown() throws Exception
	{
		shelf.close();
		// Clears the product registered in start, so the next test's billing helper begins empty.
		IabHelper.resetForTest();
	}

	@Test
	public void pageViewDownloadAndPurchaseAreLogged() throws Exception
	{
		start("flurry-key");
		AnalyticsManager analytics = AnalyticsManager.getInstance();
		analytics.onStartActivity(shelf.activity);
		// Index 0 of the Flurry messages is the session start, carrying the key that start wrote
		// into the catalogue.
		assertEquals("onStartSession flurry-key Activity", logged("FlurryAgent").get(0));

		// A page turned in the reader
		analytics.logPageView("sample.issue.free", "Free issue", 3, "portrait");
		// The free issue downloaded from the shelf
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		// Configuring a button for the free issue and firing its tap handler starts the same
		// download a tap on the shelf does. The wait below lets the download finish, so its
		// download event is logged.
		PublicationActionButton button = new PublicationActionButton(shelf.activity);
		PublicationActionButtonConfigurator.configure(button, free);
		button.tapCallback.onTapHandler();
		waitFor(() -> free.getDownloadStateEnum() == PublicationDownloadState.FINISHED);
		// A paid issue bought, with the price its button shows
		Publication paid = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.paid");
		// The price passed here comes back from the issue after the price update that start waited
		// for. That is why the purchase label below ends with the text given to putProduct.
		analytics.logIssuePurchases(paid.getProductIdentifier(), paid.getName(), paid.getPrice());

		List<String> flurry = logged("FlurryAgent");
		// Flurry messages are checked by position: after the session start come the page view, the
		// download and the purchase, in the order they were made.
		assertEquals("logEvent IssueView {device-orientation=portrait, id=sample.issue.free, issue-title=Free issue, page_index=3}", flurry.get(1));
		assertEquals("logEvent IssueDownload {id=sample.issue.free, issue-title=Free issue, purchase-model=Free, state=Successfull}", flurry.get(2));
		assertEquals("logEvent IssuePurchase {id=sample.issue.paid, issue-title=Paid issue}", flurry.get(3));
		// Google Analytics hits are only checked for membership; their order and count are not
		// asserted.
		List<String> hits = logged("GoogleAnalytics");
		// The read label joins the title with the page number, 3 here, as passed to logPageView.
		assertTrue(hits.contains("UA-000000-1 send screen=Activity {action=read, category=sample.issue.free, label=Free issue | page 3}"));
		assertTrue(hits.contains("UA-000000-1 send screen=Activity {action=download, category=sample.issue.free, label=Successfull}"));
		assertTrue(hits.contains("UA-000000-1 send screen=Activity {action=issue_purchase, category=purchases, label=Paid issue|1,99 €}"));
	}

	@Test
	public void anEmptyFlurryKeyTurnsAnalyticsOff() throws Exception
	{
		// With an empty key in the synced catalogue, nothing from session start to session stop
		// may reach either tag.
		start("");
		AnalyticsManager analytics = AnalyticsManager.getInstance();
		analytics.onStartActivity(shelf.activity);
		analytics.logPageView("sample.issue.free", "Free issue", 3, "portrait");
		// Even with a null price, the purchase call must log nothing.
		analytics.logIssuePurchases("sample.issue.paid", "Paid issue", null);
		analytics.onStopActivity(shelf.activity);
		assertTrue(logged("FlurryAgent").isEmpty());
		assertTrue(logged("GoogleAnalytics").isEmpty());
	}

	/** The shelf synced with a catalogue giving the Flurry key, its paid issue priced. */
	private void start(String flurryKey) throws Exception
	{
		// Resetting before registering means a product left by an earlier test cannot sit beside
		// this one.
		IabHelper.resetForTest();
		IabHelper.putProduct("sample.issue.paid", IabHelper.ITEM_TYPE_INAPP, "1,99 €");
		shelf = new ContentServerTestSupport(tmp.newFolder());
		JSONObject catalogue = shelf.readCatalogue();
		// The key goes into the catalogue's app object before the sync, so the synced
		// configuration carries it.
		catalogue.getJSONObject("app").put("flurryKey", flurryKey);
		shelf.writeCatalogue(catalogue);
		assertTrue(shelf.sync().success);
		// Prices arrive after the sync itself. Waiting for at least one PricesUpdatedEvent makes
		// the paid issue's price available to the test.
		waitFor(() -> shelf.events(PricesUpdatedEvent.class).size() > 0);
	}

	/**
	 * Collects the message text of every entry recorded under the tag, in recording order. An
	 * empty list means nothing was logged under it.
	 */
	private static List<String> logged(String tag)
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			messages.add(item.msg);
		}
		return messages;
	}
}
