/*
 * Plain holder for one purchase record: order id, product id, purchase time, the raw JSON it was
 * built from and a signature. Only the order id can change after construction; the other values
 * are read through getters.
 */
package com.brisanor.android.le.biling.util;

public class PurchaseInfo {
	String mOrderId;

	String mProductId;

	String mOriginalJson;

	String mSignature;

	long mPurchaseTime;
	
	public PurchaseInfo(String orderId, String productId, long purchaseTime,
			String jsonPurchaseInfo, String signature) {
		this.mOrderId = orderId;
		this.mProductId = productId;
		this.mPurchaseTime = purchaseTime;
		this.mOriginalJson = jsonPurchaseInfo;
		this.mSignature = signature;
	}

	public PurchaseInfo(String orderId, String productId, long purchaseTime,
			String jsonPurchaseInfo) {
		// Delegates with a null signature, so getSignature returns null for records built this
		// way.
		this(orderId, productId, purchaseTime, jsonPurchaseInfo, null);
	}

	public String getOrderId() {
		return mOrderId;
	}

	public void setOrderId(String orderId) {
		this.mOrderId = orderId;
	}

	public String getProductId() {
		return mProductId;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}
	
	public String getOriginalJson() {
		return mOriginalJson;
	}
	
	public String getSignature() {
		return mSignature;
	}
}
