/*
 * Stand-in for the Google Play in-app billing helper (IabHelper), which talks to the Play store app.
 * There is no store here: this one knows the products and prices it is given (putProduct), owns
 * nothing, and every purchase flow ends unpaid (user canceled). Only a test's own call
 * (giveOwnedItemForTest) makes an item owned; buying it then answers "already owned" and the
 * inventory holds its purchase. Results come back on the main looper, as the helper's do.
 */
package com.brisanor.android.le.biling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	private static final String TAG = "IabHelper";

	/** products on sale, by SKU */
	private static final Map<String, SkuDetails> products = new LinkedHashMap<String, SkuDetails>();
	/** purchases this device owns, by SKU */
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	private boolean debugLogging;

	/** Nothing is signed here, so there is nothing to verify with the key. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Puts a product on sale: itemType is ITEM_TYPE_INAPP or ITEM_TYPE_SUBS, price as shown. */
	public static void putProduct(String sku, String itemType, String price) {
		String type = ITEM_TYPE_SUBS.equals(itemType) ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
		products.put(sku, new SkuDetails(type, sku, price));
	}

	/** Test only: this device owns the product sku (put on sale before) under the order id. */
	public static void giveOwnedItemForTest(String sku, String orderId) {
		SkuDetails details = products.get(sku);
		if (details == null) {
			throw new IllegalArgumentException("Not on sale: " + sku);
		}
		owned.put(sku, new Purchase(details.getType(), orderId, sku, System.currentTimeMillis()));
	}

	/** Test only: no products, nothing owned. */
	public static void resetForTest() {
		products.clear();
		owned.clear();
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup always succeeds here; the real helper reports a failure when the device has no
		// billing service.
		final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		post(new Runnable() {
			public void run() {
				log("setup: " + result);
				listener.onIabSetupFinished(result);
			}
		});
	}

	/**
	 * Neither flow checks that setup finished or that no other flow is running, where the real
	 * helper throws; act and requestCode are ignored.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launch(sku, ITEM_TYPE_INAPP, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launch(sku, ITEM_TYPE_SUBS, listener);
	}

	/** No store screen is shown and nothing is paid: the flow ends without a purchase. */
	private void launch(String sku, String itemType, final OnIabPurchaseFinishedListener listener) {
		SkuDetails details = products.get(sku);
		final IabResult result;
		if (details == null || !details.getType().equals(itemType)) {
			result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku);
		} else if (owned.containsKey(sku)) {
			result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku);
		} else {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled: " + sku);
		}
		post(new Runnable() {
			public void run() {
				log("purchase: " + result);
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	/** The owned purchases, and with querySkuDetails the details of them and of moreSkus on sale. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		for (Purchase purchase : owned.values()) {
			inv.addPurchase(purchase);
			if (querySkuDetails) {
				inv.addSkuDetails(products.get(purchase.getSku()));
			}
		}
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				if (products.containsKey(sku)) {
					inv.addSkuDetails(products.get(sku));
				}
			}
		}
		final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		post(new Runnable() {
			public void run() {
				log("inventory: " + result);
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/** No store activity is started here, so no activity result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private void log(String message) {
		if (debugLogging) {
			Log.d(TAG, message);
		}
	}
}
