/*
 * Stand-in for the Google Play in-app billing helper's Purchase: one owned item. The stand-in
 * store signs nothing, so the signature is empty.
 */
package com.brisanor.android.le.biling.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String itemType;
	private final String orderId;
	private final String sku;
	private final long purchaseTime;
	private final String originalJson;

	Purchase(String itemType, String orderId, String sku, long purchaseTime) {
		this.itemType = itemType;
		this.orderId = orderId;
		this.sku = sku;
		this.purchaseTime = purchaseTime;
		try {
			// Lacks the store's packageName, developerPayload and purchaseToken fields.
			this.originalJson = new JSONObject().put("orderId", orderId).put("productId", sku)
					.put("purchaseTime", purchaseTime).put("purchaseState", 0).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** ITEM_TYPE_INAPP or ITEM_TYPE_SUBS (the constants themselves). */
	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return "";
	}
}
