/*
 * Maps Price entities to the PRICE table: createTable, bindValues, readKey and readEntity share
 * the column order of Properties, where ordinal n is cursor column offset + n and statement
 * parameter n + 1. When built with a DaoSession it also attaches each entity it handles to that
 * session, which Price.update() needs. The value is kept as TEXT, isDirty as 1 or 0, and the
 * publication and subscription links as plain integer ids.
 */
package com.brisanor.android.le.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table PRICE.
*/
public class PriceDao extends AbstractDao<Price, Long> {

    public static final String TABLENAME = "PRICE";

    /**
     * Properties of entity Price.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
        public final static Property IsDirty = new Property(2, Boolean.class, "isDirty", false, "IS_DIRTY");
        /**
         * Both link columns are ordinary nullable integers; nothing in the table ties them to
         * PUBLICATION or SUBSCRIPTION rows, and Price.setPublication(null) stores null here.
         */
        public final static Property Fk_publication_id = new Property(3, Long.class, "fk_publication_id", false, "FK_PUBLICATION_ID");
        public final static Property Fk_subscription_id = new Property(4, Long.class, "fk_subscription_id", false, "FK_SUBSCRIPTION_ID");
    };

    /**
     * Stays null with the single-argument constructor; attached Prices then get no DAO and their
     * update() throws DaoException.
     */
    private DaoSession daoSession;


    public PriceDao(DaoConfig config) {
        super(config);
    }
    
    public PriceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PRICE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'VALUE' TEXT," + // 1: value
                "'IS_DIRTY' INTEGER," + // 2: isDirty
                "'FK_PUBLICATION_ID' INTEGER," + // 3: fk_publication_id
                "'FK_SUBSCRIPTION_ID' INTEGER);"); // 4: fk_subscription_id
        // Only _id is indexed; the link columns have no index.
        db.execSQL("CREATE INDEX " + constraint + "IDX_PRICE__id ON PRICE" +
                " (_id);");
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Price entity) {
        // Clearing first keeps a previous Price's values out of parameters this one leaves null.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String value = entity.getValue();
        if (value != null) {
            // The value is stored verbatim as text, with no number parsing.
            stmt.bindString(2, value);
        }
 
        Boolean isDirty = entity.getIsDirty();
        if (isDirty != null) {
            stmt.bindLong(3, isDirty ? 1l: 0l);
        }
 
        Long fk_publication_id = entity.getFk_publication_id();
        if (fk_publication_id != null) {
            // Example: a Price linked to publication row 7 and no subscription binds 7 here and
            // leaves parameter 5 unbound, so FK_SUBSCRIPTION_ID becomes NULL.
            stmt.bindLong(4, fk_publication_id);
        }
 
        Long fk_subscription_id = entity.getFk_subscription_id();
        if (fk_subscription_id != null) {
            stmt.bindLong(5, fk_subscription_id);
        }
    }

    @Override
    protected void attachEntity(Price entity) {
        // Hook run by AbstractDao when it attaches an entity; handing the session to the Price is
        // what gives its update() a DAO.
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
    public Price readEntity(Cursor cursor, int offset) {
        Price entity = new Price( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // value
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isDirty
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // fk_publication_id
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // fk_subscription_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Price entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIsDirty(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setFk_publication_id(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setFk_subscription_id(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Price entity, long rowId) {
        // Writes the new row id into the entity, so a Price inserted without an id has one
        // afterwards for update().
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Price entity) {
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
