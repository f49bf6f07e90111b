/*
 * Stand-in for the Samsung in-app purchase library's PurchaseVo: the item a payment bought. The
 * stand-in store takes no payment, so it never hands one out.
 */
package com.sec.android.iap.lib.vo;

public class PurchaseVo {
	private final String itemId;
	private final String purchaseId;
	private final String purchaseDate;
	private final String jsonString;

	public PurchaseVo(String itemId, String purchaseId, String purchaseDate, String jsonString) {
		this.itemId = itemId;
		this.purchaseId = purchaseId;
		this.purchaseDate = purchaseDate;
		this.jsonString = jsonString;
	}

	public String getItemId() {
		return itemId;
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public String getPurchaseDate() {
		return purchaseDate;
	}

	public String getJsonString() {
		return jsonString;
	}
}
