/*
 * Lazily created singleton with query helpers over subscriptions and their validity intervals.
 * Reads go through the readable session of LibraryPersistentStore, while creating the print
 * subscription goes through the writable session. One private query builder backs both the count
 * and the list of market subscriptions cleared for sale, so the two always use the same filter.
 * Whether a subscription is active is decided only by whether some stored interval contains the
 * current time.
 */
package com.brisanor.android.le.stores;

import com.brisanor.android.le.models.database.DaoSession;
import com.brisanor.android.le.models.database.Subscription;
import com.brisanor.android.le.models.database.SubscriptionDao;
import com.brisanor.android.le.models.database.SubscriptionInterval;
import com.brisanor.android.le.models.database.SubscriptionIntervalDao;
import com.brisanor.android.le.models.database.SubscriptionType;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

public class SubscriptionStore {
    private static SubscriptionStore instance = null;

    protected SubscriptionStore() {

    }

    public static SubscriptionStore getInstance() {
        if (instance == null) {
            instance = new SubscriptionStore();
        }
        return instance;
    }

    public Subscription getSubscriptionWithProductIdentifier(String productIdentifier) {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        return getSubscriptionWithProductIdentifier(productIdentifier, session);
    }

    /**
     * Returns the first matching row, or null when none exists; with no ordering, which row comes
     * first among duplicates is not fixed.
     */
    public Subscription getSubscriptionWithProductIdentifier(String productIdentifier, DaoSession session) {
        SubscriptionDao subscriptionDao = session.getSubscriptionDao();
        QueryBuilder<Subscription> queryBuilder = subscriptionDao.queryBuilder();

        List<Subscription> subscriptions = queryBuilder.where(
                SubscriptionDao.Properties.ProductIdentifier.eq(productIdentifier))
                .limit(1).list();

        return (subscriptions.size() > 0 ? subscriptions.get(0) : null);
    }

    /**
     * Returns every match on the caller's session, an empty list when none.
     */
    public List<Subscription> getAllSubscriptionsWithProductIdentifier(String productIdentifier, DaoSession session) {
        QueryBuilder<Subscription> queryBuilder = session.getSubscriptionDao().queryBuilder();
        return queryBuilder.where(SubscriptionDao.Properties.ProductIdentifier.eq(productIdentifier)).list();
    }

    /**
     * Looks up the first subscription of type PRINT on the readable session; null when none.
     */
    public Subscription getPrintSubscription() {
        SubscriptionDao subscriptionDao = LibraryPersistentStore.getInstance().getReadableSession().getSubscriptionDao();
        QueryBuilder<Subscription> qb = subscriptionDao.queryBuilder();
        List<Subscription> subscriptions = qb.where(SubscriptionDao.Properties.Type.eq(SubscriptionType.PRINT.toInt())).limit(1).list();
        return (subscriptions.size() > 0 ? subscriptions.get(0) : null);
    }

    /**
     * Returns the print subscription, creating it first if it doesn't exist yet.
     *
     * @return Subscription of type SubscriptionType.PRINT
     */
    public Subscription createPrintSubscriptionIfDoesNotExists() {
        // Reuses an existing print subscription, so repeated calls do not add more PRINT rows.
        Subscription sub = getPrintSubscription();
        if (sub == null) {
            sub = new Subscription();
            sub.setTypeEnum(SubscriptionType.PRINT);

            // The entity is inserted on the writable session, which assigns its key, and is then
            // written once more with update before being returned.
            SubscriptionDao dao = LibraryPersistentStore.getInstance().getWritableSession().getSubscriptionDao();
            dao.insert(sub);
            dao.update(sub);
        }
        return sub;
    }

    public long getCountOfMarketSubscriptionsClearedForSale() {
        return getQueryBuilderForMarketSubscriptionsClearedForSale().count();
    }

    public List<Subscription> getMarketSubscriptionsClearedForSale() {
        QueryBuilder<Subscription> qb = getQueryBuilderForMarketSubscriptionsClearedForSale();
        List<Subscription> subscriptions = qb.list();
        return subscriptions;
    }

    /**
     * A new builder is made per call; market subscriptions here are any type other than PRINT that
     * is cleared for sale and not logically deleted.
     */
    private QueryBuilder<Subscription> getQueryBuilderForMarketSubscriptionsClearedForSale() {
        SubscriptionDao dao = LibraryPersistentStore.getInstance().getReadableSession().getSubscriptionDao();
        QueryBuilder<Subscription> qb = dao.queryBuilder();
        qb.where(
                SubscriptionDao.Properties.Type.notEq(SubscriptionType.PRINT.toInt()),
                SubscriptionDao.Properties.ClearedForSale.eq(true),
                SubscriptionDao.Properties.DeletedLogical.eq(false)
        );
        return qb;
    }

    public SubscriptionInterval getActiveSubscriptionIntervalForDate(Date date) {
        SubscriptionIntervalDao dao = LibraryPersistentStore.getInstance().getReadableSession().getSubscriptionIntervalDao();
        QueryBuilder<SubscriptionInterval> qb = dao.queryBuilder();
        // Both bounds are inclusive: an interval with NotValidBefore at or before the date and
        // NotValidAfter at or after it matches. The interval's subscription type is not checked,
        // and limit 1 returns an arbitrary match.
        qb.where(
                SubscriptionIntervalDao.Properties.NotValidBefore.le(date),
                SubscriptionIntervalDao.Properties.NotValidAfter.ge(date)
        );
        qb.limit(1);
        List<SubscriptionInterval> intervals = qb.list();
        return (intervals.size() > 0 ? intervals.get(0) : null);
    }

    /**
     * Tells whenever there is at least one active subscription
     *
     * @return true if there is at least one active subscription
     */
    public boolean hasActiveSubscription() {
        // Uses the current moment as the date.
        SubscriptionInterval interval = getActiveSubscriptionIntervalForDate(new Date());
        return interval != null;
    }

    public List<Subscription> getSubscriptionsForPriceUpdate() {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        SubscriptionDao dao = session.getSubscriptionDao();
        // The integer codes of ONE_WEEK and ONE_YEAR are concatenated into the SQL as an inclusive
        // type range; the LEFT JOIN keeps subscriptions without a price row, so rows with no price
        // (FK_PRICE_ID 0) or a dirty price are returned.
        Query<Subscription> query = dao.queryRawCreate(
                "LEFT JOIN PRICE P ON T.FK_PRICE_ID = P._ID WHERE (T.TYPE >= " + SubscriptionType.ONE_WEEK.toInt() +
                        ") AND (T.TYPE <= " + SubscriptionType.ONE_YEAR.toInt() +
                        ") AND ((T.FK_PRICE_ID = 0) OR (P.IS_DIRTY = 1))"
        );

        List<Subscription> subscriptions = query.list();
        return subscriptions;
    }

    /**
     * Deletes the intervals of all non-print subscriptions.
     *
     * @return true if any non-print subscription existed, false if nothing was changed
     */
    public boolean deleteAllSubscriptionIntervalsBecouseWeDidNotFoundAnyPurchasedSubscriptionWhenRestoringHACK() {
        boolean deleted = false;

        SubscriptionDao dao = LibraryPersistentStore.getInstance().getReadableSession().getSubscriptionDao();
        SubscriptionIntervalDao idao = LibraryPersistentStore.getInstance().getReadableSession().getSubscriptionIntervalDao();
        List<Subscription> existingSubscriptions = dao.queryBuilder().where(SubscriptionDao.Properties.Type.notEq(SubscriptionType.PRINT.toInt())).list();
        // The result becomes true whenever any non-print subscription exists, even if none had
        // intervals to delete. Each subscription's intervals are removed in a separate deleteInTx
        // transaction.
        if (existingSubscriptions != null && existingSubscriptions.size() > 0) {
            for (Subscription s : existingSubscriptions) {
                idao.deleteInTx(s.getIntervals());
            }
            deleted = true;
        }
        return deleted;
    }
}
