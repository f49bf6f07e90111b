/*
 * Maps SubscriptionInterval objects to the SUBSCRIPTION_INTERVAL table and runs the query behind
 * Subscription.getIntervals. AbstractDao calls bindValues to fill insert and update statements,
 * readKey and the readEntity methods to build entities from rows, updateKeyAfterInsert to store
 * the generated id, and attachEntity to give each loaded or inserted entity this DAO's session.
 * The two validity dates are stored as epoch milliseconds, and every column besides _id may be
 * NULL. The relation query is built once, on first use, and then shared by all threads.
 */
package com.brisanor.android.le.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table SUBSCRIPTION_INTERVAL.
*/
public class SubscriptionIntervalDao extends AbstractDao<SubscriptionInterval, Long> {

    public static final String TABLENAME = "SUBSCRIPTION_INTERVAL";

    /**
     * Properties of entity SubscriptionInterval.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals fix each column's position for createTable, binding (ordinal + 1) and cursor
         * reads.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NotValidBefore = new Property(1, java.util.Date.class, "notValidBefore", false, "NOT_VALID_BEFORE");
        public final static Property NotValidAfter = new Property(2, java.util.Date.class, "notValidAfter", false, "NOT_VALID_AFTER");
        public final static Property PurchaseType = new Property(3, Integer.class, "purchaseType", false, "PURCHASE_TYPE");
        public final static Property BillingTransactionIdentifier = new Property(4, String.class, "billingTransactionIdentifier", false, "BILLING_TRANSACTION_IDENTIFIER");
        public final static Property Fk_subscription_id = new Property(5, Long.class, "fk_subscription_id", false, "FK_SUBSCRIPTION_ID");
    };

    /**
     * Passed to each attached entity; null with the one-argument constructor, which leaves
     * entities detached.
     */
    private DaoSession daoSession;

    /**
     * Built lazily under this DAO's lock by _querySubscription_Intervals and reused for every
     * later call.
     */
    private Query<SubscriptionInterval> subscription_IntervalsQuery;

    public SubscriptionIntervalDao(DaoConfig config) {
        super(config);
    }
    
    public SubscriptionIntervalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SUBSCRIPTION_INTERVAL' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NOT_VALID_BEFORE' INTEGER," + // 1: notValidBefore
                "'NOT_VALID_AFTER' INTEGER," + // 2: notValidAfter
                "'PURCHASE_TYPE' INTEGER," + // 3: purchaseType
                "'BILLING_TRANSACTION_IDENTIFIER' TEXT," + // 4: billingTransactionIdentifier
                "'FK_SUBSCRIPTION_ID' INTEGER);"); // 5: fk_subscription_id
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBSCRIPTION_INTERVAL__id ON SUBSCRIPTION_INTERVAL" +
                " (_id);");
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SubscriptionInterval entity) {
        // Clears values left over from the previous entity, so null fields are stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.util.Date notValidBefore = entity.getNotValidBefore();
        if (notValidBefore != null) {
            // Epoch milliseconds; a null Date leaves the column NULL, which readEntity turns back
            // into null.
            stmt.bindLong(2, notValidBefore.getTime());
        }
 
        java.util.Date notValidAfter = entity.getNotValidAfter();
        if (notValidAfter != null) {
            stmt.bindLong(3, notValidAfter.getTime());
        }
 
        Integer purchaseType = entity.getPurchaseType();
        if (purchaseType != null) {
            // The PurchaseType code, as set through setPurchaseTypeEnum.
            stmt.bindLong(4, purchaseType);
        }
 
        String billingTransactionIdentifier = entity.getBillingTransactionIdentifier();
        if (billingTransactionIdentifier != null) {
            stmt.bindString(5, billingTransactionIdentifier);
        }
 
        Long fk_subscription_id = entity.getFk_subscription_id();
        if (fk_subscription_id != null) {
            stmt.bindLong(6, fk_subscription_id);
        }
    }

    @Override
    protected void attachEntity(SubscriptionInterval entity) {
        super.attachEntity(entity);
        // Without the session, the entity's getSubscription and update would throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SubscriptionInterval readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so NULL values come back as null fields.
        SubscriptionInterval entity = new SubscriptionInterval( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // notValidBefore
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // notValidAfter
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // purchaseType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // billingTransactionIdentifier
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // fk_subscription_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SubscriptionInterval entity, int offset) {
        // Refreshes an existing instance in place, with the same column layout as the constructor
        // form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNotValidBefore(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setNotValidAfter(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setPurchaseType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setBillingTransactionIdentifier(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFk_subscription_id(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SubscriptionInterval entity, long rowId) {
        // Writing the generated row id into the entity lets its later update calls find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SubscriptionInterval entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class refresh existing instances through the in-place
        // readEntity.
        return true;
    }
    
    /** Internal query to resolve the "intervals" to-many relationship of Subscription. */
    public List<SubscriptionInterval> _querySubscription_Intervals(Long fk_subscription_id) {
        // The lock covers only the lazy build, so a single Query is created even when several
        // threads arrive at once.
        synchronized (this) {
            if (subscription_IntervalsQuery == null) {
                QueryBuilder<SubscriptionInterval> queryBuilder = queryBuilder();
                // null is a placeholder; the real value is set on each call through parameter 0,
                // the only condition of the query.
                queryBuilder.where(Properties.Fk_subscription_id.eq(null));
                subscription_IntervalsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own query instance, so setting the
        // parameter here does not change a query another thread is running.
        Query<SubscriptionInterval> query = subscription_IntervalsQuery.forCurrentThread();
        query.setParameter(0, fk_subscription_id);
        // Returns every matching interval in no defined order; an id with no intervals yields an
        // empty list.
        return query.list();
    }

}
