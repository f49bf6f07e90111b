/*
 * Maps PublicationPreview objects to rows of the PUBLICATION_PREVIEW table through hooks that
 * greenDAO's AbstractDao calls. createTable builds the schema, bindValues fills insert and update
 * statements, readKey and the readEntity methods rebuild objects from cursor rows, and
 * updateKeyAfterInsert writes the generated id back. The position of each column is shared by the
 * Properties ordinals, the CREATE TABLE order, the bind indices (ordinal plus one) and the cursor
 * offsets, so all four must change together.
 */
package com.brisanor.android.le.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table PUBLICATION_PREVIEW.
*/
public class PublicationPreviewDao extends AbstractDao<PublicationPreview, Long> {

    /**
     * Must stay equal to the table name in the CREATE TABLE statement below.
     */
    public static final String TABLENAME = "PUBLICATION_PREVIEW";

    /**
     * Properties of entity PublicationPreview.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal: Image at 2 is read from cursor column offset +
         * 2 and bound at index 3. Only Id is marked as primary key and maps to SQLite's _id
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Order = new Property(1, Integer.class, "order", false, "ORDER");
        public final static Property Image = new Property(2, byte[].class, "image", false, "IMAGE");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property Fk_publication_id = new Property(5, Long.class, "fk_publication_id", false, "FK_PUBLICATION_ID");
    };

    private DaoSession daoSession;


    public PublicationPreviewDao(DaoConfig config) {
        super(config);
    }
    
    public PublicationPreviewDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, both the table and its index are created only when absent, so
        // running this on an existing database does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PUBLICATION_PREVIEW' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ORDER' INTEGER," + // 1: order
                "'IMAGE' BLOB," + // 2: image
                "'TITLE' TEXT," + // 3: title
                "'DESCRIPTION' TEXT," + // 4: description
                "'FK_PUBLICATION_ID' INTEGER);"); // 5: fk_publication_id
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PREVIEW__id ON PUBLICATION_PREVIEW" +
                " (_id);");
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PublicationPreview entity) {
        // The statement is reused for many entities; without clearing, a null field would keep the
        // value bound for the previous entity instead of being stored as NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound, so SQLite assigns the next AUTOINCREMENT key on
        // insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer order = entity.getOrder();
        if (order != null) {
            stmt.bindLong(2, order);
        }
 
        byte[] image = entity.getImage();
        if (image != null) {
            stmt.bindBlob(3, image);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }
 
        Long fk_publication_id = entity.getFk_publication_id();
        if (fk_publication_id != null) {
            stmt.bindLong(6, fk_publication_id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; the key is the first of
        // them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PublicationPreview readEntity(Cursor cursor, int offset) {
        // Every column is nullable, so each one is checked with isNull first and a NULL comes back
        // as null rather than as a primitive value.
        PublicationPreview entity = new PublicationPreview( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // order
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // image
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // description
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // fk_publication_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicationPreview entity, int offset) {
        // Refreshes an existing instance in place, using the same column layout as the constructor
        // form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrder(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setImage(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDescription(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFk_publication_id(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicationPreview entity, long rowId) {
        // rowId is the key SQLite generated for the insert; writing it into the entity lets later
        // update or delete calls on the same object find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PublicationPreview entity) {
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
    
}
