/*
 * Stand-in for the Samsung in-app purchase library's SamsungIapHelper, which talks to the Samsung
 * store app. There is no store here: this one knows the items and prices it is given per item
 * group (putItem), owns nothing, and every payment ends unpaid (canceled). Only a test's own call
 * (giveOwnedItemForTest) makes an item owned; paying for it then answers "already purchased"
 * (-1003) and the inbox holds it. Results come back on the main looper.
 */
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SamsungIapHelper {
	private static final int ERROR_NONE = 0;
	private static final int ERROR_PAYMENT_CANCELED = 1;
	private static final int ERROR_ITEM_NOT_FOUND = -1;
	private static final int ERROR_ALREADY_PURCHASED = -1003;
	private static final String ALL_ITEM_TYPES = "10";
	private static final String PURCHASE_DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";

	private static SamsungIapHelper instance;
	/** items on sale by group id, then item id */
	private static final Map<String, Map<String, ItemVo>> items = new LinkedHashMap<String, Map<String, ItemVo>>();
	/** owned items by group id, then item id */
	private static final Map<String, Map<String, InboxVo>> inbox = new LinkedHashMap<String, Map<String, InboxVo>>();

	private SamsungIapHelper() {
	}

	/**
	 * The context and mode are ignored, so the store behaves as described above whatever mode is
	 * given; in the library, mode chooses commercial or test operation.
	 */
	public static SamsungIapHelper getInstance(Context context, int mode) {
		if (instance == null) {
			instance = new SamsungIapHelper();
		}
		return instance;
	}

	/** Puts an item on sale in a group: type "01" an issue, "02" a subscription, price as shown. */
	public static void putItem(String groupId, String itemId, String type, String priceString) {
		group(items, groupId).put(itemId, new ItemVo(itemId, type, priceString));
	}

	/** Test only: this device owns the item (put on sale before), bought now under the purchase id. */
	public static void giveOwnedItemForTest(String groupId, String itemId, String purchaseId) {
		ItemVo item = group(items, groupId).get(itemId);
		if (item == null) {
			throw new IllegalArgumentException("Not on sale: " + groupId + "/" + itemId);
		}
		String date = new SimpleDateFormat(PURCHASE_DATE_FORMAT, Locale.US).format(new Date());
		group(inbox, groupId).put(itemId, new InboxVo(itemId, item.getType(), purchaseId, date));
	}

	/** Test only: nothing on sale, nothing owned. */
	public static void resetForTest() {
		items.clear();
		inbox.clear();
	}

	/** No payment screen is shown and nothing is paid: the payment ends without a purchase. */
	public void startPayment(String itemGroupId, String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
		// showSuccessDialog is ignored because no payment succeeds here, whereas the library shows
		// its own success dialog when asked.
		final ErrorVo error;
		if (!group(items, itemGroupId).containsKey(itemId)) {
			error = new ErrorVo(ERROR_ITEM_NOT_FOUND, "Item not found: " + itemId);
		} else if (group(inbox, itemGroupId).containsKey(itemId)) {
			error = new ErrorVo(ERROR_ALREADY_PURCHASED, "Already purchased: " + itemId);
		} else {
			error = new ErrorVo(ERROR_PAYMENT_CANCELED, "Payment canceled: " + itemId);
		}
		post(new Runnable() {
			public void run() {
				listener.onPayment(error, null);
			}
		});
	}

	/** Owned items of the group bought from startDate to endDate ("yyyyMMdd"), numbers startNum..endNum (from 1). */
	public void getItemInboxList(String itemGroupId, int startNum, int endNum, String startDate, String endDate, final OnGetInboxListener listener) {
		SimpleDateFormat in = new SimpleDateFormat(PURCHASE_DATE_FORMAT, Locale.US);
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
		List<InboxVo> found = new ArrayList<InboxVo>();
		for (InboxVo vo : group(inbox, itemGroupId).values()) {
			String bought;
			try {
				bought = day.format(in.parse(vo.getPurchaseDate()));
			} catch (java.text.ParseException e) {
				throw new IllegalStateException(e);
			}
			if (bought.compareTo(startDate) >= 0 && bought.compareTo(endDate) <= 0) {
				found.add(vo);
			}
		}
		final ArrayList<InboxVo> list = range(found, startNum, endNum);
		post(new Runnable() {
			public void run() {
				listener.onGetItemInbox(new ErrorVo(ERROR_NONE, ""), list);
			}
		});
	}

	/** Items on sale in the group of itemType ("10" = all types), numbers startNum..endNum (from 1). */
	public void getItemList(String itemGroupId, int startNum, int endNum, String itemType, int mode, final OnGetItemListener listener) {
		List<ItemVo> found = new ArrayList<ItemVo>();
		for (ItemVo vo : group(items, itemGroupId).values()) {
			if (ALL_ITEM_TYPES.equals(itemType) || vo.getType().equals(itemType)) {
				found.add(vo);
			}
		}
		final ArrayList<ItemVo> list = range(found, startNum, endNum);
		post(new Runnable() {
			public void run() {
				listener.onGetItem(new ErrorVo(ERROR_NONE, ""), list);
			}
		});
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static <T> Map<String, T> group(Map<String, Map<String, T>> groups, String groupId) {
		Map<String, T> group = groups.get(groupId);
		if (group == null) {
			group = new LinkedHashMap<String, T>();
			groups.put(groupId, group);
		}
		return group;
	}

	private static <T> ArrayList<T> range(List<T> list, int startNum, int endNum) {
		int from = Math.max(startNum - 1, 0);
		int to = Math.min(endNum, list.size());
		return from < to ? new ArrayList<T>(list.subList(from, to)) : new ArrayList<T>();
	}
}
