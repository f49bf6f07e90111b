/*
 * Runs Unarchiver on real zip files in a temporary folder and checks the extracted files, the
 * progress values and the error handed to the completion handler. The helper waits for completion
 * by alternately sleeping and draining the main looper, because the test sees results only through
 * those posted callbacks. One Unarchiver instance is also reused to show that a failed run does
 * not block a later one.
 */
package com.bravedex.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnarchiverTest
{
	/**
	 * TemporaryFolder gives each test a fresh root and deletes it afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static class Result implements Unarchiver.CompletionHandler, Unarchiver.ProgressHandler
	{
		final List<Float> progress = new ArrayList<Float>();
		Throwable error;
		boolean done;
		/**
		 * Either callback ends the wait; error stays null when the run succeeds.
		 */
		public void onError(Throwable e) { error = e; done = true; }
		public void onSuccess(Object result) { done = true; }
		public void onProgressUpdate(float p) { progress.add(p); }
	}

	private static Result unarchive(String zip, String dest) throws InterruptedException
	{
		return unarchive(new Unarchiver(zip, dest));
	}

	private static Result unarchive(Unarchiver unarchiver) throws InterruptedException
	{
		Result result = new Result();
		unarchiver.setProgressHandler(result);
		unarchiver.unarchiveWithCompletionHandler(result);
		// At most 500 rounds of 10 ms, about five seconds, after which the assertion below fails
		// the test instead of letting it hang.
		for (int i = 0; i < 500 && !result.done; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(result.done);
		return result;
	}

	@Test
	public void unzipsWithProgressAndReportsABrokenArchive() throws Exception
	{
		File zip = tmp.newFile("issue.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// A directory entry, two nested files, a top-level file and one entry whose path
			// climbs out of the destination.
			String[] names = {"pages/", "pages/1.txt", "pages/2.txt", "info.xml", "../escaped.txt"};
			for (String name : names)
			{
				out.putNextEntry(new ZipEntry(name));
				// Directory entries, which end in a slash, get no data; each file holds text
				// naming itself, so its content can be checked.
				if (!name.endsWith("/")) out.write(("data of " + name).getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		File dest = new File(tmp.getRoot(), "out/issue");
		Result result = unarchive(zip.getPath(), dest.getPath() + File.separator);

		// the entry that would land outside is not written, and the caller hears of it
		assertTrue(String.valueOf(result.error), result.error instanceof IOException && result.error.getMessage().contains("../escaped.txt"));
		assertEquals("data of pages/2.txt", new String(Files.readAllBytes(new File(dest, "pages/2.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(dest, "pages/1.txt").isFile());
		assertTrue(new File(dest, "info.xml").isFile());
		assertFalse(new File(dest.getParentFile(), "escaped.txt").exists());
		// 4 of the 5 entries are extracted, each one posting progress (read when the post runs)
		assertEquals(4, result.progress.size());
		for (int i = 1; i < 4; i++) assertTrue(result.progress.get(i) >= result.progress.get(i - 1));
		// 0.8 is 4 extracted entries out of 5 in all, so the skipped entry still counts in the
		// total though it posts no progress.
		assertEquals(0.8f, result.progress.get(3), 1e-6);

		File broken = tmp.newFile("broken.zip");
		Files.write(broken.toPath(), "not a zip archive".getBytes(StandardCharsets.UTF_8));
		result = unarchive(broken.getPath(), dest.getPath() + File.separator);
		// A file that is not a zip fails with ZipException before any entry is read, hence no
		// progress at all.
		assertTrue(result.error instanceof ZipException);
		assertTrue(result.progress.isEmpty());
	}

	@Test
	public void aReusedUnarchiverReportsASuccessAfterAFailure() throws Exception
	{
		File zip = new File(tmp.getRoot(), "late.zip");
		Unarchiver unarchiver = new Unarchiver(zip.getPath(), tmp.getRoot().getPath() + "/out/");
		// The archive does not exist yet, so the first run fails; the same instance is then run
		// again once the file has been written.
		assertNotNull(unarchive(unarchiver).error);

		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("info.xml"));
			out.closeEntry();
		}
		// An entry with no data still comes out as a file.
		assertNull(unarchive(unarchiver).error);
		assertTrue(new File(tmp.getRoot(), "out/info.xml").isFile());
	}
}
