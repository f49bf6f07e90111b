/*
 * Maps Subscription objects to the SUBSCRIPTION table through hooks that greenDAO's AbstractDao
 * calls: bindValues fills insert and update statements, readKey and the readEntity methods rebuild
 * objects from cursor rows, and updateKeyAfterInsert hands back the generated id. Dates are stored
 * as epoch milliseconds and Booleans as 0 or 1 in INTEGER columns. RECORD_ID and FK_PRICE_ID are
 * primitive longs in NOT NULL columns, so they are bound and read without null checks.
 * attachEntity gives each loaded or inserted entity this DAO's session, which the entity's lazy
 * price, title and interval getters and its update and delete methods depend on.
 */
package com.brisanor.android.le.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table SUBSCRIPTION.
*/
public class SubscriptionDao extends AbstractDao<Subscription, Long> {

    public static final String TABLENAME = "SUBSCRIPTION";

    /**
     * Properties of entity Subscription.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals fix each column's position for createTable, binding (ordinal + 1) and cursor
         * reads; RecordId and Fk_price_id use long.class because the entity holds them as
         * primitives.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate", false, "MODIFICATION_DATE");
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property ProductIdentifier = new Property(4, String.class, "productIdentifier", false, "PRODUCT_IDENTIFIER");
        public final static Property Type = new Property(5, Integer.class, "type", false, "TYPE");
        public final static Property ClearedForSale = new Property(6, Boolean.class, "clearedForSale", false, "CLEARED_FOR_SALE");
        public final static Property Fk_price_id = new Property(7, long.class, "fk_price_id", false, "FK_PRICE_ID");
        public final static Property Fk_title_id = new Property(8, Long.class, "fk_title_id", false, "FK_TITLE_ID");
    };

    /**
     * Handed to every attached entity; it stays null with the one-argument constructor, which
     * leaves entities detached, so their relation getters throw DaoException.
     */
    private DaoSession daoSession;


    public SubscriptionDao(DaoConfig config) {
        super(config);
    }
    
    public SubscriptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SUBSCRIPTION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'RECORD_ID' INTEGER NOT NULL ," + // 1: recordId
                "'MODIFICATION_DATE' INTEGER," + // 2: modificationDate
                "'DELETED_LOGICAL' INTEGER," + // 3: deletedLogical
                "'PRODUCT_IDENTIFIER' TEXT," + // 4: productIdentifier
                "'TYPE' INTEGER," + // 5: type
                "'CLEARED_FOR_SALE' INTEGER," + // 6: clearedForSale
                "'FK_PRICE_ID' INTEGER NOT NULL ," + // 7: fk_price_id
                "'FK_TITLE_ID' INTEGER);"); // 8: fk_title_id
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBSCRIPTION__id ON SUBSCRIPTION" +
                " (_id);");
        // Speeds up queries that filter on the sync record id, which is separate from the local
        // _id.
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBSCRIPTION_RECORD_ID ON SUBSCRIPTION" +
                " (RECORD_ID);");
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Subscription entity) {
        // Clears values left over from the previous entity, so null fields below are stored as
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // recordId is a primitive long, so an entity whose record id was never set is stored as 0.
        stmt.bindLong(2, entity.getRecordId());
 
        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // Stored as milliseconds since the epoch: a Date of 1000 ms is written as 1000 and
            // read back as new Date(1000).
            stmt.bindLong(3, modificationDate.getTime());
        }
 
        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // True becomes 1 and false 0; a null Boolean stays unbound, giving a NULL that
            // readEntity turns back into null.
            stmt.bindLong(4, deletedLogical ? 1l: 0l);
        }
 
        String productIdentifier = entity.getProductIdentifier();
        if (productIdentifier != null) {
            stmt.bindString(5, productIdentifier);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
 
        Boolean clearedForSale = entity.getClearedForSale();
        if (clearedForSale != null) {
            stmt.bindLong(7, clearedForSale ? 1l: 0l);
        }
        // Always bound, since the column is NOT NULL; the primitive field is 0 when no price was
        // ever set.
        stmt.bindLong(8, entity.getFk_price_id());
 
        Long fk_title_id = entity.getFk_title_id();
        if (fk_title_id != null) {
            stmt.bindLong(9, fk_title_id);
        }
    }

    @Override
    protected void attachEntity(Subscription entity) {
        // Giving the entity the session is what lets getPrice, getTitle, getIntervals, update and
        // delete work instead of throwing DaoException.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Subscription readEntity(Cursor cursor, int offset) {
        // The two NOT NULL columns at offsets 1 and 7 are read directly; for the Boolean columns
        // any non-zero stored value reads back as true.
        Subscription entity = new Subscription( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // productIdentifier
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // clearedForSale
            cursor.getLong(offset + 7), // fk_price_id
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // fk_title_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Subscription entity, int offset) {
        // Only the fields are overwritten; getPrice and getTitle reload their cached targets on
        // the next call only if the new foreign key differs from the key they last resolved.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setProductIdentifier(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setClearedForSale(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setFk_price_id(cursor.getLong(offset + 7));
        entity.setFk_title_id(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Subscription entity, long rowId) {
        // The generated row id is written into the entity so later update or delete calls on it
        // find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Subscription entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
