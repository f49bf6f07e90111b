/*
 * Stand-in for the Samsung in-app purchase library's InboxVo: an owned item, its type ("01" an
 * issue, "02" a subscription), its purchase id, when it was bought ("yyyy.MM.dd HH:mm:ss") and
 * the record as JSON.
 */
package com.sec.android.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxVo {
	private final String itemId;
	private final String type;
	private final String purchaseId;
	private final String purchaseDate;
	private final String jsonString;

	public InboxVo(String itemId, String type, String purchaseId, String purchaseDate) {
		this.itemId = itemId;
		this.type = type;
		this.purchaseId = purchaseId;
		this.purchaseDate = purchaseDate;
		try {
			this.jsonString = new JSONObject().put("itemId", itemId).put("type", type)
					.put("purchaseId", purchaseId).put("purchaseDate", purchaseDate).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getItemId() {
		return itemId;
	}

	public String getType() {
		return type;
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
