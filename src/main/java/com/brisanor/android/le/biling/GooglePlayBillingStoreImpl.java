/*
 * Google Play in-app billing backend built on IabHelper. The constructor starts asynchronous
 * setup, and when setup finishes it sets initialisedSuccessfully and posts
 * BillingStoreFinishedInitialisationEvent. The purchase flows and price updates do nothing until
 * that flag is true, and they then call no handler, while restorePurchases queries regardless.
 * Owned items are passed to processPurchasedPublication or processPurchasedSubscription, which
 * update the local model and record the purchase through the shared persistence provider. Price
 * queries write into the library's Price rows.
 */
package com.brisanor.android.le.biling;

import android.app.Activity;
import android.content.Intent;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.biling.util.IabHelper;
import com.brisanor.android.le.biling.util.IabResult;
import com.brisanor.android.le.biling.util.Inventory;
import com.brisanor.android.le.biling.util.Purchase;
import com.brisanor.android.le.biling.util.PurchaseInfo;
import com.brisanor.android.le.biling.util.SkuDetails;
import com.brisanor.android.le.events.BillingPurchasesRestoredEvent;
import com.brisanor.android.le.events.BillingStoreFinishedInitialisationEvent;
import com.brisanor.android.le.models.database.DaoSession;
import com.brisanor.android.le.models.database.Price;
import com.brisanor.android.le.models.database.PriceDao;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PurchaseType;
import com.brisanor.android.le.models.database.Subscription;
import com.brisanor.android.le.models.database.SubscriptionInterval;
import com.brisanor.android.le.stores.LibraryPersistentStore;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.stores.SubscriptionStore;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for in app billings.
 */
public class GooglePlayBillingStoreImpl implements IBillingStoreImpl {
    // Debug tag, for the log messages
    static final String TAG = "GooglePlayBillingStoreImpl";

    // Request code, must be >= 0
    static final int RC_REQUEST = 10001;

    /**
     * Written only by the setup callback. It stays false until setup finishes and remains false if
     * setup fails.
     */
    private boolean initialisedSuccessfully = false;

    private BillingStorePersistenceProvider persistenceProvider;
    private final Logger logger = LoggerFactory.getLogger(GooglePlayBillingStoreImpl.class);

    // The helper object
    private IabHelper billingsHelper;

    public BillingStorePersistenceProvider getPersistenceProvider() {
        return persistenceProvider;
    }

    public void setPersistenceProvider(BillingStorePersistenceProvider persistenceProvider) {
        this.persistenceProvider = persistenceProvider;
    }

    GooglePlayBillingStoreImpl() {
        billingsHelper = new IabHelper(ApplicationManager.getInstance().getApplicationContext(), null);
        billingsHelper.enableDebugLogging(true);

        // Setup is asynchronous. Calls made before this callback runs see the flag as false, so
        // callers should wait for the initialisation event.
        billingsHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    initialisedSuccessfully = true;

                } else {
                    // Oh noes, there was a problem.
                    logger.debug("Problem setting up in-app billing", result);

                    initialisedSuccessfully = false;
                }

                // Posted on both outcomes, carrying the success flag.
                EventBus.getDefault().post(new BillingStoreFinishedInitialisationEvent(result.isSuccess()));
            }
        });
    }

    /**
     * If setup has not succeeded, this returns without calling either completion method.
     */
    public void launchPurchaseFlowForPublication(final Publication publication, final BillingStore.CompletionHandler completion) {

        if (initialisedSuccessfully) {

            Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();
            final String productIdentifier = publication.getProductIdentifier();

            // RC_REQUEST is the request code the helper matches when handleActivityResult forwards
            // the activity result.
            billingsHelper.launchPurchaseFlow(currentActivity, productIdentifier,
                    RC_REQUEST,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result,
                                                          Purchase info) {

                            // already owned: take the purchase from the inventory
                            if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                                // The already-owned case is tested before isFailure because its
                                // response is not OK and would otherwise be reported as a plain
                                // failure. Instead, the owned purchase is recovered from an
                                // inventory query without SKU details and processed as if it had
                                // just been bought.
                                GooglePlayBillingStoreImpl.this.billingsHelper.queryInventoryAsync(false, null,
                                        new IabHelper.QueryInventoryFinishedListener() {
                                            @Override
                                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                                if (result.isFailure()) {
                                                    // handle error here
                                                    completion.onFailure();
                                                } else {
                                                    processPurchasedPublication(publication, inv.getPurchase(productIdentifier));
                                                    completion.onSuccess();
                                                }
                                            }
                                        });

                            }
                            else if (result.isFailure()) {
                                // handle error here
                                completion.onFailure();
                            }
                            else if (result.isSuccess()) {
                                // The local model is updated and the purchase recorded before the
                                // caller is told it succeeded.
                                processPurchasedPublication(publication, info);
                                completion.onSuccess();
                            }
                        }
                    });
        }
    }

    /**
     * Same flow as for publications, using the subscription purchase flow and the subscription's
     * product identifier.
     */
    public void launchPurchaseFlowForSubscription(final Subscription subscription, final BillingStore.CompletionHandler completion) {

        if (initialisedSuccessfully) {

            Activity currentActivity = ApplicationManager.getInstance().getCurrentActivity();

            billingsHelper.launchSubscriptionPurchaseFlow(currentActivity, subscription.getProductIdentifier(),
                    RC_REQUEST,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                                // As with publications, an already-owned subscription is recovered
                                // from the owned-items inventory instead of being reported as a
                                // failure.
                                GooglePlayBillingStoreImpl.this.billingsHelper.queryInventoryAsync(false, null,
                                        new IabHelper.QueryInventoryFinishedListener() {
                                            @Override
                                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                                if (result.isFailure()) {
                                                    // handle error here
                                                    completion.onFailure();
                                                } else {
                                                    processPurchasedSubscription(subscription, inv.getPurchase(subscription.getProductIdentifier()));
                                                    completion.onSuccess();
                                                }
                                            }
                                        });

                            }
                            else if (result.isFailure()) {
                                // handle error here
                                completion.onFailure();
                            }
                            else if (result.isSuccess()) {
                                processPurchasedSubscription(subscription, info);
                                completion.onSuccess();
                            }
                        }
                    }
            );

        }

    }

    @Override
    public void updateProductPrices(final List<String> productIdentifiers, final BillingStore.CompletionHandler completionHandler) {
        if (initialisedSuccessfully) {

            // Passing true asks the helper for SKU details for the given identifiers, which
            // updateProductPricesFromInventory reads the prices from.
            billingsHelper.queryInventoryAsync(true, productIdentifiers,
                new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isFailure()) {
                            // handle error here
                            completionHandler.onFailure();
                        } else {
                            // Prices are written before onSuccess, so the handler sees the updated
                            // rows.
                            updateProductPricesFromInventory(productIdentifiers, inv);
                            completionHandler.onSuccess();
                        }
                    }
                }
            );

        }
    }

    @Override
    public void restorePurchases(final BillingStore.CompletionHandler completion) {

        // Unlike the other operations, this query is not guarded by initialisedSuccessfully, and
        // the completion may be null.
        billingsHelper.queryInventoryAsync(false, null,
                new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isFailure()) {
                            // handle error here
                            if (completion != null) {
                                completion.onFailure();
                            }
                        } else {
                            boolean foundAnySubscription = false;
                            boolean shouldDispatchChange = false;

                            List<String> purchaseKeys = inv.getPurchaseKeys();

                            // Owned SKUs with no matching local publication or subscription are
                            // skipped and trigger no change event.
                            for (String sku : purchaseKeys) {
                                Purchase purchase = inv.getPurchase(sku);

                                // item types are the IabHelper string constants, compared by reference
                                if (purchase.getItemType() == "inapp") {
                                    Publication publication = PublicationStore.getInstance().getPublicationWithProductIdentifier(sku);
                                    if (publication != null) {
                                        processPurchasedPublication(publication, purchase);
                                        shouldDispatchChange = true;
                                    }

                                }
                                else if (purchase.getItemType() == "subs") {
                                    // Set before the lookup, so any owned subscription, even one
                                    // unknown locally, prevents the interval deletion below.
                                    foundAnySubscription = true;

                                    Subscription subscription = SubscriptionStore.getInstance().getSubscriptionWithProductIdentifier(sku);
                                    if (subscription != null) {
                                        processPurchasedSubscription(subscription, purchase);
                                        shouldDispatchChange = true;
                                    }

                                }
                            }

                            if (!foundAnySubscription) {
                                // The delete call is the left operand so that || never skips it
                                // when shouldDispatchChange is already true.
                                shouldDispatchChange = SubscriptionStore.getInstance().deleteAllSubscriptionIntervalsBecouseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK() || shouldDispatchChange;
                            }

                            // The restore event is posted only if some local record was touched or
                            // subscription intervals were removed.
                            if (shouldDispatchChange) {
                                EventBus.getDefault().post(new BillingPurchasesRestoredEvent());
                            }

                            if (completion != null) {
                                completion.onSuccess();
                            }
                        }

                    }
                });
    }

    /**
     * Returns the negation of the helper's result. For example, a result the helper consumes makes
     * it return true, so this returns false.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        return !billingsHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * For each requested identifier that has SKU details, every publication or subscription
     * sharing that identifier gets the store price. Identifiers without details leave their prices
     * untouched.
     */
    private void updateProductPricesFromInventory(List<String> productIdentifiers, Inventory inv) {
        DaoSession session = LibraryPersistentStore.getInstance().getWritableSession();

        PriceDao priceDao = LibraryPersistentStore.getInstance().getWritableSession().getPriceDao();

        for (String productIdentifier : productIdentifiers) {
            if (inv.hasDetails(productIdentifier)) {

                SkuDetails sku = inv.getSkuDetails(productIdentifier);

                // Item types are compared with equals here, not by reference as in
                // restorePurchases.
                if (sku.getType().equals(IabHelper.ITEM_TYPE_INAPP)) {
                    List<Publication> publications = PublicationStore.getInstance().getAllPublicationsWithProductIdentifier(productIdentifier, session);
                    for (Publication publication : publications) {
                        Price price = publication.getPrice();
                        // A missing Price is inserted first, then linked in both directions, and
                        // the owner is updated so the link is stored.
                        if (price == null) {
                            price = new Price();
                            priceDao.insert(price);
                            publication.setPrice(price);
                            price.setPublication(publication);
                            publication.update();
                        }

                        price.setValue(sku.getPrice());
                        // Clearing the dirty flag marks the value as just refreshed from the
                        // store.
                        price.setIsDirty(false);
                        price.update();
                    }

                }
                else if (sku.getType().equals(IabHelper.ITEM_TYPE_SUBS)) {
                    List<Subscription> subscriptions = SubscriptionStore.getInstance().
                            getAllSubscriptionsWithProductIdentifier(productIdentifier, session);

                    for (Subscription subscription : subscriptions) {
                        Price price = subscription.getPrice();
                        // Same creation and linking as for publications, applied to the
                        // subscription.
                        if (price == null) {
                            price = new Price();
                            priceDao.insert(price);
                            subscription.setPrice(price);
                            price.setSubscription(subscription);
                            subscription.update();
                        }
                        price.setValue(sku.getPrice());
                        price.setIsDirty(false);
                        price.update();
                    }
                }

            }
        }
    }

    private void processPurchasedPublication(Publication publication, Purchase purchase) {
        // Marks the publication as a market non-consumable purchase before recording the
        // transaction.
        publication.setPurchaseTypeEnum(PurchaseType.MARKET_NON_CONSUMABLE);
        publication.update();

        PurchaseInfo pi = new PurchaseInfo(purchase.getOrderId(), purchase.getSku(), purchase.getPurchaseTime(), purchase.getOriginalJson(), purchase.getSignature());
        persistenceProvider.recordPurchase(pi);
    }

    private void processPurchasedSubscription(Subscription subscription, Purchase purchase) {

        // The interval spans the whole range Date can hold, from Long.MIN_VALUE to Long.MAX_VALUE
        // milliseconds, so local date checks always fall inside it.
        Date notValidBefore = new Date(Long.MIN_VALUE);
        Date notValidAfter = new Date(Long.MAX_VALUE);

        // A new interval is added on each call.
        SubscriptionInterval interval = subscription.addSubscriptionInterval(notValidBefore, notValidAfter);
        interval.setPurchaseTypeEnum(PurchaseType.MARKET_SUBSCRIPTION);
        // Links the interval to the order id, the same identifier recordPurchase matches
        // transactions by.
        interval.setBillingTransactionIdentifier(purchase.getOrderId());
        interval.update();

        subscription.update();

        PurchaseInfo pi = new PurchaseInfo(purchase.getOrderId(), purchase.getSku(), purchase.getPurchaseTime(), purchase.getOriginalJson(), purchase.getSignature());
        persistenceProvider.recordPurchase(pi);
    }

}
