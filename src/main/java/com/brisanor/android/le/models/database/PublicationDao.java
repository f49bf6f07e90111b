/*
 * Maps Publication onto the PUBLICATION table for greenDAO: it creates the table and two indexes,
 * binds an entity's 21 fields into insert and update statements, and builds entities back from
 * cursor rows. Column position is the shared contract: Properties ordinal n is cursor column
 * offset + n and statement parameter n + 1, and createTable, bindValues and both readEntity
 * methods keep that order. Booleans are stored as 1 or 0 and dates as epoch milliseconds, and a
 * null field becomes SQL NULL by leaving its parameter unbound. attachEntity passes the session on
 * so loaded entities can resolve relations and save themselves.
 */
package com.brisanor.android.le.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table PUBLICATION.
*/
public class PublicationDao extends AbstractDao<Publication, Long> {

    /**
     * createTable writes the same table name as literals, so the two have to change together.
     */
    public static final String TABLENAME = "PUBLICATION";

    /**
     * Properties of entity Publication.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position: bindValues binds at that number plus one and
         * readEntity reads at offset plus that number. The fourth argument marks _id as the
         * primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate", false, "MODIFICATION_DATE");
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property ProductIdentifier = new Property(5, String.class, "productIdentifier", false, "PRODUCT_IDENTIFIER");
        public final static Property ReleaseDate = new Property(6, java.util.Date.class, "releaseDate", false, "RELEASE_DATE");
        public final static Property IsFree = new Property(7, Boolean.class, "isFree", false, "IS_FREE");
        public final static Property IsSandbox = new Property(8, Boolean.class, "isSandbox", false, "IS_SANDBOX");
        public final static Property Origin = new Property(9, Integer.class, "origin", false, "ORIGIN");
        public final static Property Version = new Property(10, Integer.class, "version", false, "VERSION");
        public final static Property DownloadedVersion = new Property(11, Integer.class, "downloadedVersion", false, "DOWNLOADED_VERSION");
        public final static Property DownloadState = new Property(12, Integer.class, "downloadState", false, "DOWNLOAD_STATE");
        public final static Property PurchaseType = new Property(13, Integer.class, "purchaseType", false, "PURCHASE_TYPE");
        public final static Property PreviewsAvailability = new Property(14, Integer.class, "previewsAvailability", false, "PREVIEWS_AVAILABILITY");
        public final static Property CurrentReadingPage = new Property(15, Integer.class, "currentReadingPage", false, "CURRENT_READING_PAGE");
        public final static Property SizeInBytes = new Property(16, Long.class, "sizeInBytes", false, "SIZE_IN_BYTES");
        public final static Property CoverImageURL = new Property(17, String.class, "coverImageURL", false, "COVER_IMAGE_URL");
        public final static Property LibraryZIPURL = new Property(18, String.class, "libraryZIPURL", false, "LIBRARY_ZIPURL");
        /**
         * Primitive long, matching the NOT NULL column; FK_TITLE_ID below is a nullable Long.
         */
        public final static Property Fk_price_id = new Property(19, long.class, "fk_price_id", false, "FK_PRICE_ID");
        public final static Property Fk_title_id = new Property(20, Long.class, "fk_title_id", false, "FK_TITLE_ID");
    };

    /**
     * Stays null with the one-argument constructor; attachEntity then hands entities a null
     * session, and their getPrice, getTitle and update throw.
     */
    private DaoSession daoSession;


    public PublicationDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps its own copy of the session for attachEntity, beside the one given to the base class.
     */
    public PublicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, every statement gets IF NOT EXISTS, so running this against an
        // existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows. Besides the key,
        // RECORD_ID and FK_PRICE_ID are the only NOT NULL columns, matching the two primitive
        // fields.
        db.execSQL("CREATE TABLE " + constraint + "'PUBLICATION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'RECORD_ID' INTEGER NOT NULL ," + // 1: recordId
                "'MODIFICATION_DATE' INTEGER," + // 2: modificationDate
                "'DELETED_LOGICAL' INTEGER," + // 3: deletedLogical
                "'NAME' TEXT," + // 4: name
                "'PRODUCT_IDENTIFIER' TEXT," + // 5: productIdentifier
                "'RELEASE_DATE' INTEGER," + // 6: releaseDate
                "'IS_FREE' INTEGER," + // 7: isFree
                "'IS_SANDBOX' INTEGER," + // 8: isSandbox
                "'ORIGIN' INTEGER," + // 9: origin
                "'VERSION' INTEGER," + // 10: version
                "'DOWNLOADED_VERSION' INTEGER," + // 11: downloadedVersion
                "'DOWNLOAD_STATE' INTEGER," + // 12: downloadState
                "'PURCHASE_TYPE' INTEGER," + // 13: purchaseType
                "'PREVIEWS_AVAILABILITY' INTEGER," + // 14: previewsAvailability
                "'CURRENT_READING_PAGE' INTEGER," + // 15: currentReadingPage
                "'SIZE_IN_BYTES' INTEGER," + // 16: sizeInBytes
                "'COVER_IMAGE_URL' TEXT," + // 17: coverImageURL
                "'LIBRARY_ZIPURL' TEXT," + // 18: libraryZIPURL
                "'FK_PRICE_ID' INTEGER NOT NULL ," + // 19: fk_price_id
                "'FK_TITLE_ID' INTEGER);"); // 20: fk_title_id
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION__id ON PUBLICATION" +
                " (_id);");
        // RECORD_ID is indexed so a row can be found by its sync id without a full table scan.
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_RECORD_ID ON PUBLICATION" +
                " (RECORD_ID);");
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Publication entity) {
        // The statement is reused from one entity to the next; without clearing, a field that is
        // null now would keep the previous entity's value instead of binding NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, and SQLite then picks the next key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Primitive, so it is bound without a null check.
        stmt.bindLong(2, entity.getRecordId());
 
        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // Stored as epoch milliseconds: a Date of 1500000000000 ms is written as that integer,
            // and readEntity rebuilds the same Date from it.
            stmt.bindLong(3, modificationDate.getTime());
        }
 
        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // Booleans are written as 1 or 0; readEntity reads any non-zero value as true.
            stmt.bindLong(4, deletedLogical ? 1l: 0l);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String productIdentifier = entity.getProductIdentifier();
        if (productIdentifier != null) {
            stmt.bindString(6, productIdentifier);
        }
 
        java.util.Date releaseDate = entity.getReleaseDate();
        if (releaseDate != null) {
            stmt.bindLong(7, releaseDate.getTime());
        }
 
        Boolean isFree = entity.getIsFree();
        if (isFree != null) {
            stmt.bindLong(8, isFree ? 1l: 0l);
        }
 
        Boolean isSandbox = entity.getIsSandbox();
        if (isSandbox != null) {
            stmt.bindLong(9, isSandbox ? 1l: 0l);
        }
 
        Integer origin = entity.getOrigin();
        if (origin != null) {
            stmt.bindLong(10, origin);
        }
 
        Integer version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(11, version);
        }
 
        Integer downloadedVersion = entity.getDownloadedVersion();
        if (downloadedVersion != null) {
            stmt.bindLong(12, downloadedVersion);
        }
 
        Integer downloadState = entity.getDownloadState();
        if (downloadState != null) {
            stmt.bindLong(13, downloadState);
        }
 
        Integer purchaseType = entity.getPurchaseType();
        if (purchaseType != null) {
            stmt.bindLong(14, purchaseType);
        }
 
        Integer previewsAvailability = entity.getPreviewsAvailability();
        if (previewsAvailability != null) {
            stmt.bindLong(15, previewsAvailability);
        }
 
        Integer currentReadingPage = entity.getCurrentReadingPage();
        if (currentReadingPage != null) {
            stmt.bindLong(16, currentReadingPage);
        }
 
        Long sizeInBytes = entity.getSizeInBytes();
        if (sizeInBytes != null) {
            stmt.bindLong(17, sizeInBytes);
        }
 
        String coverImageURL = entity.getCoverImageURL();
        if (coverImageURL != null) {
            stmt.bindString(18, coverImageURL);
        }
 
        String libraryZIPURL = entity.getLibraryZIPURL();
        if (libraryZIPURL != null) {
            stmt.bindString(19, libraryZIPURL);
        }
        // Bound without a check: with no price set, 0 is written, since this column cannot hold
        // NULL.
        stmt.bindLong(20, entity.getFk_price_id());
 
        Long fk_title_id = entity.getFk_title_id();
        if (fk_title_id != null) {
            stmt.bindLong(21, fk_title_id);
        }
    }

    @Override
    protected void attachEntity(Publication entity) {
        super.attachEntity(entity);
        // Without this step the entity has no session, and lazy relations and update() throw
        // DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row, so a cursor that starts with
        // other columns can still be read; the key sits at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Publication readEntity(Cursor cursor, int offset) {
        // Builds through the full constructor, whose parameter order has to stay in step with
        // these positions. Each nullable column is checked with isNull first because the primitive
        // getters cannot return null.
        Publication entity = new Publication( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // productIdentifier
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // releaseDate
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isFree
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // isSandbox
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // origin
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // version
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // downloadedVersion
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // downloadState
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // purchaseType
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // previewsAvailability
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // currentReadingPage
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // sizeInBytes
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // coverImageURL
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // libraryZIPURL
            cursor.getLong(offset + 19), // fk_price_id
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20) // fk_title_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Publication entity, int offset) {
        // Refills an existing instance with the same mapping as above, so the two readers must
        // change together. Cached relations are not cleared here, but getPrice and getTitle reload
        // once the key no longer matches.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setProductIdentifier(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setReleaseDate(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setIsFree(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setIsSandbox(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setOrigin(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setVersion(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setDownloadedVersion(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setDownloadState(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setPurchaseType(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setPreviewsAvailability(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setCurrentReadingPage(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setSizeInBytes(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setCoverImageURL(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setLibraryZIPURL(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        // No isNull check: this column is NOT NULL and always holds a number.
        entity.setFk_price_id(cursor.getLong(offset + 19));
        entity.setFk_title_id(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Publication entity, long rowId) {
        // The SQLite row id becomes the entity's id, because _id is the INTEGER PRIMARY KEY and so
        // equals the row id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Publication entity) {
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
        // True because every field has a setter, which the in-place readEntity above relies on.
        return true;
    }
    
}
