/*
 * Runs the shared TextSearchManager singleton against the sample publication: search() fetches the
 * matching blocks, a TextSearchSnippetAsyncTask turns that cursor into page and snippet rows, and
 * query() gives counts per page. Each test must call setPublicationPath first. The @After hook
 * destroys the manager, so the next test starts with no publication and no remembered query.
 */
package com.brisanor.android.cmn.managers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.brisanor.android.cmn.SamplePublication;
import com.brisanor.android.cmn.fulltextsearch.TextSearchContract.QueryType;
import com.brisanor.android.cmn.fulltextsearch.TextSearchSnippetAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextSearchManagerTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same instance serves every test, so state one test leaves behind shows in the next
	 * unless onDestroy runs.
	 */
	private final TextSearchManager manager = TextSearchManager.getInstance();

	@After
	public void close()
	{
		manager.onDestroy();
	}

	/** Searches as the search view does: blocks, then their snippets; rows as "page: snippet". */
	private List<String> search(String query)
	{
		final List<String> rows = new ArrayList<String>();
		Cursor blocks = manager.search(context, query);
		// executeOnExecutor with Runnable::run runs the background part on this thread, but the
		// result reaches the callback through the main looper. The idle() below delivers it;
		// without that call the list would come back empty.
		new TextSearchSnippetAsyncTask(cursor -> {
			// A null cursor adds no rows.
			while (cursor != null && cursor.moveToNext()) {
				rows.add(cursor.getInt(cursor.getColumnIndex("page")) + ": "
						+ cursor.getString(cursor.getColumnIndex("snippet")));
			}
		}).executeOnExecutor(Runnable::run, blocks);
		shadowOf(Looper.getMainLooper()).idle();
		blocks.close();
		return rows;
	}

	@Test
	public void aWordFindsItsPagesWithCountsAndSnippets()
	{
		manager.setPublicationPath(SamplePublication.path());
		assertTrue(manager.isTextSearchSupported());

		// Three blocks match the prefix "Dunaj" inside longer words: two on page 2 and one on page
		// 3, and each row carries a snippet of its block.
		assertEquals("[2: Bratislava leží na Dunaji., 2: ad stojí vysoko nad Dunajom., "
				+ "3: í najlepšie, aj pri Dunaji.]", search("Dunaj").toString());
		assertEquals("Dunaj", manager.getLastSearchString());

		// The lower-case query finds the same blocks; grouped by page they give 2x2 and 3x1, the
		// same three blocks as the rows above.
		Cursor counts = manager.query(QueryType.BLOCKS_LIKE_SEARCH, "dunaj");
		List<String> pages = new ArrayList<String>();
		while (counts.moveToNext()) {
			pages.add(counts.getInt(counts.getColumnIndex("page")) + "x" + counts.getInt(counts.getColumnIndex("count")));
		}
		counts.close();
		assertEquals("[2x2, 3x1]", pages.toString());

		// No match still returns a cursor, which search() closes, and that cursor has no rows.
		assertTrue(search("zzzz").isEmpty());
	}

	@Test
	public void accentsAndCaseAreFoldedForBlocksAndSnippets()
	{
		manager.setPublicationPath(SamplePublication.path());
		// typed with accents, stored without (and the other way round)
		assertEquals("[3: Čaj na chate chutí najl]", search("čaj").toString());
		assertEquals("[2: Bratislava leží na Dunaji.]", search("LEZI").toString());
		assertEquals("[1: Zvuk, video a galéria na jednej strane.]", search("galéria").toString());
	}

	@Test
	public void lastSearchIsKeptAcrossStartsAndForgottenOnDestroy()
	{
		manager.setPublicationPath(SamplePublication.path());
		search("dunaj");
		manager.setLastSearchItemPosition(2);
		manager.setPublicationPath(SamplePublication.path());
		// The same query after the same path is set again keeps the position.
		search("dunaj");
		assertEquals(2, manager.getLastSearchItemPosition());
		// A different query resets the position to 0.
		search("dunajom");
		assertEquals(0, manager.getLastSearchItemPosition());

		manager.onDestroy();
		assertNull(manager.getLastSearchString());
		assertFalse(manager.isTextSearchSupported());
	}

	@Test
	public void aPublicationWithoutSearchDatabaseHasNoSearch() throws Exception
	{
		String base = SamplePublication.copyTo(tmp.newFolder());
		manager.setPublicationPath(base);
		assertTrue(manager.isTextSearchSupported());
		// The file name is appended directly because base ends with a separator. The manager only
		// notices the missing file once setPublicationPath is called again.
		new File(base + TextSearchManager.DATABASE_FILE_NAME).delete();
		manager.setPublicationPath(base);
		assertFalse(manager.isTextSearchSupported());
		// Without the database both calls return null rather than an empty cursor.
		assertNull(manager.search(context, "dunaj"));
		assertNull(manager.query(QueryType.BLOCKS_LIKE_SEARCH, "dunaj"));
	}
}
