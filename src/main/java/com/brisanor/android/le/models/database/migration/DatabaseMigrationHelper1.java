package com.brisanor.android.le.models.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.brisanor.android.cmn.managers.ApplicationManager;

/**
 * Adds piano service id and login title to the application configuration and forces a full resync
 */
public class DatabaseMigrationHelper1 extends AbstractMigrationHelper
{
    @Override
    public void onUpgrade(SQLiteDatabase db)
    {
        // Both columns are added without defaults, so existing configuration rows get NULL until
        // the forced resync fills them.
        db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'PIANO_SERVICE_ID' INTEGER");
        db.execSQL("ALTER TABLE 'APPLICATION_CONFIGURATION' ADD 'LOGIN_TITLE' STRING");

        // Flags the next sync to fetch everything so the new columns get populated.
        ApplicationManager.getInstance().setForceFullResync(true);
    }
}
