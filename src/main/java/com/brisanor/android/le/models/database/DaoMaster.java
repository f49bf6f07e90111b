/*
 * Owns the version 2 schema: createAllTables runs the CREATE statements of the eight DAOs,
 * OpenHelper runs them for a new database, and the constructor registers each DAO class so
 * newSession can pass its configurations to a DaoSession. A DAO added to the schema has to appear
 * in both lists, since DaoSession looks every class up in the registered map.
 */
package com.brisanor.android.le.models.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 2): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Version 1 lacked APPLICATION_CONFIGURATION.PIANO_SERVICE_ID and LOGIN_TITLE;
     * LibraryPersistentStore.LibraryOpenHelper upgrades it with DatabaseMigrationHelper1.
     */
    public static final int SCHEMA_VERSION = 2;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false a CREATE on an existing table fails; with true existing tables
        // are skipped.
        ApplicationConfigurationDao.createTable(db, ifNotExists);
        TitleDao.createTable(db, ifNotExists);
        PublicationDao.createTable(db, ifNotExists);
        SubscriptionDao.createTable(db, ifNotExists);
        SubscriptionIntervalDao.createTable(db, ifNotExists);
        PriceDao.createTable(db, ifNotExists);
        DeviceDao.createTable(db, ifNotExists);
        PublicationPreviewDao.createTable(db, ifNotExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            // Fixing the version here makes SQLiteOpenHelper call onUpgrade, which subclasses
            // supply, when a stored database has an older version.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate runs only for a database without tables, so plain CREATE statements are
            // enough.
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ApplicationConfigurationDao.class);
        registerDaoClass(TitleDao.class);
        registerDaoClass(PublicationDao.class);
        registerDaoClass(SubscriptionDao.class);
        registerDaoClass(SubscriptionIntervalDao.class);
        registerDaoClass(PriceDao.class);
        registerDaoClass(DeviceDao.class);
        registerDaoClass(PublicationPreviewDao.class);
    }
    
    public DaoSession newSession() {
        // The default session caches entities by key for its whole lifetime.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
