/*
 * Robolectric tests of BillingStore with the Play billing helper, and once the Samsung one, both
 * driven through their test hooks. setUp clears both helpers and registers the paid issue and
 * monthly subscription with prices. It then syncs the shelf and waits until the store has answered
 * the price request. Each test owns items in a helper and the content server, then acts through
 * shelf buttons, the subscription dialog or restorePurchases. It checks stored transactions,
 * subscription intervals, purchase types and downloads. The helpers' static state is cleared again
 * in tearDown so no test sees another's owned items.
 */
package com.brisanor.android.le.biling;

import static com.brisanor.android.le.ContentServerTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.widget.Button;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.ContentServerTestSupport;
import com.brisanor.android.le.biling.models.BillingTransaction;
import com.brisanor.android.le.biling.util.IabHelper;
import com.brisanor.android.le.events.BillingPurchasesRestoredEvent;
import com.brisanor.android.le.events.PricesUpdatedEvent;
import com.brisanor.android.le.managers.CoverpageDialogFragmentsManager;
import com.brisanor.android.le.models.PublicationActionButtonConfigurator;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.models.database.PurchaseType;
import com.brisanor.android.le.models.database.Subscription;
import com.brisanor.android.le.models.database.SubscriptionInterval;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.stores.SubscriptionStore;
import com.brisanor.android.le.ui.PublicationActionButton;
import com.sec.android.iap.lib.helper.SamsungIapHelper;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sk.brisanor.android.debug.R;

/**
 * Prices, buying, restoring and downloading what was bought, through the Play store stand-in
 * (billing_store_impl as shipped) or the Samsung store stand-in, and the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingStoreTest
{
	private static final String ISSUE = "sample.issue.paid";
	private static final String MONTH = "sample.subscription.1month";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServerTestSupport shelf;
	private Publication paid;
	private Subscription subscription;

	@Before
	public void setUp() throws Exception
	{
		// Reset before registering, since the helpers keep products and owned items in static
		// state across tests.
		IabHelper.resetForTest();
		SamsungIapHelper.resetForTest();
		// The registered price strings are what the shelf shows, as in "Buy 1,99 €".
		IabHelper.putProduct(ISSUE, IabHelper.ITEM_TYPE_INAPP, "1,99 €");
		IabHelper.putProduct(MONTH, IabHelper.ITEM_TYPE_SUBS, "4,99 €");
		shelf = new ContentServerTestSupport(tmp.newFolder());
		assertTrue(shelf.sync().success);
		// The sync asks for prices; the store answers them once its set-up has finished
		waitFor(() -> shelf.events(PricesUpdatedEvent.class).size() > 0);
		// Fetched after the prices arrived, so both objects carry their stored prices.
		paid = PublicationStore.getInstance().getPublicationWithProductIdentifier(ISSUE);
		subscription = SubscriptionStore.getInstance().getSubscriptionWithProductIdentifier(MONTH);
	}

	@After
	public void tearDown() throws Exception
	{
		shelf.close();
		IabHelper.resetForTest();
		SamsungIapHelper.resetForTest();
	}

	@Test
	public void pricesOfTheShelfAreStoredAfterSetUp()
	{
		assertEquals("1,99 €", paid.getPrice().getValue());
		// A price written from the store's answer is not dirty. With nothing left to update, both
		// price-update queries come back empty.
		assertFalse(paid.getPrice().getIsDirty());
		assertEquals("4,99 €", subscription.getPrice().getValue());
		// Only registered products get a price; the free issue has none.
		assertNull(PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free").getPrice());
		assertTrue(PublicationStore.getInstance().getPublicationsForPriceUpdate().isEmpty());
		assertTrue(SubscriptionStore.getInstance().getSubscriptionsForPriceUpdate().isEmpty());
	}

	@Test
	public void buyingAnIssueStoresTheTransactionAndDownloadsIt()
	{
		// Tapping before anything is owned leaves no transaction, no download and no purchase.
		PublicationActionButton button = tap(paid);
		assertEquals("Buy 1,99 €", button.getText().toString());
		assertNull(provider().getLatestTransactionForProductIdentifier(ISSUE));
		assertEquals(PublicationDownloadState.NONE, paid.getDownloadStateEnum());
		assertFalse(paid.isPurchased());

		// The same order id goes to the billing helper and the content server, so both know about
		// the purchase before the second tap.
		IabHelper.giveOwnedItemForTest(ISSUE, "order-1");
		shelf.server.addPurchase(ISSUE, "order-1");
		tap(paid);
		// Verifying and downloading run asynchronously; waitFor polls until the download state
		// reaches FINISHED.
		waitFor(() -> paid.getDownloadStateEnum() == PublicationDownloadState.FINISHED);
		assertEquals(PurchaseType.MARKET_NON_CONSUMABLE, paid.getPurchaseTypeEnum());
		BillingTransaction transaction = provider().getLatestTransactionForProductIdentifier(ISSUE);
		assertEquals("order-1", transaction.getTransactionIdentifier());
		// The stored receipt is the purchase's JSON, which carries the order id.
		assertTrue(transaction.getTransactionReceipt().contains("\"orderId\":\"order-1\""));
		assertTrue(provider().hasValidTransactionForProductIdentifier(ISSUE));
		// A freshly configured button reflects the new state: downloaded means "Read".
		assertEquals("Read", button(paid).getText().toString());
	}

	/** The month's dialog opened from a link, which starts its purchase; its buy button. */
	private Button openSubscriptionDialog()
	{
		// The dialog manager shows fragments on the current activity, so a bare host is made
		// current first.
		ActionBarActivity host = Robolectric.buildActivity(ActionBarActivity.class).setup().get();
		ApplicationManager.getInstance().setCurrentActivity(host);
		Bundle deepLink = new Bundle();
		deepLink.putString("extra_schema_subscription_id", MONTH);
		CoverpageDialogFragmentsManager.showSubscriptionFragment(deepLink);
		// Idling the main looper commits the fragment, so its buy button can be found.
		shadowOf(Looper.getMainLooper()).idle();
		return (Button) host.findViewById(R.id.subscriptionButton);
	}

	@Test
	public void aSubscriptionBoughtInItsDialogDownloadsTheIssue()
	{
		Button buy = openSubscriptionDialog();
		// Unpaid: the flow the dialog starts ends with no interval
		assertNull(SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(paid.getReleaseDate()));
		assertEquals("Buy 1,99 €", button(paid).getText().toString());

		IabHelper.giveOwnedItemForTest(MONTH, "order-s");
		shelf.server.addPurchase(MONTH, "order-s");
		assertEquals("4,99 €", buy.getText().toString());
		buy.performClick();
		waitFor(() -> SubscriptionStore.getInstance().hasActiveSubscription());
		// The interval covering today was created by this market subscription.
		assertEquals(PurchaseType.MARKET_SUBSCRIPTION.toInt(), SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(new Date()).getPurchaseType());
		assertNotNull(provider().getTransactionWithIdentifier("order-s"));

		tap(paid);
		waitFor(() -> paid.getDownloadStateEnum() == PublicationDownloadState.FINISHED);
		assertEquals(PurchaseType.MARKET_SUBSCRIPTION, paid.getPurchaseTypeEnum());
		// The issue came through the subscription, so it has no transaction of its own.
		assertNull(provider().getLatestTransactionForProductIdentifier(ISSUE));
	}

	@Test
	public void onTheSamsungStoreASubscriptionIsStoredOnceOwnedDownloadsTheIssueAndGoesWhenNoLongerOwned()
	{
		// The store BillingStore makes for billing_store_impl "samsung-store"
		String group = shelf.activity.getString(R.string.samsung_store_group_id);
		SamsungIapHelper.putItem(group, MONTH, "02", "4,99 €");
		// Giving the new impl the same persistence provider keeps its transactions in the store
		// the tests read. Setting the private mImpl field makes the singleton route every call
		// through it.
		IBillingStoreImpl samsung = new SamsungBillingStoreImpl();
		samsung.setPersistenceProvider(provider());
		ReflectionHelpers.setField(BillingStore.getInstance(), "mImpl", samsung);

		Button buy = openSubscriptionDialog();
		assertFalse(SubscriptionStore.getInstance().hasActiveSubscription());

		SamsungIapHelper.giveOwnedItemForTest(group, MONTH, "purchase-s");
		shelf.server.addPurchase(MONTH, "purchase-s");
		buy.performClick();
		waitFor(() -> SubscriptionStore.getInstance().hasActiveSubscription());
		SubscriptionInterval interval = SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(paid.getReleaseDate());
		assertEquals(PurchaseType.SAMSUNG_SUBSCRIPTION.toInt(), interval.getPurchaseType());
		// The interval remembers the Samsung purchase id as its transaction.
		assertEquals("purchase-s", interval.getBillingTransactionIdentifier());
		tap(paid);
		waitFor(() -> paid.getDownloadStateEnum() == PublicationDownloadState.FINISHED);

		// Only the issue owned now: a restore keeps it and drops the subscription's intervals
		SamsungIapHelper.resetForTest();
		SamsungIapHelper.putItem(group, ISSUE, "01", "1,99 €");
		SamsungIapHelper.giveOwnedItemForTest(group, ISSUE, "purchase-1");
		// An array lets the anonymous handler set the flag the lambda polls.
		final boolean[] restored = { false };
		BillingStore.getInstance().restorePurchases(new BillingStore.CompletionHandler()
		{
			public void onSuccess() { restored[0] = true; }
			public void onFailure() { fail(); }
		});
		waitFor(() -> restored[0]);
		assertFalse(SubscriptionStore.getInstance().hasActiveSubscription());
		// The restore re-types the issue as a Samsung non-consumable now that it is owned
		// directly.
		assertEquals(PurchaseType.SAMSUNG_NON_CONSUMABLE, paid.getPurchaseTypeEnum());
	}

	@Test
	public void restoringTurnsOwnedItemsIntoTransactions() throws Exception
	{
		// One handler serves all three restores. Each success bumps the count, so every waitFor
		// waits for exactly the next restore.
		final int[] done = { 0 };
		BillingStore.CompletionHandler completion = new BillingStore.CompletionHandler()
		{
			public void onSuccess() { done[0]++; }
			public void onFailure() { fail(); }
		};
		BillingStore.getInstance().restorePurchases(completion);
		waitFor(() -> done[0] == 1);
		// A restore with nothing owned creates no transaction and no subscription.
		assertNull(provider().getLatestTransactionForProductIdentifier(ISSUE));
		assertEquals(PurchaseType.NONE, paid.getPurchaseTypeEnum());
		assertFalse(SubscriptionStore.getInstance().hasActiveSubscription());

		IabHelper.giveOwnedItemForTest(ISSUE, "order-1");
		IabHelper.giveOwnedItemForTest(MONTH, "order-s");
		// Counted before restoring, so the check proves this restore posted exactly one event.
		int before = shelf.events(BillingPurchasesRestoredEvent.class).size();
		BillingStore.getInstance().restorePurchases(completion);
		waitFor(() -> done[0] == 2);
		assertEquals(before + 1, shelf.events(BillingPurchasesRestoredEvent.class).size());
		assertTrue(paid.isPurchased());
		assertEquals("order-1", provider().getLatestTransactionForProductIdentifier(ISSUE).getTransactionIdentifier());
		assertEquals("order-s", SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(new Date()).getBillingTransactionIdentifier());
		// Purchased but not yet downloaded, so the button offers "Download".
		assertEquals("Download", button(paid).getText().toString());

		// The subscription is no longer owned: a restore drops its intervals
		IabHelper.resetForTest();
		IabHelper.putProduct(ISSUE, IabHelper.ITEM_TYPE_INAPP, "1,99 €");
		IabHelper.giveOwnedItemForTest(ISSUE, "order-1");
		BillingStore.getInstance().restorePurchases(completion);
		waitFor(() -> done[0] == 3);
		assertFalse(SubscriptionStore.getInstance().hasActiveSubscription());
		// Dropping the subscription leaves the issue's own purchase in place.
		assertTrue(paid.isPurchased());
	}

	private BillingStorePersistenceProvider provider()
	{
		return BillingStore.getInstance().getPersistenceProvider();
	}

	/** The shelf's button for the publication, tapped. */
	private PublicationActionButton tap(Publication publication)
	{
		PublicationActionButton button = button(publication);
		// Calls the tap callback directly instead of clicking, then idles the looper so posted
		// work runs. The returned button was configured before the tap, so callers build a new one
		// with button() to see the state afterwards.
		button.tapCallback.onTapHandler();
		shadowOf(Looper.getMainLooper()).idle();
		return button;
	}

	/** The shelf's button as configured for the publication. */
	private PublicationActionButton button(Publication publication)
	{
		// A new button each call, configured from the publication's current state.
		PublicationActionButton button = new PublicationActionButton(shelf.activity);
		PublicationActionButtonConfigurator.configure(button, publication);
		return button;
	}
}
