/*
 * Maps ApplicationConfiguration objects to rows of the APPLICATION_CONFIGURATION SQLite table for
 * the greenDAO AbstractDao base class. Three positional schemes must stay aligned: the ordinal in
 * Properties, the column order in createTable, and the cursor offset in readEntity. bindValues
 * uses ordinal plus one because SQLite statement parameters start at 1. AbstractDao calls
 * bindValues when writing, readEntity and readKey when loading, and updateKeyAfterInsert after an
 * insert to give the entity its generated row id. Booleans are stored as 0 or 1, dates as epoch
 * milliseconds, and a null field as NULL.
 */
package com.brisanor.android.le.models.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table APPLICATION_CONFIGURATION.
 */
public class ApplicationConfigurationDao extends AbstractDao<ApplicationConfiguration, Long> {

    /**
     * createTable, dropTable and the index statements spell the table name out literally rather
     * than using this constant, so a rename must change all of them.
     */
    public static final String TABLENAME = "APPLICATION_CONFIGURATION";

    /**
     * Properties of entity ApplicationConfiguration.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property takes an ordinal, a Java type, a field name, a primary-key flag and a
         * column name. Id is the only property flagged as key, and it maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Uses long.class rather than Long.class, matching the primitive field and the NOT NULL
         * column.
         */
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        public final static Property ModificationDate = new Property(2, java.util.Date.class, "modificationDate", false, "MODIFICATION_DATE");
        public final static Property DeletedLogical = new Property(3, Boolean.class, "deletedLogical", false, "DELETED_LOGICAL");
        public final static Property AppStoreApplicationURL = new Property(4, String.class, "appStoreApplicationURL", false, "APP_STORE_APPLICATION_URL");
        public final static Property CoverflowEnabled = new Property(5, Boolean.class, "coverflowEnabled", false, "COVERFLOW_ENABLED");
        public final static Property CreateAccountURL = new Property(6, String.class, "createAccountURL", false, "CREATE_ACCOUNT_URL");
        public final static Property FlurryKey = new Property(7, String.class, "flurryKey", false, "FLURRY_KEY");
        public final static Property HttpReferer = new Property(8, String.class, "httpReferer", false, "HTTP_REFERER");
        public final static Property InfoXML = new Property(9, String.class, "infoXML", false, "INFO_XML");
        public final static Property IsWhitelabeled = new Property(10, Boolean.class, "isWhitelabeled", false, "IS_WHITELABELED");
        public final static Property LibraryBannerScript = new Property(11, String.class, "libraryBannerScript", false, "LIBRARY_BANNER_SCRIPT");
        public final static Property LoginServiceURL = new Property(12, String.class, "loginServiceURL", false, "LOGIN_SERVICE_URL");
        public final static Property MagazinePopoutBannerScript = new Property(13, String.class, "magazinePopoutBannerScript", false, "MAGAZINE_POPOUT_BANNER_SCRIPT");
        public final static Property ShareEmailBody = new Property(14, String.class, "shareEmailBody", false, "SHARE_EMAIL_BODY");
        public final static Property SubscriptionIntervalsEnabled = new Property(15, Boolean.class, "subscriptionIntervalsEnabled", false, "SUBSCRIPTION_INTERVALS_ENABLED");
        public final static Property FeedbackCustomEmail = new Property(16, String.class, "feedbackCustomEmail", false, "FEEDBACK_CUSTOM_EMAIL");
        public final static Property FeedbackEnabled = new Property(17, Boolean.class, "feedbackEnabled", false, "FEEDBACK_ENABLED");
        public final static Property PianoServiceId = new Property(18, Long.class, "pianoServiceId", false, "PIANO_SERVICE_ID");
        public final static Property LoginTitle = new Property(19, String.class, "loginTitle", false, "LOGIN_TITLE");
    };


    /**
     * Builds the DAO without a session. The second constructor also passes a DaoSession to the
     * base class.
     */
    public ApplicationConfigurationDao(DaoConfig config) {
        super(config);
    }
    
    public ApplicationConfigurationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the table and on both index statements. With ifNotExists true, a
        // repeat call leaves an existing schema alone; with false, execSQL fails if the table
        // already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id makes SQLite assign a new row id, never reused, when _id is bound
        // as NULL on insert.
        db.execSQL("CREATE TABLE " + constraint + "'APPLICATION_CONFIGURATION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'RECORD_ID' INTEGER NOT NULL ," + // 1: recordId
                "'MODIFICATION_DATE' INTEGER," + // 2: modificationDate
                "'DELETED_LOGICAL' INTEGER," + // 3: deletedLogical
                "'APP_STORE_APPLICATION_URL' TEXT," + // 4: appStoreApplicationURL
                "'COVERFLOW_ENABLED' INTEGER," + // 5: coverflowEnabled
                "'CREATE_ACCOUNT_URL' TEXT," + // 6: createAccountURL
                "'FLURRY_KEY' TEXT," + // 7: flurryKey
                "'HTTP_REFERER' TEXT," + // 8: httpReferer
                "'INFO_XML' TEXT," + // 9: infoXML
                "'IS_WHITELABELED' INTEGER," + // 10: isWhitelabeled
                "'LIBRARY_BANNER_SCRIPT' TEXT," + // 11: libraryBannerScript
                "'LOGIN_SERVICE_URL' TEXT," + // 12: loginServiceURL
                "'MAGAZINE_POPOUT_BANNER_SCRIPT' TEXT," + // 13: magazinePopoutBannerScript
                "'SHARE_EMAIL_BODY' TEXT," + // 14: shareEmailBody
                "'SUBSCRIPTION_INTERVALS_ENABLED' INTEGER," + // 15: subscriptionIntervalsEnabled
                "'FEEDBACK_CUSTOM_EMAIL' TEXT," + // 16: feedbackCustomEmail
                "'FEEDBACK_ENABLED' INTEGER," + // 17: feedbackEnabled
                "'PIANO_SERVICE_ID' INTEGER," + // 18: pianoServiceId
                "'LOGIN_TITLE' TEXT);"); // 19: loginTitle
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_APPLICATION_CONFIGURATION__id ON APPLICATION_CONFIGURATION (_id);");
        // The index on RECORD_ID lets queries that filter on that column use the index rather than
        // scan the table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_APPLICATION_CONFIGURATION_RECORD_ID ON APPLICATION_CONFIGURATION (RECORD_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // In SQLite, dropping the table also removes both of its indexes, so no separate DROP
        // INDEX statement is needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APPLICATION_CONFIGURATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ApplicationConfiguration entity) {
        // Resets bindings left on a reused statement by an earlier entity. The null checks below
        // skip binding, so without this reset a null field would inherit the previous entity's
        // value instead of being written as NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, which lets SQLite generate the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Always bound, because recordId is a primitive and the column is NOT NULL. An entity that
        // was never given a record id stores 0.
        stmt.bindLong(2, entity.getRecordId());
 
        java.util.Date modificationDate = entity.getModificationDate();
        if (modificationDate != null) {
            // Stored as epoch milliseconds from getTime, and rebuilt with new Date(long) in
            // readEntity.
            stmt.bindLong(3, modificationDate.getTime());
        }
 
        Boolean deletedLogical = entity.getDeletedLogical();
        if (deletedLogical != null) {
            // Writes true as 1 and false as 0. readEntity turns any non-zero value back into true.
            stmt.bindLong(4, deletedLogical ? 1l: 0l);
        }
 
        String appStoreApplicationURL = entity.getAppStoreApplicationURL();
        if (appStoreApplicationURL != null) {
            stmt.bindString(5, appStoreApplicationURL);
        }
 
        Boolean coverflowEnabled = entity.getCoverflowEnabled();
        if (coverflowEnabled != null) {
            stmt.bindLong(6, coverflowEnabled ? 1l: 0l);
        }
 
        String createAccountURL = entity.getCreateAccountURL();
        if (createAccountURL != null) {
            stmt.bindString(7, createAccountURL);
        }
 
        String flurryKey = entity.getFlurryKey();
        if (flurryKey != null) {
            stmt.bindString(8, flurryKey);
        }
 
        String httpReferer = entity.getHttpReferer();
        if (httpReferer != null) {
            stmt.bindString(9, httpReferer);
        }
 
        String infoXML = entity.getInfoXML();
        if (infoXML != null) {
            stmt.bindString(10, infoXML);
        }
 
        Boolean isWhitelabeled = entity.getIsWhitelabeled();
        if (isWhitelabeled != null) {
            stmt.bindLong(11, isWhitelabeled ? 1l: 0l);
        }
 
        String libraryBannerScript = entity.getLibraryBannerScript();
        if (libraryBannerScript != null) {
            stmt.bindString(12, libraryBannerScript);
        }
 
        String loginServiceURL = entity.getLoginServiceURL();
        if (loginServiceURL != null) {
            stmt.bindString(13, loginServiceURL);
        }
 
        String magazinePopoutBannerScript = entity.getMagazinePopoutBannerScript();
        if (magazinePopoutBannerScript != null) {
            stmt.bindString(14, magazinePopoutBannerScript);
        }
 
        String shareEmailBody = entity.getShareEmailBody();
        if (shareEmailBody != null) {
            stmt.bindString(15, shareEmailBody);
        }
 
        Boolean subscriptionIntervalsEnabled = entity.getSubscriptionIntervalsEnabled();
        if (subscriptionIntervalsEnabled != null) {
            stmt.bindLong(16, subscriptionIntervalsEnabled ? 1l: 0l);
        }
 
        String feedbackCustomEmail = entity.getFeedbackCustomEmail();
        if (feedbackCustomEmail != null) {
            stmt.bindString(17, feedbackCustomEmail);
        }
 
        Boolean feedbackEnabled = entity.getFeedbackEnabled();
        if (feedbackEnabled != null) {
            stmt.bindLong(18, feedbackEnabled ? 1l: 0l);
        }
 
        Long pianoServiceId = entity.getPianoServiceId();
        if (pianoServiceId != null) {
            stmt.bindLong(19, pianoServiceId);
        }
 
        String loginTitle = entity.getLoginTitle();
        if (loginTitle != null) {
            // Parameter 20 binds LoginTitle, whose ordinal is 19, following the rule that
            // parameter index equals ordinal plus one.
            stmt.bindString(20, loginTitle);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the column at offset, the first column of this entity's block. A NULL
        // _id yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ApplicationConfiguration readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of the _id column, and each field is read at offset plus its
        // Properties ordinal. For example, with offset 3, loginTitle (ordinal 19) is read from
        // column 22. The arguments follow the ApplicationConfiguration constructor order, so the
        // two must change together.
        ApplicationConfiguration entity = new ApplicationConfiguration( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // modificationDate
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // deletedLogical
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // appStoreApplicationURL
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // coverflowEnabled
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // createAccountURL
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // flurryKey
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // httpReferer
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // infoXML
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isWhitelabeled
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // libraryBannerScript
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // loginServiceURL
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // magazinePopoutBannerScript
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // shareEmailBody
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // subscriptionIntervalsEnabled
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // feedbackCustomEmail
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // feedbackEnabled
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18), // pianoServiceId
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // loginTitle
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ApplicationConfiguration entity, int offset) {
        // Refreshes an existing instance in place, using the same column mapping as the
        // constructor-based readEntity. Every field is overwritten, and a NULL column sets its
        // boxed field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setModificationDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDeletedLogical(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setAppStoreApplicationURL(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCoverflowEnabled(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setCreateAccountURL(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFlurryKey(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setHttpReferer(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setInfoXML(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIsWhitelabeled(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setLibraryBannerScript(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setLoginServiceURL(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMagazinePopoutBannerScript(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setShareEmailBody(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSubscriptionIntervalsEnabled(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setFeedbackCustomEmail(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setFeedbackEnabled(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setPianoServiceId(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
        entity.setLoginTitle(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ApplicationConfiguration entity, long rowId) {
        // Copies the SQLite row id into the entity, so getKey returns it afterwards, and returns
        // the same value as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ApplicationConfiguration entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    /** @inheritdoc */    
    @Override
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that entities of this type may be updated in place.
        return true;
    }
    
}
