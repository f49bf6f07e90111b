/*
 * Stand-in for the Samsung in-app purchase library's ItemVo: an item on sale, its type ("01" an
 * issue, "02" a subscription) and its price as shown.
 */
package com.sec.android.iap.lib.vo;

public class ItemVo {
	private final String itemId;
	private final String type;
	private final String itemPriceString;

	public ItemVo(String itemId, String type, String itemPriceString) {
		this.itemId = itemId;
		this.type = type;
		this.itemPriceString = itemPriceString;
	}

	public String getItemId() {
		return itemId;
	}

	public String getType() {
		return type;
	}

	public String getItemPriceString() {
		return itemPriceString;
	}
}
