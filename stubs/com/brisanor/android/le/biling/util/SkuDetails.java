/*
 * Stand-in for the Google Play in-app billing helper's SkuDetails: a product's type and its price
 * as shown to the user.
 */
package com.brisanor.android.le.biling.util;

public class SkuDetails {
	private final String type;
	private final String sku;
	private final String price;

	SkuDetails(String type, String sku, String price) {
		this.type = type;
		this.sku = sku;
		this.price = price;
	}

	public String getType() {
		return type;
	}

	/**
	 * Package-private here; public in the real class.
	 */
	String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
