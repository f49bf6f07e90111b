/*
 * Fetches an issue's previews through PublicationPreviewsStore.obtainPreviews, waits for the
 * listener, and checks what the store kept: titles, descriptions, order, decoded images and the
 * publication's previews availability. The catalogue's previews folders are edited on disk to
 * produce an undecodable image and a missing archive. A third test drives PreviewDownloader
 * directly with its own listener. Native graphics mode lets BitmapFactory decode real pixels.
 */
package com.brisanor.android.le.stores;

import static com.brisanor.android.le.ContentServerTestSupport.waitFor;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.brisanor.android.le.ContentServerTestSupport;
import com.brisanor.android.le.models.PreviewDownloader;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationPreview;
import com.brisanor.android.le.models.database.PublicationPreviewsAvailability;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * An issue's previews downloaded from the content server stand-in and stored by the previews
 * store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublicationPreviewsStoreTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServerTestSupport shelf;

	/** What the store's listener heard. */
	static class Result implements PublicationPreviewsStore.PreviewDownloaderListener
	{
		boolean done;
		Object response;
		/**
		 * Both callbacks set done so a wait also ends on an error; response stays null in that
		 * case.
		 */
		public void onComplete(Object r) { response = r; done = true; }
		public void onError(Throwable e) { done = true; }
	}

	@Before
	public void setUp() throws Exception
	{
		shelf = new ContentServerTestSupport(tmp.newFolder());
		// Syncing here creates the publications every test looks up.
		assertTrue(shelf.sync().success);
	}

	@After
	public void tearDown() throws Exception
	{
		shelf.close();
	}

	@Test
	public void previewsAreStoredWithTheirImagesTitlesAndDescriptions() throws Exception
	{
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		assertNotNull(obtain(free).response);

		List<PublicationPreview> previews = PublicationPreviewsStore.getInstance().getPreviewsViaPublication(free);
		assertEquals(2, previews.size());
		assertEquals("Cover", previews.get(0).getTitle());
		assertEquals("The free issue's cover", previews.get(0).getDescription());
		assertEquals("Contents", previews.get(1).getTitle());
		assertEquals(1, previews.get(1).getOrder().intValue());
		assertEquals(PublicationPreviewsAvailability.AVAILABLE, free.getPreviewsAvailabilityEnum());
		// The 60x80 page between two 6 px side shadows, above the bottom shadow
		Bitmap image = BitmapFactory.decodeByteArray(previews.get(0).getImage(), 0, previews.get(0).getImage().length);
		// 72 is the 60 px page plus two 6 px shadows; the centre of the page lies at x 36 (6 + 30)
		// and y 40.
		assertEquals(72, image.getWidth());
		assertTrue(image.getHeight() > 80);
		assertEquals(Color.rgb(70, 140, 220), image.getPixel(36, 40));

		// Downloaded again, they replace the stored ones
		assertNotNull(obtain(free).response);
		assertEquals(2, PublicationPreviewsStore.getInstance().getPreviewsViaPublication(free).size());
	}

	@Test
	public void anUndecodableImageDropsOnlyItsPreviewAndAMissingArchiveIsAnError() throws Exception
	{
		File previews = new File(shelf.catalogue, "previews/101");
		// These bytes are not an image, so decoding them fails.
		Files.write(new File(previews, "broken.png").toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
		// The third preview reuses p1.png, so only the middle one fails.
		Files.write(new File(previews, "info.xml").toPath(), ("<publication><previews>"
				+ "<preview src=\"/p1.png\"><title>Cover</title><description>One</description></preview>"
				+ "<preview src=\"/broken.png\"><title>Broken</title><description>Two</description></preview>"
				+ "<preview src=\"/p1.png\"><title>Back</title><description>Three</description></preview>"
				+ "</previews></publication>").getBytes(StandardCharsets.UTF_8));
		Publication paid = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.paid");
		obtain(paid);
		List<PublicationPreview> stored = PublicationPreviewsStore.getInstance().getPreviewsViaPublication(paid);
		// The broken preview is dropped and the rest are renumbered, so Back, listed third, gets
		// order 1.
		assertEquals(2, stored.size());
		assertEquals("Back", stored.get(1).getTitle());
		assertEquals(1, stored.get(1).getOrder().intValue());

		// No previews on the server: an error, nothing stored
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		// The folder's files are deleted before the folder itself, because a directory is only
		// removed when it is empty.
		for (File file : new File(shelf.catalogue, "previews/100").listFiles()) file.delete();
		new File(shelf.catalogue, "previews/100").delete();
		Result result = obtain(free);
		assertNull(result.response);
		// The store returns null rather than an empty list when nothing is stored.
		assertNull(PublicationPreviewsStore.getInstance().getPreviewsViaPublication(free));
		assertEquals(PublicationPreviewsAvailability.UNKNOWN, free.getPreviewsAvailabilityEnum());
	}

	@Test
	public void thePreviewDownloaderHandsItsParsedPreviewsToItsListener() throws Exception
	{
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		final Result result = new Result();
		// PreviewDownloader takes its own listener type, so an adapter forwards to the same
		// Result.
		new PreviewDownloader(free).startDownload(new PreviewDownloader.PreviewDownloaderListener()
		{
			public void onComplete(Object r) { result.onComplete(r); }
			public void onError(Throwable e) { result.onError(e); }
		});
		waitFor(() -> result.done);
		List<?> previews = (List<?>) result.response;
		assertEquals(2, previews.size());
		assertEquals("Contents", ((PublicationPreview) previews.get(1)).getTitle());
	}

	private Result obtain(Publication publication)
	{
		final Result result = new Result();
		PublicationPreviewsStore.getInstance().obtainPreviews(publication, result, shelf.activity);
		// Blocks until either callback fires.
		waitFor(() -> result.done);
		return result;
	}
}
