/*
 * Drives the sample issues through download, cancel, refusal and deletion by configuring a real
 * action button for the publication and invoking its tap callback, then checks the publication's
 * download state, the files under its storage root and the archive files in the app cache folder.
 * An Item registered on a publication's downloader records each change of download state seen at a
 * progress report, and every progress value, so a test can compare the whole sequence. Background
 * work is awaited with waitFor, while runTasksUntil steps the main looper task by task to stop at
 * a chosen state and poll waits without running it.
 */
package com.brisanor.android.le.models;

import static com.brisanor.android.le.ContentServerTestSupport.waitFor;
import static com.brisanor.android.le.models.database.PublicationDownloadState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.ContentServerTestSupport;
import com.brisanor.android.le.PublicationReaderActivity;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.ui.PublicationActionButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Issues downloaded, cancelled, refused and deleted as the shelf's action button and delete
 * command do it, against the content server stand-in serving the sample catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicationDownloaderTest
{
	/**
	 * JUnit gives each test its own folder and deletes it afterwards, so downloaded files never
	 * carry from one test to the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServerTestSupport shelf;
	private PublicationActionButton button;

	/** What a shelf item is shown: each new download state and the progress bar's values. */
	static class Item implements PublicationDownloader.PublicationDownloadObserver
	{
		final Publication publication;
		final List<PublicationDownloadState> states = new ArrayList<>();
		final List<Float> progress = new ArrayList<>();
		/**
		 * Only holds what the downloader sets, so isDownloadingStateEnabled can read it back.
		 */
		boolean enabled;

		Item(Publication publication) { this.publication = publication; }
		public void updateActionButton() { }
		public void setDownloadStateEnabled(boolean enabled, boolean animated) { this.enabled = enabled; }
		public boolean isDownloadingStateEnabled() { return enabled; }
		public void setDownloadProgress(float pct, String text)
		{
			// The state is read from the publication at the moment of the call, so a state it
			// passes through without a progress report is never recorded.
			PublicationDownloadState state = publication.getDownloadStateEnum();
			// Appending only when the state differs from the last entry means many progress
			// reports in one state add a single entry.
			if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
			progress.add(pct);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		shelf = new ContentServerTestSupport(tmp.newFolder());
		// Built after the shelf because the button needs its activity.
		button = new PublicationActionButton(shelf.activity);
	}

	@After
	public void tearDown() throws Exception
	{
		shelf.close();
	}

	@Test
	public void aFreeIssueIsDownloadedAndUnpackedUnderItsStorageRoot() throws Exception
	{
		// The publication rows only exist once the sync has filled the database.
		assertTrue(shelf.sync().success);
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		Item item = watch(free);
		tap(free);
		// The tap sets WAITING synchronously, before any background work runs.
		assertEquals(WAITING, free.getDownloadStateEnum());
		waitFor(() -> free.getDownloadStateEnum() == FINISHED);

		// NONE comes first because a progress report reached the item before the state left NONE.
		assertEquals(Arrays.asList(NONE, WAITING, DOWNLOADING, UNPACKING, FINISHED), item.states);
		// The progress values must include 0.7 and must end at exactly 1.
		assertTrue(item.progress.contains(0.7f));
		assertEquals(1f, item.progress.get(item.progress.size() - 1), 0);
		// files maps relative path to size, so the unpacked tree must match the catalogue folder
		// file for file and size for size.
		assertEquals(files(new File(shelf.catalogue, "publications/100")), files(free.getStorageRootFolder()));
		assertEquals(files(free.getStorageRootFolder()).values().stream().mapToLong(Long::longValue).sum(), free.getSizeInBytes().longValue());
		assertEquals(1, free.getDownloadedVersion().intValue());
		assertEquals(Arrays.asList(free), PublicationStore.getInstance().getDownloadedPublications());
		// The archive is removed after FINISHED is reached, so this waits instead of asserting at
		// once.
		waitFor(() -> archives(free).length == 0);

		// The app is in the background: a notification opens the issue in the reader
		NotificationManager notifications = (NotificationManager) shelf.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under the publication's id narrowed to an int.
		Notification notification = shadowOf(notifications).getNotification(free.getId().intValue());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PublicationReaderActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("sample.issue.free", open.getStringExtra("extra_publication_identifier"));
	}

	@Test
	public void aCancelledDownloadEndsCanceledThenNoneAndLeavesNoFiles() throws Exception
	{
		assertTrue(shelf.sync().success);
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		Item item = watch(free);

		// Cancel while the archive downloads
		tap(free);
		// Stepping one task at a time stops the test as soon as DOWNLOADING is reached, before the
		// download can complete.
		runTasksUntil(() -> free.getDownloadStateEnum() == DOWNLOADING);
		tap(free);
		// The second tap cancels synchronously, so CANCELED is visible at once.
		assertEquals(CANCELED, free.getDownloadStateEnum());
		// Waiting for the archive to appear and then to vanish proves one was written and that the
		// cancel removed it.
		poll(() -> archives(free).length > 0);
		waitFor(() -> archives(free).length == 0);
		// Advances the main looper clock by 500 ms so delayed tasks run before the recorded states
		// are compared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Arrays.asList(NONE, WAITING, DOWNLOADING, CANCELED, NONE), item.states);

		// Cancel while it is unpacked
		item.states.clear();
		tap(free);
		runTasksUntil(() -> free.getDownloadStateEnum() == UNPACKING);
		tap(free);
		waitFor(() -> archives(free).length == 0 && free.getDownloadStateEnum() == NONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Arrays.asList(WAITING, DOWNLOADING, UNPACKING, CANCELED, NONE), item.states);
		assertEquals(NONE, free.getDownloadStateEnum());
		// files returns an empty map for a missing folder, so this holds whether the root was
		// removed or only emptied.
		assertTrue(files(free.getStorageRootFolder()).isEmpty());
		assertNull(free.getDownloadedVersion());
		assertTrue(PublicationStore.getInstance().getDownloadedPublications().isEmpty());
	}

	@Test
	public void aDownloadCancelledWhileItsPathIsAskedForDoesNotStart() throws Exception
	{
		assertTrue(shelf.sync().success);
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		Item item = watch(free);
		tap(free);
		assertEquals(WAITING, free.getDownloadStateEnum());
		// The shelf shows no button while waiting; the downloader is cancelled as its cancel button does
		free.getDownloader().cancelDownload();
		// The path request's answer arrives after the cancel
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// No DOWNLOADING entry: the late answer must not start the transfer.
		assertEquals(Arrays.asList(NONE, WAITING, CANCELED, NONE), item.states);
		assertEquals(0, archives(free).length);
	}

	@Test
	public void aDownloadStartedAgainAtOnceAfterACancelRunsToItsEnd() throws Exception
	{
		assertTrue(shelf.sync().success);
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		tap(free);
		runTasksUntil(() -> free.getDownloadStateEnum() == DOWNLOADING);
		tap(free);
		// Cancel and restart back to back; the cancelled run's cleanup must not disturb the new
		// run, which is checked again after idling.
		tap(free);
		assertEquals(WAITING, free.getDownloadStateEnum());
		waitFor(() -> free.getDownloadStateEnum() == FINISHED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(FINISHED, free.getDownloadStateEnum());
		assertEquals(files(new File(shelf.catalogue, "publications/100")), files(free.getStorageRootFolder()));
		waitFor(() -> archives(free).length == 0);
	}

	@Test
	public void aPaidIssueWithoutPurchaseIsRefused() throws Exception
	{
		// A sandbox device asks for a sandbox copy of the paid issue; the server sees no purchase
		shelf.writeCatalogue(shelf.readCatalogue().put("device", shelf.readCatalogue().getJSONObject("device").put("isSandbox", true)));
		assertTrue(shelf.sync().success);
		Publication paid = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.paid");
		Item item = watch(paid);
		tap(paid);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping a paid issue shows a confirmation dialog; its positive button starts the
		// download request.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> paid.getDownloadStateEnum() == ERROR);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals(Arrays.asList(NONE, WAITING, ERROR, NONE), item.states);
		// The root must not exist at all, which is stronger than being empty.
		assertFalse(paid.getStorageRootFolder().exists());
		assertNull(paid.getDownloadedVersion());
	}

	@Test
	public void deletingADownloadedIssueRemovesItsFiles() throws Exception
	{
		assertTrue(shelf.sync().success);
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		tap(free);
		waitFor(() -> free.getDownloadStateEnum() == FINISHED);
		assertFalse(files(free.getStorageRootFolder()).isEmpty());

		// As the shelf's delete command does it
		final boolean[] done = new boolean[1];
		free.deleteStoredFiles(() -> done[0] = true);
		// DELETING is set synchronously, before the callback runs.
		assertEquals(DELETING, free.getDownloadStateEnum());
		waitFor(() -> done[0]);
		assertEquals(NONE, free.getDownloadStateEnum());
		assertFalse(free.getStorageRootFolder().exists());
		assertNull(free.getDownloadedVersion());
		assertTrue(PublicationStore.getInstance().getDownloadedPublications().isEmpty());
	}

	private Item watch(Publication publication)
	{
		Item item = new Item(publication);
		// Registered before any tap so the states are recorded from NONE onward.
		publication.getDownloader().addDownloadObserver(item);
		return item;
	}

	/** Taps the publication's action button as its shelf item shows it now. */
	private void tap(Publication publication)
	{
		// Configuring first makes the callback match the current state, so the same tap starts or
		// cancels.
		PublicationActionButtonConfigurator.configure(button, publication);
		button.tapCallback.onTapHandler();
	}

	/** The archives being downloaded for the publication. */
	private File[] archives(Publication publication)
	{
		// Archive files are named after the record id followed by "-" and end in ".download".
		return new File(ApplicationManager.getInstance().getApplicationCacheDirPath())
				.listFiles((dir, name) -> name.startsWith(publication.getRecordId() + "-") && name.endsWith(".download"));
	}

	/** Runs the main looper's tasks one by one until the condition holds. */
	private static void runTasksUntil(BooleanSupplier condition)
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		poll(() -> {
			// Runs at most one task per check and tests the condition after each step.
			if (!looper.isIdle()) looper.runOneTask();
			return condition.getAsBoolean();
		});
	}

	/** Waits without running the main looper. */
	private static void poll(BooleanSupplier condition)
	{
		// 20 s deadline; on expiry the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(2); } catch (InterruptedException e) { }
		}
	}

	/** The files under a folder by relative path, with their sizes. */
	private static TreeMap<String, Long> files(File folder) throws Exception
	{
		TreeMap<String, Long> files = new TreeMap<>();
		if (!folder.exists()) return files;
		// try-with-resources closes the directory stream that Files.walk opens.
		try (Stream<Path> walk = Files.walk(folder.toPath()))
		{
			// The cast turns the stream's iterator method into an Iterable so a for-each loop can
			// walk it.
			for (Path file : (Iterable<Path>) walk::iterator)
			{
				// Directories are skipped; keys are paths relative to the folder, so two trees
				// under different roots compare equal.
				if (Files.isRegularFile(file)) files.put(folder.toPath().relativize(file).toString(), Files.size(file));
			}
		}
		return files;
	}
}
