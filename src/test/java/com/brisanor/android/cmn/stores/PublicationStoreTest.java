/*
 * Builds a PublicationStore from FileManager.obtainPublicationVO on a publication folder and
 * checks what it parsed: pages with their thumbs and data files for each orientation, categories,
 * topics, and the current page with its listener. A publication.cpgx in the folder is read in
 * place of publication.xml. A broken or missing file leaves the store with no publication rather
 * than throwing. Tests that write files work on a copy in a temporary folder, so the shared sample
 * stays unchanged.
 */
package com.brisanor.android.cmn.stores;

import static org.junit.Assert.*;

import com.brisanor.android.cmn.SamplePublication;
import com.brisanor.android.cmn.managers.FileManager;
import com.brisanor.android.cmn.models.publication.CategoryVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.models.publication.TopicVO;
import com.brisanor.android.cmn.parsers.PublicationParser;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicationStoreTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Opens a folder the way ReaderActivity.init does. */
	private PublicationStore open(String path, List<String> changes)
	{
		PublicationStore store = new PublicationStore();
		// The listener is set before the publication so that any page change it triggers is
		// recorded as "title@position".
		store.setOnPublicationListener((page, position) -> changes.add(page.title + "@" + position));
		store.setPublicationVO(FileManager.obtainPublicationVO(path));
		return store;
	}

	@Test
	public void opensTheSamplePublicationWithItsPagesCategoriesAndTopics()
	{
		String base = SamplePublication.path();
		List<String> changes = new ArrayList<String>();
		PublicationStore store = open(base, changes);

		assertTrue(store.isPublication());
		// basePath is the folder path as given, with its trailing separator, and the paths checked
		// below are built on it.
		assertEquals(base, store.getPublicationVO().basePath);
		assertTrue(store.getPublicationVO().isCategories());
		assertEquals(2, store.getPublicationVO().categories.size());
		assertEquals("Travel", ((CategoryVO) store.getPublicationVO().categories.get(1)).title);

		ArrayList<PageVO> pages = store.getPages();
		assertEquals(4, pages.size());
		String[] titles = { "Cover", "Media", "Bratislava", "High Tatras" };
		for (int i = 0; i < pages.size(); i++) {
			PageVO page = pages.get(i);
			// Page ids follow list order from 0, so id and index agree; for example, page 2 is
			// "Bratislava".
			assertEquals(i, page.id);
			assertEquals(titles[i], page.title);
			// Relative thumb paths resolve against basePath; for example, the last page's thumb is
			// base + "thumbs/p3.png".
			assertEquals(base + "thumbs/p" + i + ".png", page.thumbVO.getFile().getPath());
			assertTrue(new File(page.dataPathVO.vertical).isFile());
			assertTrue(new File(page.dataPathVO.horizontal).isFile());
		}
		// Only the cover's horizontal path is checked by value; for the other pages the loop above
		// checks only that the files exist.
		assertEquals(base + "pages/p0_h.xml", pages.get(0).dataPathVO.horizontal);
		assertEquals("Intro", pages.get(1).categoryVO.title);
		assertEquals("Travel", pages.get(3).categoryVO.title);

		// topic.page is a page index, here 2, and below it serves both to pick the page and as its
		// position.
		TopicVO topic = (TopicVO) store.getPublicationVO().topics.get(0);
		assertEquals(2, topic.page);
		assertEquals("Travel", topic.category);
		assertEquals("A walk by the Danube", topic.title);
		assertTrue(new File(topic.thumbVO.src).isFile());

		// There is no current page until setCurrentPage is called.
		assertNull(store.getCurrentPage());
		store.setCurrentPage(pages.get(topic.page), topic.page);
		assertSame(pages.get(2), store.getCurrentPage());
		assertEquals(2, store.getCurrentPagePosition());
		// One call gives one listener record: "Bratislava" at position 2.
		assertEquals("[Bratislava@2]", changes.toString());

		// clear() drops the publication, so getPages() returns null, not an empty list.
		store.clear();
		assertFalse(store.isPublication());
		assertNull(store.getPages());
	}

	@Test
	public void publicationCpgxIsReadBeforePublicationXml() throws Exception
	{
		String base = SamplePublication.copyTo(tmp.newFolder());
		// One category with an empty title holds one page that reuses page 3's files, and there is
		// no topics element.
		write(base + "publication.cpgx", "<publication><categories><category title=\"\">"
				+ "<page id=\"0\" title=\"Only\"><thumb vertical=\"thumbs/p3.png\" horizontal=\"thumbs/p3.png\"/>"
				+ "<data vertical=\"pages/p3.xml\" horizontal=\"pages/p3.xml\"/></page></category></categories></publication>");

		PublicationStore store = open(base, new ArrayList<String>());
		assertEquals(1, store.getPages().size());
		assertEquals("Only", store.getPages().get(0).title);
		// A single untitled category leaves isCategories false. With no topics element, topics
		// stays null instead of becoming empty.
		assertFalse(store.getPublicationVO().isCategories());
		assertNull(store.getPublicationVO().topics);
	}

	@Test
	public void aBrokenOrMissingPublicationFileGivesNoPublication() throws Exception
	{
		String base = SamplePublication.copyTo(tmp.newFolder());
		String[] broken = {
				"<publication><categories><category title=\"A\"><page id=\"0\">",  // cut short
				"<publication><categories><category title=\"A\"><page title=\"no id\"/></category></categories></publication>",
				"<publication><topics><topic page=\"two\" title=\"T\"/></topics></publication>",
				"<Publication><categories/></Publication>",                            // case differs
				"not xml at all" };
		// The cases, in order: truncated XML, a page without an id, a topic page that is not a
		// number, a root element in different case, and text that is not XML.
		for (String content : broken) {
			write(base + "publication.cpgx", content);
			PublicationStore store = open(base, new ArrayList<String>());
			// The content doubles as the assertion message, so a failure names its case.
			assertFalse(content, store.isPublication());
			assertNull(content, store.getPages());
			// the parser itself gives null, as it promises, rather than throwing
			assertNull(content, new PublicationParser(base).parse(new FileInputStream(base + "publication.cpgx")));
		}

		// A folder that does not exist also gives no publication.
		assertFalse(open(tmp.getRoot().getPath() + "/missing/", new ArrayList<String>()).isPublication());
		new File(base + "publication.cpgx").delete();
		new File(base + "publication.xml").delete();
		// With neither file in the folder there is no publication.
		assertFalse(open(base, new ArrayList<String>()).isPublication());
	}

	private static void write(String path, String content) throws Exception
	{
		// Overwrites any existing file, which the loop above relies on to try each case in turn.
		Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
