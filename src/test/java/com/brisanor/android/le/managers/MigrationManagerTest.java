/*
 * Checks that MigrationManager finds an earlier version's stored issues in the Local Store folder
 * and moves them into the matching publications of the synced catalogue. Each test syncs first so
 * the publication records exist, writes files under Local Store, starts the migration and waits on
 * an AtomicBoolean set by the listener. A successful move marks the issue finished at its current
 * version. It also removes the whole Local Store folder, including an issue folder with no record
 * and loose files. When a copy fails, the issue is left not downloaded and its old files stay in
 * place.
 */
package com.brisanor.android.le.managers;

import static com.brisanor.android.le.ContentServerTestSupport.waitFor;
import static org.junit.Assert.*;

import com.brisanor.android.le.ContentServerTestSupport;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.stores.PublicationStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An earlier version's stored issues (its "Local Store" folder) moved into the synced catalogue's
 * issues.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationManagerTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServerTestSupport shelf;

	@Before
	public void setUp() throws Exception
	{
		shelf = new ContentServerTestSupport(tmp.newFolder());
	}

	@After
	public void tearDown() throws Exception
	{
		shelf.close();
	}

	/**
	 * Writes UTF-8 text at a path under the folder and returns the file. Missing parent folders
	 * are created first, so nested paths work in one call.
	 */
	private File write(File folder, String path, String text) throws Exception
	{
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void storedIssuesMoveIntoTheirPublicationsAndTheRestIsDropped() throws Exception
	{
		assertTrue(shelf.sync().success);
		MigrationManager migration = new MigrationManager(shelf.activity);
		// Before any old files exist, hasOldData reports nothing to migrate.
		assertFalse(migration.hasOldData());

		// Local Store sits in a package-named folder under the parent of the app's files folder.
		File localStore = new File(shelf.activity.getFilesDir().getParentFile(), shelf.activity.getPackageName() + "/Local Store");
		// Four entries: one issue with a record, a cache folder inside it, an issue with no
		// record, and a loose file at the top.
		write(localStore, "sample.issue.free/publication/publication.xml", "<publication/>");
		write(localStore, "sample.issue.free/cache/page.png", "cached");
		write(localStore, "unknown.issue/publication/publication.xml", "<publication/>");
		write(localStore, "stray.txt", "stray");
		assertTrue(migration.hasOldData());

		// The listener sets this and waitFor reads it on the test thread; an AtomicBoolean keeps
		// the value visible across threads.
		final AtomicBoolean done = new AtomicBoolean();
		migration.startMigrationAsync(new MigrationManager.MigrationListener()
		{
			public void onComplete() { done.set(true); }
			public void onProgress(int percentage) { }
			// Any error fails the test, since this layout must migrate without one.
			public void onError(Throwable t) { fail(String.valueOf(t)); }
		});
		waitFor(done::get);

		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		assertEquals(PublicationDownloadState.FINISHED, free.getDownloadStateEnum());
		// The downloaded version equals the current version, so no update is pending for the
		// issue.
		assertEquals(free.getVersion(), free.getDownloadedVersion());
		// The contents of the issue's publication subfolder land directly in the storage root, so
		// publication.xml sits right under it.
		assertEquals("<publication/>", new String(Files.readAllBytes(new File(free.getStorageRootPath(), "publication.xml").toPath()), StandardCharsets.UTF_8));
		Publication paid = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.paid");
		// The paid issue had no old files, so it stays not downloaded.
		assertEquals(PublicationDownloadState.NONE, paid.getDownloadStateEnum());
		// An issue with no record, the other folders and loose files are not kept
		assertFalse(localStore.exists());
		// With the folder gone, a second check finds nothing to migrate.
		assertFalse(migration.hasOldData());
	}

	@Test
	public void anIssueWhoseCopyFailsKeepsItsStoredFilesAndIsNotMarkedDownloaded() throws Exception
	{
		assertTrue(shelf.sync().success);
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		File localStore = new File(shelf.activity.getFilesDir().getParentFile(), shelf.activity.getPackageName() + "/Local Store");
		// The page whose text must survive the failed copy.
		File page = write(localStore, "sample.issue.free/publication/pages/1.png", "page");
		// The issue's folder is already there, so the folder is copied file by file; a folder
		// standing where the page goes makes its copy fail
		new File(free.getStorageRootFolder(), "pages/1.png").mkdirs();

		MigrationManager migration = new MigrationManager(shelf.activity);
		final AtomicBoolean done = new AtomicBoolean();
		migration.startMigrationAsync(new MigrationManager.MigrationListener()
		{
			public void onComplete() { done.set(true); }
			public void onProgress(int percentage) { }
			// Here an error also ends the wait, because the copy is set up to fail.
			public void onError(Throwable t) { done.set(true); }
		});
		waitFor(done::get);

		// The failed issue is not marked downloaded, and its old page keeps its text.
		assertEquals(PublicationDownloadState.NONE, free.getDownloadStateEnum());
		assertEquals("page", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
	}
}
