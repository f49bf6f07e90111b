/*
 * Singleton front for in-app billing: it reads a string resource to pick a store-specific backend
 * and forwards every purchase, price, restore and activity-result call to it unchanged. The
 * constructor creates one persistence provider and hands it to the backend, so purchases the
 * backend records and reads made through getPersistenceProvider use the same object. The instance
 * is created on the first getInstance call.
 */
package com.brisanor.android.le.biling;

import android.content.Intent;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.Subscription;

import java.util.List;

import sk.brisanor.android.debug.R;

public class BillingStore {
	static final String TAG = "BillingStore";

	/**
	 * Reports the outcome of one asynchronous billing operation to the caller.
	 */
	public static interface CompletionHandler {
		void onSuccess();

		void onFailure();
	}

	private BillingStorePersistenceProvider persistenceProvider;
	private static BillingStore instance = null;

	private IBillingStoreImpl mImpl;

	protected BillingStore() {
		persistenceProvider = new BillingStorePersistenceProvider();

		String implType = ApplicationManager.getInstance().getApplicationContext()
				.getString(R.string.billing_store_impl);

		// Any other resource value leaves mImpl null, so the setPersistenceProvider call below
		// throws a NullPointerException and no instance is stored.
		if (implType.equals("google-play")) {
			mImpl = new GooglePlayBillingStoreImpl();
		}
		else if (implType.equals("samsung-store")) {
			mImpl = new SamsungBillingStoreImpl();
		}

		// This must run before any delegated call, because the backend records purchases through
		// this provider.
		mImpl.setPersistenceProvider(persistenceProvider);
	}

	public static BillingStore getInstance() {
		if (instance == null) {
			instance = new BillingStore();
		}

		return instance;
	}

	public BillingStorePersistenceProvider getPersistenceProvider() {
		return persistenceProvider;
	}

	public void launchPurchaseFlowForPublication(final Publication publication,
			final CompletionHandler completion) {
		mImpl.launchPurchaseFlowForPublication(publication, completion);
	}

	public void launchPurchaseFlowForSubscription(final Subscription subscription,
			final CompletionHandler completion) {
		mImpl.launchPurchaseFlowForSubscription(subscription, completion);
	}

	public void updateProductPrices(List<String> productIdentifiers, CompletionHandler completionHandler) {
		mImpl.updateProductPrices(productIdentifiers, completionHandler);
	}

	public void restorePurchases(CompletionHandler completion) {
		mImpl.restorePurchases(completion);
	}

	/**
	 * Returns whatever the backend returns; for the Google Play backend this is the negation of
	 * the helper's own result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mImpl.handleActivityResult(requestCode, resultCode, data);
	}

}
