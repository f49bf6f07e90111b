/*
 * Connects the app's billing store to the Samsung in-app purchase helper. It buys a publication or
 * subscription, restores past purchases from the purchase inbox, and refreshes stored prices from
 * the item list. Each public operation first needs an item group id read from a string resource,
 * and without it the completion handler fails at once. Helper results arrive in listener
 * callbacks, where a successful purchase is written to the local publication or subscription and
 * then passed as a PurchaseInfo to the persistence provider, so that provider must be set before a
 * purchase completes. Restore also clears subscription intervals when the inbox holds no
 * subscription, and it posts an event when anything changed.
 */
package com.brisanor.android.le.biling;

import android.content.Context;
import android.content.Intent;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.biling.util.PurchaseInfo;
import com.brisanor.android.le.events.BillingPurchasesRestoredEvent;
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
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamsungBillingStoreImpl implements IBillingStoreImpl {
    private static final String TAG = "SamsungBillingStoreImpl";
    private static final int MODE = 0;
    /**
     * Format of the store's purchase dates, parsed with Locale.US so month and day fields do not
     * depend on the device locale.
     */
    private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";

    /**
     * Set through setPersistenceProvider; every successful purchase path calls recordPurchase on
     * it.
     */
    private BillingStorePersistenceProvider mProvider;
    private SamsungIapHelper mBillingsHelper;
    /**
     * Stays null when the resource is missing; launchPurchaseFlowForPublication,
     * launchPurchaseFlowForSubscription, updateProductPrices and restorePurchases then call
     * onFailure without contacting the store.
     */
    private String mItemGroupId = null;
    private final Logger logger = LoggerFactory.getLogger(SamsungBillingStoreImpl.class);

    SamsungBillingStoreImpl() {
        Context ctx = ApplicationManager.getInstance().getApplicationContext();
        mBillingsHelper = SamsungIapHelper.getInstance(ctx, MODE);

        // The group id is looked up by resource name at runtime, so a build without a
        // samsung_store_group_id string still runs; getIdentifier returns 0 when the name is not
        // found, and that leaves the id null.
        int resId = ctx.getResources().getIdentifier("samsung_store_group_id", "string", ctx.getPackageName());
        if (resId != 0) {
            mItemGroupId = ctx.getResources().getString(resId);
        }
    }

    @Override
    public BillingStorePersistenceProvider getPersistenceProvider() {
        return mProvider;
    }

    @Override
    public void setPersistenceProvider(BillingStorePersistenceProvider persistenceProvider) {
        mProvider = persistenceProvider;
    }

    @Override
    public void launchPurchaseFlowForPublication(final Publication publication, final BillingStore.CompletionHandler completion) {
        final String productIdentifier = publication.getProductIdentifier();
        if (mItemGroupId == null) {
            completion.onFailure();
        } else {
            // The outcome arrives in onPayment, and each branch below ends with exactly one call
            // to the completion handler, either directly or from the nested inbox lookup.
            mBillingsHelper.startPayment(mItemGroupId, productIdentifier, true, new OnPaymentListener() {
                @Override
                public void onPayment(ErrorVo _errorVO, PurchaseVo _purchaseVO) {
                    // -1003: item already purchased, look it up in the inbox instead
                    if (_errorVO.getErrorCode() == -1003) {
                        // Reads the group's whole inbox over a fixed date window and looks for
                        // this product, so a repeat purchase still marks the publication as owned
                        // locally.
                        mBillingsHelper.getItemInboxList(mItemGroupId, 1, Integer.MAX_VALUE, "20000101", "20300101", new OnGetInboxListener() {
                            @Override
                            public void onGetItemInbox(ErrorVo _errorVO, ArrayList<InboxVo> _inboxList) {
                                if (_errorVO.getErrorCode() != 0) {
                                    logger.debug(_errorVO.getErrorString());
                                    completion.onFailure();
                                } else {
                                    // Takes the first inbox entry whose item id equals the product
                                    // identifier; no match means failure.
                                    InboxVo item = getInboxVOForProduct(productIdentifier, _inboxList);
                                    if (item == null) {
                                        completion.onFailure();
                                    } else {
                                        processPurchasedPublication(publication, item);
                                        completion.onSuccess();
                                    }
                                }
                            }
                        });
                    } else if (_errorVO.getErrorCode() != 0) {
                        logger.debug(_errorVO.getErrorString());
                        completion.onFailure();
                    } else {
                        // The handler reports success only after the publication is saved and the
                        // purchase recorded.
                        processPurchasedPublication(publication, _purchaseVO);
                        completion.onSuccess();
                    }
                }
            });
        }
    }

    @Override
    public void launchPurchaseFlowForSubscription(final Subscription subscription, final BillingStore.CompletionHandler completion) {
        final String productIdentifier = subscription.getProductIdentifier();
        if (mItemGroupId == null) {
            completion.onFailure();
        } else {
            mBillingsHelper.startPayment(mItemGroupId, productIdentifier, true, new OnPaymentListener() {
                @Override
                public void onPayment(ErrorVo _errorVO, PurchaseVo _purchaseVO) {
                    // -1003: subscription already purchased, look it up in the inbox instead
                    if (_errorVO.getErrorCode() == -1003) {
                        mBillingsHelper.getItemInboxList(mItemGroupId, 1, Integer.MAX_VALUE, "20000101", "20300101", new OnGetInboxListener() {
                            @Override
                            public void onGetItemInbox(ErrorVo _errorVO, ArrayList<InboxVo> _inboxList) {
                                // An inbox error and a missing product both end as a null item, so
                                // both take the failure branch and log the error string.
                                InboxVo item = _errorVO.getErrorCode() != 0 ? null : getInboxVOForProduct(productIdentifier, _inboxList);
                                if (item == null) {
                                    logger.debug(_errorVO.getErrorString());
                                    completion.onFailure();
                                } else {
                                    processPurchasedSubscription(subscription, item);
                                    completion.onSuccess();
                                }
                            }
                        });
                    } else if (_errorVO.getErrorCode() != 0) {
                        logger.debug(_errorVO.getErrorString());
                        completion.onFailure();
                    } else {
                        // The payment's purchase id becomes the PurchaseInfo order id, which later
                        // becomes the interval's transaction identifier; the date goes through
                        // purchaseTime.
                        processPurchasedSubscription(subscription, new PurchaseInfo(_purchaseVO.getPurchaseId(), _purchaseVO.getItemId(), purchaseTime(_purchaseVO.getPurchaseDate()), _purchaseVO.getJsonString()));
                        completion.onSuccess();
                    }
                }
            });
        }
    }

    @Override
    public void updateProductPrices(final List<String> productIdentifiers, final BillingStore.CompletionHandler completionHandler) {
        if (mItemGroupId == null) {
            completionHandler.onFailure();
        } else {
            // Requests the group's items from index 1 up to Integer.MAX_VALUE in one call; the
            // remaining arguments are passed as given.
            mBillingsHelper.getItemList(mItemGroupId, 1, Integer.MAX_VALUE, "10", 0, new OnGetItemListener() {
                @Override
                public void onGetItem(ErrorVo _errorVO, ArrayList<ItemVo> _itemList) {
                    if (_errorVO.getErrorCode() != 0) {
                        logger.debug(_errorVO.getErrorString());
                        completionHandler.onFailure();
                    } else {
                        // Prices are written to the database before success is reported.
                        updateProductPricesFromInventory(productIdentifiers, _itemList);
                        completionHandler.onSuccess();
                    }
                }
            });
        }
    }

    @Override
    public void restorePurchases(final BillingStore.CompletionHandler completion) {
        if (mItemGroupId == null) {
            completion.onFailure();
            return;
        }
        // Reads every inbox entry for the group; nothing is bought here, only local records are
        // brought in line with the inbox.
        mBillingsHelper.getItemInboxList(mItemGroupId, 1, Integer.MAX_VALUE, "20000101", "20300101", new OnGetInboxListener() {
            @Override
            public void onGetItemInbox(ErrorVo _errorVO, ArrayList<InboxVo> _inboxList) {
                if (_errorVO.getErrorCode() != 0) {
                    logger.debug(_errorVO.getErrorString());
                    completion.onFailure();
                } else {
                    boolean foundAnySubscription = false;
                    boolean shouldDispatchChange = false;
                    // Entries of type "01" are matched to publications and entries of type "02" to
                    // subscriptions. Entries of any other type, or whose product is not stored
                    // locally, are skipped and do not count as a change.
                    for (InboxVo ivo : _inboxList) {
                        String productIdentifier = ivo.getItemId();
                        if ("01".equals(ivo.getType())) {
                            Publication publication = PublicationStore.getInstance().getPublicationWithProductIdentifier(productIdentifier);
                            if (publication != null) {
                                processPurchasedPublication(publication, ivo);
                                shouldDispatchChange = true;
                            }
                        } else if ("02".equals(ivo.getType())) {
                            // Set for any "02" entry even when no local subscription matches,
                            // which keeps the intervals from being cleared below.
                            foundAnySubscription = true;
                            Subscription subscription = SubscriptionStore.getInstance().getSubscriptionWithProductIdentifier(productIdentifier);
                            if (subscription != null) {
                                processPurchasedSubscription(subscription, ivo);
                                shouldDispatchChange = true;
                            }
                        }
                    }
                    if (!foundAnySubscription) {
                        // The delete call sits left of the || so it always runs; its boolean
                        // result says whether anything was removed, and a change found earlier in
                        // the loop is kept either way.
                        shouldDispatchChange = SubscriptionStore.getInstance().deleteAllSubscriptionIntervalsBecouseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK() || shouldDispatchChange;
                    }

                    // One event is posted for the whole restore, and only when some local record
                    // changed.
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

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Reports every activity result as handled without reading it.
        return true;
    }


    /**
     * Marks the publication as a Samsung non-consumable purchase and saves it before the purchase
     * is recorded with the provider.
     */
    private void processPurchasedPublication(Publication publication, PurchaseVo purchaseVO) {
        publication.setPurchaseTypeEnum(PurchaseType.SAMSUNG_NON_CONSUMABLE);
        publication.update();

        String dts = purchaseVO.getPurchaseDate();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        Date date;
        try {
            // A date that fails to parse falls back to the current time, so a bad date never stops
            // the purchase from being recorded.
            date = sdf.parse(dts);
        } catch (ParseException e) {
            date = new Date();
        }

        PurchaseInfo pi = new PurchaseInfo(purchaseVO.getPurchaseId(), purchaseVO.getItemId(), date.getTime(), purchaseVO.getJsonString());
        mProvider.recordPurchase(pi);
    }

    private void processPurchasedPublication(Publication publication, InboxVo inboxVO) {
        publication.setPurchaseTypeEnum(PurchaseType.SAMSUNG_NON_CONSUMABLE);
        publication.update();

        String dts = inboxVO.getPurchaseDate();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        Date date;
        try {
            date = sdf.parse(dts);
        } catch (ParseException e) {
            date = new Date();
        }

        // Inbox entries for publications are recorded with a null order id, whereas the payment
        // path passes the purchase id.
        PurchaseInfo pi = new PurchaseInfo(null, inboxVO.getItemId(), date.getTime(), inboxVO.getJsonString());
        mProvider.recordPurchase(pi);
    }

    private void processPurchasedSubscription(Subscription subscription, InboxVo inboxVO) {
        // Keeps the inbox purchase id as the order id and converts the date through purchaseTime
        // before sharing the PurchaseInfo path.
        processPurchasedSubscription(subscription, new PurchaseInfo(inboxVO.getPurchaseId(), inboxVO.getItemId(), purchaseTime(inboxVO.getPurchaseDate()), inboxVO.getJsonString()));
    }

    /** Stores an interval of the subscription, as long as it is owned, under the purchase's id. */
    private void processPurchasedSubscription(Subscription subscription, PurchaseInfo pi) {
        // The interval runs from the smallest to the largest Date, so it covers every moment and
        // carries no expiry of its own.
        SubscriptionInterval interval = subscription.addSubscriptionInterval(new Date(Long.MIN_VALUE), new Date(Long.MAX_VALUE));
        interval.setPurchaseTypeEnum(PurchaseType.SAMSUNG_SUBSCRIPTION);
        // The order id ties the interval to the purchase recorded below.
        interval.setBillingTransactionIdentifier(pi.getOrderId());
        interval.update();

        // The interval is saved before its subscription, and both are saved before recordPurchase.
        subscription.update();

        mProvider.recordPurchase(pi);
    }

    /** The store's purchase date ("yyyy.MM.dd HH:mm:ss") in milliseconds; now when it can't be read. */
    private static long purchaseTime(String purchaseDate) {
        try {
            // A new formatter is built on every call, so no SimpleDateFormat instance, a class
            // that is not thread-safe, is shared between calls.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(purchaseDate).getTime();
        } catch (ParseException e) {
            return new Date().getTime();
        }
    }

    private void updateProductPricesFromInventory(List<String> productIdentifiers, ArrayList<ItemVo> items) {
        // Publication and subscription lookups run against the writable session, so the new Price
        // rows and links are written through it.
        DaoSession session = LibraryPersistentStore.getInstance().getWritableSession();
        PriceDao priceDao = LibraryPersistentStore.getInstance().getWritableSession().getPriceDao();
        for (ItemVo item: items) {
            String productIdentifier = item.getItemId();
            Price price;
            // Each local publication that shares the product id receives the same price string.
            if (item.getType().equals("01")) {
                List<Publication> publications = PublicationStore.getInstance().getAllPublicationsWithProductIdentifier(productIdentifier, session);
                for (Publication publication: publications) {
                    price = publication.getPrice();
                    // A missing Price is inserted first so it has a key, then linked both ways,
                    // and its owner is saved before the value is set.
                    if (price == null) {
                        price = new Price();
                        priceDao.insert(price);
                        publication.setPrice(price);
                        price.setPublication(publication);
                        publication.update();
                    }
                    // Stores the store's formatted price string as given and clears the dirty flag
                    // to mark it as fresh from the store.
                    price.setValue(item.getItemPriceString());
                    price.setIsDirty(false);
                    price.update();
                }
            } else if (item.getType().equals("02")) {
                // Subscriptions go through the same steps as publications, keyed by the same
                // product identifier.
                List<Subscription> subscriptions = SubscriptionStore.getInstance().getAllSubscriptionsWithProductIdentifier(productIdentifier, session);
                for (Subscription subscription: subscriptions) {
                    price = subscription.getPrice();
                    if (price == null) {
                        price = new Price();
                        priceDao.insert(price);
                        subscription.setPrice(price);
                        price.setSubscription(subscription);
                        subscription.update();
                    }
                    price.setValue(item.getItemPriceString());
                    price.setIsDirty(false);
                    price.update();
                }
            }
        }
    }

    /**
     * Scans the list in order and returns the first match, so duplicate item ids resolve to the
     * earliest entry; an empty inbox returns null.
     */
    private InboxVo getInboxVOForProduct(String productIdentifier, ArrayList<InboxVo> inbox) {
        for (InboxVo vo: inbox) {
            if (vo.getItemId().equals(productIdentifier)) {
                return vo;
            }
        }
        return null;
    }
}
