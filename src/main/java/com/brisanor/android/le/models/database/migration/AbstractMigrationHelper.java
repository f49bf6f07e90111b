package com.brisanor.android.le.models.database.migration;

import android.database.sqlite.SQLiteDatabase;

/**
 * Class for managing database migration of application versions
 */
public abstract class AbstractMigrationHelper
{
    /**
     * Performs data migration
     * @param db the database
     */
    public abstract void onUpgrade(SQLiteDatabase db);
}
