/*
 * Contract for a store-specific billing backend that BillingStore selects and delegates to.
 * BillingStore passes in the shared persistence provider right after construction.
 */
package com.brisanor.android.le.biling;

import android.content.Intent;

import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.Subscription;

import java.util.List;

public interface IBillingStoreImpl {

    BillingStorePersistenceProvider getPersistenceProvider();

    void setPersistenceProvider(BillingStorePersistenceProvider provider);

    void launchPurchaseFlowForPublication(final Publication publication, final BillingStore.CompletionHandler completion);

    void launchPurchaseFlowForSubscription(final Subscription subscription, final BillingStore.CompletionHandler completion);

    void updateProductPrices(final List<String> productIdentifiers, final BillingStore.CompletionHandler completionHandler);

    void restorePurchases(BillingStore.CompletionHandler completion);

    /**
     * BillingStore returns this value to its caller unchanged.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
