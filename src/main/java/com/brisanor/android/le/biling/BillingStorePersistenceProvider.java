/*
 * Keeps billing transactions in a greenDAO SQLite database at market/transactions.sqlite under the
 * app's internal files directory, opened on first use and reused through one writable session.
 * recordPurchase acts as an upsert. It matches an existing row by order id, or by the newest row
 * for the product when the purchase has no order id, and otherwise creates a row. The lookup
 * methods return the first match or null.
 */
package com.brisanor.android.le.biling;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.biling.models.BillingTransaction;
import com.brisanor.android.le.biling.models.BillingTransactionDao;
import com.brisanor.android.le.biling.models.DaoMaster;
import com.brisanor.android.le.biling.models.DaoSession;
import com.brisanor.android.le.biling.util.PurchaseInfo;

import java.util.List;

public class BillingStorePersistenceProvider {

	private DaoSession writableSession;

	/**
	 * The database is opened lazily, so callers that never touch billing data never create the
	 * file; later calls reuse the cached session.
	 */
	private DaoSession getDaoSession() {
		if (writableSession == null) {
			Context context = ApplicationManager.getInstance().getApplicationContext();
			String path = ApplicationManager.getInstance().getInternalFilesDirPath() + "/market/transactions.sqlite";
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, path, null);

			SQLiteDatabase db = helper.getWritableDatabase();
			DaoMaster daoMaster = new DaoMaster(db);

			writableSession = daoMaster.newSession();
		}

		return this.writableSession;
	}

	public void recordPurchase(PurchaseInfo purchase) {
		final BillingTransactionDao dao = getDaoSession().getBillingTransactionDao();
		BillingTransaction transaction;

		// With no order id, the newest transaction for the product is reused, and its identifier
		// is copied into the purchase so the update keeps it. For example, a purchase of product
		// "x" without an order id updates the latest "x" row.
		if (purchase.getOrderId() == null) {
			transaction = getLatestTransactionForProductIdentifier(purchase.getProductId());
            if (transaction != null) {
                purchase.setOrderId(transaction.getTransactionIdentifier());
            }
        } else {
			transaction = getTransactionWithIdentifier(purchase.getOrderId());
		}

		// A new row is inserted empty first so that it exists in the session, then filled by the
		// update below; both branches therefore end in the same update call.
		if (transaction == null) {
			transaction = new BillingTransaction();
			dao.insert(transaction);
		}

		transaction.updateWithPurchaseInfo(purchase);
		dao.update(transaction);
	}

	public BillingTransaction getTransactionWithIdentifier(String transactionIdentifier) {
		final BillingTransactionDao dao = getDaoSession().getBillingTransactionDao();

		List<BillingTransaction> list = dao.queryBuilder()
				.where(BillingTransactionDao.Properties.TransactionIdentifier.eq(transactionIdentifier))
				.limit(1)
				.list();

		// limit(1) makes the list empty or single, so an unknown identifier gives null.
		return list.size() > 0 ? list.get(0) : null;
	}

	public BillingTransaction getLatestTransactionForProductIdentifier(String productIdentifier) {
		final BillingTransactionDao dao = getDaoSession().getBillingTransactionDao();

		// Sorting by TransactionDate descending with limit(1) picks the most recent transaction
		// for the product.
		List<BillingTransaction> list = dao.queryBuilder()
				.where(BillingTransactionDao.Properties.ProductIdentifier.eq(productIdentifier))
				.orderDesc(BillingTransactionDao.Properties.TransactionDate)
				.limit(1)
				.list();

		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * Any stored row for the product counts, whatever its contents; the query checks only
	 * existence.
	 */
	public boolean hasValidTransactionForProductIdentifier(String productIdentifier) {
		final BillingTransactionDao dao = getDaoSession().getBillingTransactionDao();

		long count = dao.queryBuilder()
				.where(BillingTransactionDao.Properties.ProductIdentifier.eq(productIdentifier))
				.limit(1)
				.count();

		return count > 0;
	}

}
