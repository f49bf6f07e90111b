/*
 * Maps BillingTransaction objects to rows of the BILLING_TRANSACTION SQLite table through
 * greenDAO's AbstractDao. It creates and drops the table, binds an entity's fields to an insert or
 * update statement, and rebuilds entities from a cursor. Column positions follow the Properties
 * ordinals throughout. Dates are stored as epoch milliseconds and null fields as SQL NULL, and the
 * Long id is the primary key, filled from the row id after an insert.
 */
package com.brisanor.android.le.biling.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "BILLING_TRANSACTION".
*/
public class BillingTransactionDao extends AbstractDao<BillingTransaction, Long> {

    public static final String TABLENAME = "BILLING_TRANSACTION";

    /**
     * Properties of entity BillingTransaction.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 6 must match the column order in createTable, the bind indices (ordinal
         * plus one) and the cursor offsets in readEntity; only Id is marked as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ProductIdentifier = new Property(1, String.class, "productIdentifier", false, "PRODUCT_IDENTIFIER");
        public final static Property TransactionDate = new Property(2, Date.class, "transactionDate", false, "TRANSACTION_DATE");
        public final static Property ExpirationDate = new Property(3, Date.class, "expirationDate", false, "EXPIRATION_DATE");
        public final static Property TransactionIdentifier = new Property(4, String.class, "transactionIdentifier", false, "TRANSACTION_IDENTIFIER");
        public final static Property TransactionReceipt = new Property(5, String.class, "transactionReceipt", false, "TRANSACTION_RECEIPT");
        public final static Property TransactionSignature = new Property(6, String.class, "transactionSignature", false, "TRANSACTION_SIGNATURE");
    };


    public BillingTransactionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * DaoSession uses this form and passes itself as the owning session.
     */
    public BillingTransactionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, both the table and index statements leave an existing schema
        // untouched.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite assign increasing ids that are not reused whenever the id
        // column is left unbound.
        db.execSQL("CREATE TABLE " + constraint + "'BILLING_TRANSACTION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'PRODUCT_IDENTIFIER' TEXT," + // 1: productIdentifier
                "'TRANSACTION_DATE' INTEGER," + // 2: transactionDate
                "'EXPIRATION_DATE' INTEGER," + // 3: expirationDate
                "'TRANSACTION_IDENTIFIER' TEXT," + // 4: transactionIdentifier
                "'TRANSACTION_RECEIPT' TEXT," + // 5: transactionReceipt
                "'TRANSACTION_SIGNATURE' TEXT);"); // 6: transactionSignature
        // Adds a separate index on _id, which is already the primary key.
        db.execSQL("CREATE INDEX " + constraint + "IDX_BILLING_TRANSACTION__id ON BILLING_TRANSACTION" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BILLING_TRANSACTION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BillingTransaction entity) {
        // The statement is reused across entities, so clearing first makes each skipped null field
        // bind as NULL instead of keeping a previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based, so the id at ordinal 0 binds at index 1; a null id stays
            // unbound and SQLite picks the key.
            stmt.bindLong(1, id);
        }
 
        String productIdentifier = entity.getProductIdentifier();
        if (productIdentifier != null) {
            stmt.bindString(2, productIdentifier);
        }
 
        Date transactionDate = entity.getTransactionDate();
        if (transactionDate != null) {
            // Dates are bound as milliseconds since the epoch; for example, a Date at 1000 ms
            // binds as 1000.
            stmt.bindLong(3, transactionDate.getTime());
        }
 
        Date expirationDate = entity.getExpirationDate();
        if (expirationDate != null) {
            stmt.bindLong(4, expirationDate.getTime());
        }
 
        String transactionIdentifier = entity.getTransactionIdentifier();
        if (transactionIdentifier != null) {
            stmt.bindString(5, transactionIdentifier);
        }
 
        String transactionReceipt = entity.getTransactionReceipt();
        if (transactionReceipt != null) {
            stmt.bindString(6, transactionReceipt);
        }
 
        String transactionSignature = entity.getTransactionSignature();
        if (transactionSignature != null) {
            stmt.bindString(7, transactionSignature);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so the id sits at offset
        // + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BillingTransaction readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because getLong on a NULL column returns 0 and
        // would turn a missing date into the epoch.
        BillingTransaction entity = new BillingTransaction( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // productIdentifier
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // transactionDate
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // expirationDate
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // transactionIdentifier
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // transactionReceipt
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // transactionSignature
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BillingTransaction entity, int offset) {
        // Refills an existing entity in place, using the same column mapping and null handling as
        // the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setProductIdentifier(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTransactionDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setExpirationDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setTransactionIdentifier(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTransactionReceipt(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTransactionSignature(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BillingTransaction entity, long rowId) {
        // Writes the new row id back into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BillingTransaction entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of this entity.
        return true;
    }

}
