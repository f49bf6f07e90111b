/*
 * Checks that a failing upgrade step leaves the file at its old version: a version 1 database
 * whose configuration table already has the added columns makes the store's upgrade throw
 * SQLiteException. Reopening the file read-only then shows version 1. Singletons are reset before
 * and after so the store opens this file fresh.
 */
package com.brisanor.android.le.stores;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.ContentServerTestSupport;
import com.brisanor.android.le.models.database.ApplicationConfigurationDao;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library database opened by the store over a file left by an earlier schema version.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPersistentStoreTest
{
	@Before
	public void setUp() throws Exception
	{
		ContentServerTestSupport.resetSingletons();
		ApplicationManager.getInstance().setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@After
	public void tearDown() throws Exception
	{
		ContentServerTestSupport.resetSingletons();
	}

	@Test
	public void aSchemaStepThatFailsLeavesTheDatabaseAtItsOldVersion()
	{
		File file = new File(ApplicationManager.getInstance().getInternalFilesDirPath() + "/library/library.sqlite");
		file.getParentFile().mkdirs();
		// A version 1 database whose configuration table already has the columns the step adds
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		ApplicationConfigurationDao.createTable(db, false);
		db.setVersion(1);
		db.close();

		try
		{
			LibraryPersistentStore.getInstance().getWritableSession();
			// Reached only if opening the session did not throw.
			fail("the upgrade failed");
		}
		catch (SQLiteException expected)
		{
		}
		// Opened read-only so this check cannot itself run an upgrade.
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, db.getVersion());
		db.close();
	}
}
