/*
 * Reads page data files through the ZonesStore singleton. pages() parses the publication and calls
 * init with the same base folder; getPageData(page, horizontal) then reads that page's data file
 * for one orientation, stores the result on page.dataVO and sets the page's frame. Zones come back
 * as PageElementVO subclasses in file order, with file paths made absolute under the base folder.
 * The @After hook clears the singleton so no test reads another test's folder, and the broken-file
 * test works on a copy so the shared sample stays intact.
 */
package com.brisanor.android.cmn.stores;

import static org.junit.Assert.*;


import com.brisanor.android.cmn.SamplePublication;
import com.brisanor.android.cmn.managers.FileManager;
import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.FrameVO;
import com.brisanor.android.cmn.models.publication.PageDataVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.ScopeVO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZonesStoreTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear()
	{
		// ZonesStore is shared across tests, and clearing it drops the base folder that init set.
		ZonesStore.getInstance().clear();
	}

	private static List<PageVO> pages(String base)
	{
		PublicationStore store = new PublicationStore();
		store.setPublicationVO(FileManager.obtainPublicationVO(base));
		// init must get the same base as the publication, because zone paths are resolved against
		// it.
		ZonesStore.getInstance().init(base);
		return store.getPages();
	}

	private static void assertFrame(String expected, FrameVO frame)
	{
		assertEquals(expected, frame.x + "," + frame.y + "," + frame.width + "," + frame.height);
	}

	@Test
	public void readsEveryKindOfZoneWithItsFrameAndAttributes()
	{
		String base = SamplePublication.path();
		PageVO page = pages(base).get(1);
		// false asks for the vertical data file, whose page frame is 768 wide and 1024 high.
		PageDataVO data = ZonesStore.getInstance().getPageData(page, false);

		// The returned object is the one the page now holds.
		assertSame(data, page.dataVO);
		assertFrame("0,0,768,1024", page.getFrameVO());
		assertEquals(base + "pages/p1.png", data.images.get(0).src);
		assertFrame("0,0,768,1024", data.images.get(0).frameVO);

		List<PageElementVO> zones = data.zones;
		assertEquals(9, zones.size());
		for (int i = 0; i < zones.size(); i++) {
			// uids run 11 to 19 and zOrder 1 to 9 in file order; for example, the fifth zone has
			// uid 15 and zOrder 5.
			assertEquals(11 + i, zones.get(i).uid);
			assertEquals(i + 1, zones.get(i).zOrder);
			assertTrue(zones.get(i).interactive);
		}

		SoundVO sound = (SoundVO) zones.get(0);
		assertEquals("Chime", sound.title);
		assertEquals(base + "media/chime.mp3", sound.src);
		assertTrue(new File(sound.src).isFile());
		assertTrue(sound.icon && sound.exclusivePlayback && !sound.loop && !sound.autoplay && !sound.external);
		assertFrame("40,40,96,96", sound.getFrameVO());
		// A page-range scope from 1 to 2 covers this page and the next.
		assertEquals(ScopeVO.Type.PAGE_RANGE, sound.scopeVO.type);
		assertEquals(1, sound.scopeVO.from);
		assertEquals(2, sound.scopeVO.to);

		VideoVO video = (VideoVO) zones.get(1);
		assertTrue(video.onStage && video.loop && !video.autoplay);
		assertTrue(new File(video.src).isFile());
		assertFrame("160,40,320,240", video.getFrameVO());

		WebViewVO web = (WebViewVO) zones.get(2);
		// For a local web view, url is a folder that holds index.html.
		assertTrue(new File(web.url, "index.html").isFile());
		assertFalse(web.external);
		assertFrame("500,40,228,240", web.getFrameVO());

		ScrollViewVO scroll = (ScrollViewVO) zones.get(3);
		assertTrue(scroll.scrollsVertically && !scroll.scrollsHorizontally && scroll.bounces);
		// The content is 720 high inside a 240-high frame, so there is room to scroll vertically,
		// the only direction enabled.
		assertEquals(720, scroll.contentSizeVO.height);
		assertEquals(base + "media/scroll.png", scroll.contentVO.src);
		assertFrame("40,320,320,240", scroll.getFrameVO());

		PageLinkVO link = (PageLinkVO) zones.get(4);
		assertEquals("page", link.target);
		// A page link with target "page" carries the page index in value, here 3.
		assertEquals(3, link.value);
		assertFrame("400,320,328,60", link.getFrameVO());

		ImageSequenceVO sequence = (ImageSequenceVO) zones.get(5);
		assertTrue(sequence.continuous && !sequence.onStage && !sequence.accelerometerEnabled);
		assertEquals("horizontal", sequence.direction);
		// initialIndex is an index into images, so 1 is the second of three.
		assertEquals(1, sequence.initialIndex);
		assertEquals(3, sequence.images.size());
		assertEquals("Step 3", sequence.images.get(2).description);
		assertTrue(new File(sequence.images.get(2).src).isFile());
		assertFrame("400,400,160,160", sequence.getFrameVO());

		GalleryVO gallery = (GalleryVO) zones.get(6);
		assertEquals(2, gallery.images.size());
		// Each gallery image keeps its own width, 320 for the second.
		assertEquals(320, gallery.images.get(1).width);
		assertFrame("40,600,320,240", gallery.getFrameVO());

		HyperLinkVO hyperLink = (HyperLinkVO) zones.get(7);
		assertEquals("https://example.org/", hyperLink.url);
		assertEquals("external", hyperLink.target);
		assertFrame("400,600,328,60", hyperLink.getFrameVO());

		AttachedDocumentVO document = (AttachedDocumentVO) zones.get(8);
		// Document paths resolve under base just as media paths do.
		assertEquals(base + "docs/guide.pdf", document.src);
		assertTrue(new File(document.src).isFile());
		assertFrame("400,700,328,60", document.getFrameVO());
	}

	@Test
	public void orientationPicksTheDataFileAndOtherScopesAreRead()
	{
		List<PageVO> pages = pages(SamplePublication.path());
		PageVO cover = pages.get(0);
		// true asks for the horizontal data file: the frame turns 1024 by 768 and the zones are
		// that file's own.
		ZonesStore.getInstance().getPageData(cover, true);
		assertFrame("0,0,1024,768", cover.getFrameVO());
		assertEquals(1, ((PageLinkVO) cover.dataVO.zones.get(0)).value);
		// Asking for the other orientation replaces both the frame and the data held by the page.
		ZonesStore.getInstance().getPageData(cover, false);
		assertFrame("0,0,768,1024", cover.getFrameVO());

		// Page 3's first zone is a sound that autoplays, loops and is not interactive, scoped to
		// the category titled "Travel".
		SoundVO background = (SoundVO) ZonesStore.getInstance().getPageData(pages.get(3), false).zones.get(0);
		assertTrue(background.autoplay && background.loop && !background.interactive);
		assertEquals(ScopeVO.Type.CATEGORY, background.scopeVO.type);
		assertEquals("Travel", background.scopeVO.categoryTitle);
	}

	@Test
	public void aBrokenOrMissingDataFileGivesNoPageData() throws Exception
	{
		String base = SamplePublication.copyTo(tmp.newFolder());
		// The pages are read before the data files are changed, so they still point at the files
		// broken below.
		List<PageVO> pages = pages(base);
		// A uid that is not a number.
		Files.write(new File(base + "pages/p2.xml").toPath(),
				"<data><zones><sound uid=\"x\"/></zones></data>".getBytes(StandardCharsets.UTF_8));
		// A file cut short.
		Files.write(new File(base + "pages/p3.xml").toPath(), "<data><zones>".getBytes(StandardCharsets.UTF_8));
		// p0.xml is the cover's vertical file, the one read with false below.
		new File(base + "pages/p0.xml").delete();

		for (int i : new int[] { 0, 2, 3 }) {
			// Each broken or missing file gives null and leaves the page without a frame.
			assertNull(ZonesStore.getInstance().getPageData(pages.get(i), false));
			assertNull(pages.get(i).getFrameVO());
		}
		// A page whose file is untouched still reads normally.
		assertNotNull(ZonesStore.getInstance().getPageData(pages.get(1), false));
	}
}
