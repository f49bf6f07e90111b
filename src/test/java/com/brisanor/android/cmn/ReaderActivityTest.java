/*
 * Robolectric tests that run ReaderActivity on a fresh copy of the sample publication in a
 * temporary folder and check what its pager, publication store and navigation views show. copyWith
 * can rewrite one file of the copy first, to test a variant. Each test starts the reader through
 * start with the path extra. It then sends synthetic touches from the root view, or calls the
 * activity directly, and advances the main looper with idle so that posted and delayed work runs.
 * open keeps the controller and activity in fields, and close tears them down after each test. The
 * static helpers take the activity as an argument, and ReaderZonesTest imports them statically.
 */
package com.brisanor.android.cmn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brisanor.android.cmn.adapters.ThumbsAdapter;
import com.brisanor.android.cmn.ui.PageView;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader on a copy of the sample publication (pages 0-3 in chapters Intro and Travel, a
 * topic on page 2, a search database), started as the app starts it, with its path.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest
{
	/**
	 * Each test gets its own folders, which are deleted afterwards, so a rewritten copy never
	 * reaches another test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by open; close destroys the activity it holds, and a test that opens twice must destroy
	 * the first one itself.
	 */
	private ActivityController<ReaderActivity> controller;
	private ReaderActivity reader;

	/**
	 * Skips the teardown when the test failed before open assigned a controller.
	 */
	@After
	public void close()
	{
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * Keeps both the controller and the activity so the private helpers can work on reader without
	 * arguments.
	 */
	private ReaderActivity open(String path)
	{
		controller = start(path);
		reader = controller.get();
		return reader;
	}

	/** The reader started as the app starts it, with the publication's path. */
	public static ActivityController<ReaderActivity> start(String path)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
				.putExtra(ReaderActivity.EXTRA_PUBLICATION_PATH, path);
		// setup() takes the activity through create, start and resume; the idle that follows lets
		// the work posted during startup run before any assertion.
		ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		idle(1000);
		return controller;
	}

	public static void idle(long ms)
	{
		// Advances the main looper's clock by ms and runs every task that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the UI (the reader moves the pager from a thread of its own) until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is ten seconds of real time. Each round advances the UI by 100 ms and
		// sleeps 20 ms so the reader's own thread can progress. The final assert checks the
		// condition once more, so a timeout fails with the message what.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			idle(100);
			Thread.sleep(20);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	private void waitForPage(int position) throws InterruptedException
	{
		waitForPage(reader, position);
	}

	public static void waitForPage(ReaderActivity reader, int position) throws InterruptedException
	{
		// Both must agree, so a state where only one of the pager and the store has reached the
		// position still counts as waiting.
		waitFor("page " + position, () -> reader.mViewPagerView.getCurrentItem() == position
				&& reader.mPublicationStore.getCurrentPagePosition() == position);
	}

	public static void touch(View view, int action, float x, float y)
	{
		// The event is placed in window coordinates and dispatched from the root, so it goes
		// through normal hit-testing and reaches whatever view lies on top at that point. For
		// example, a view at (0, 120) touched at x 50, y 50 gets an event at (50, 170).
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
		view.getRootView().dispatchTouchEvent(event);
		// The event is returned to the pool once dispatch has finished with it.
		event.recycle();
	}

	/** A tap in the middle of the view, as the window delivers it. */
	public static void tap(View view)
	{
		// Down and up fall at the same point. The 400 ms idle afterwards lets handlers that react
		// to a completed tap run.
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
		idle(400);
	}

	private PageView currentPage()
	{
		return currentPage(reader);
	}

	public static PageView currentPage(ReaderActivity reader)
	{
		// The pager lays pages one width apart, so the page on screen is the child whose left edge
		// equals the current item times the pager width. For example, item 2 in a 480 px pager has
		// its left edge at 960.
		for (int i = 0; i < reader.mViewPagerView.getChildCount(); i++)
		{
			View child = reader.mViewPagerView.getChildAt(i);
			if (child.getLeft() == reader.mViewPagerView.getCurrentItem() * reader.mViewPagerView.getWidth())
				return (PageView) child;
		}
		// Also reached when the pager has no laid-out children yet.
		throw new AssertionError("no page on screen");
	}

	private boolean actionBarShown()
	{
		// A showing action bar is what these tests take as the navigation being open.
		return reader.getActionBar().isShowing();
	}

	@Test
	public void opensAPublicationAndPagesThroughIt() throws Exception
	{
		open(SamplePublication.copyTo(tmp.newFolder()));
		assertEquals(4, reader.mViewPagerView.getAdapter().getCount());
		assertEquals(0, reader.mViewPagerView.getCurrentItem());
		assertFalse(actionBarShown());

		// A swipe from right to left turns to the next page, which the store then holds.
		View pager = reader.mViewPagerView;
		// The finger goes down 20 px from the right edge and moves five times, each a sixth of the
		// width further left, then lifts at x 20. With width 480 the moves go to 380, 300, 220,
		// 140 and 60. The idle(10) between moves gives each event a later time.
		long down = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, pager.getWidth() - 20, y, 0));
		for (int i = 1; i <= 5; i++)
		{
			idle(10);
			pager.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					pager.getWidth() - 20 - i * pager.getWidth() / 6f, y, 0));
		}
		pager.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, y, 0));
		waitForPage(1);
		assertEquals("Media", reader.mPublicationStore.getCurrentPage().title);
		// The page's zones are laid out on it.
		assertTrue(currentPage().getChildCount() > 2);
	}

	@Test
	public void aTapShowsTheNavigationAndBackHidesItThenLeaves() throws Exception
	{
		open(SamplePublication.copyTo(tmp.newFolder()));
		tap(reader.mViewPagerView);
		assertTrue(actionBarShown());
		assertEquals(View.VISIBLE, reader.mOverlay.getVisibility());
		assertEquals(View.VISIBLE, reader.mBottomBarFromHorizontalNavigationGroup.getVisibility());
		assertEquals(View.VISIBLE, reader.mHorizontalNavigationGroup.getVisibility());
		// Chapters, arrow, thumbs; the current (first) page is marked.
		assertEquals(3, reader.mHorizontalNavigationGroup.getChildCount());
		assertEquals(4, reader.mThumbsListView.getChildCount());

		// With the navigation open, Back only closes it; the strips are dropped and the activity
		// does not finish.
		reader.onBackPressed();
		idle(1000);
		assertFalse(actionBarShown());
		assertEquals(View.INVISIBLE, reader.mOverlay.getVisibility());
		assertEquals(View.GONE, reader.mBottomBarFromHorizontalNavigationGroup.getVisibility());
		assertEquals(View.GONE, reader.mHorizontalNavigationGroup.getVisibility());
		assertNull(reader.mThumbsListView);
		assertFalse(reader.isFinishing());

		// A tap on the overlay closes the navigation too; with nothing open, Back leaves.
		tap(reader.mViewPagerView);
		assertTrue(actionBarShown());
		reader.mOverlay.performClick();
		idle(1000);
		assertFalse(actionBarShown());
		// Nothing is open now, so this Back finishes the activity.
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
	}

	/** A copy of the sample in the folder whose file (publication.xml, a page's data) is changed by the replacement. */
	public static String copyWith(File folder, String file, String regex, java.util.function.Function<java.util.regex.MatchResult, String> replacement) throws Exception
	{
		String path = SamplePublication.copyTo(folder);
		File xml = new File(folder, file);
		String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		// DOTALL lets . span line breaks, which the topics removal below needs. replaceAll
		// replaces every match, each through the function, and the result is written back as UTF-8
		// over the same file; the returned path is the one copyTo gave.
		Files.write(xml.toPath(), java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.DOTALL).matcher(text)
				.replaceAll(replacement).getBytes(StandardCharsets.UTF_8));
		return path;
	}

	@Test
	public void theStripsJumpToTheirPageAndTheCoverButtonToTheFirst() throws Exception
	{
		// Page ids that are not positions (1-based).
		open(copyWith(tmp.newFolder(), "publication.xml", "<page id=\"(\\d)\"", m -> "<page id=\"" + (Integer.parseInt(m.group(1)) + 1) + "\""));
		// After the rewrite the ids 0-3 read 1-4, while the waits below check positions, so a jump
		// that went by id would land one page off.
		tap(reader.mViewPagerView);

		// The chapter "Travel" opens its first page, 2.
		tap(reader.mCategoriesListView.getChildAt(1));
		waitForPage(2);

		// The second thumb is position 1, a page of the chapter Intro.
		tap(reader.mThumbsListView.getChildAt(1));
		waitForPage(1);
		assertEquals("Intro", reader.mPublicationStore.getCurrentPage().categoryVO.title);

		reader.mCoverButton.performClick();
		waitForPage(0);
		// A later opening of the strips marks the current page's thumb (its position).
		tap(reader.mThumbsListView.getChildAt(3));
		waitForPage(3);
		// Closing and reopening the strips builds the thumbs list anew, so the selection is
		// checked on a fresh list.
		reader.switchHorizontalNavigationVisibility();
		idle(1000);
		reader.switchHorizontalNavigationVisibility();
		idle(1000);
		assertTrue(reader.mThumbsListView.getChildAt(3).isSelected());
		assertFalse(reader.mThumbsListView.getChildAt(0).isSelected());
	}

	@Test
	public void theThumbsStripTakesAnyThumbNameAndARowKeepsOneDetachListener() throws Exception
	{
		// Page 1's thumb has an upper-case extension, page 2's file is missing.
		File folder = tmp.newFolder();
		// Group 1 picks the page: p1.png becomes p1.PNG and p2.png becomes p2.gif, a name with no
		// file behind it.
		String path = copyWith(folder, "publication.xml", "thumbs/p([12])\\.png", m -> m.group(1).equals("1") ? "thumbs/p1.PNG" : "thumbs/p2.gif");
		// Renamed so that the upper-case name exists; the assert makes a failed rename stop the
		// test here.
		assertTrue(new File(folder, "thumbs/p1.png").renameTo(new File(folder, "thumbs/p1.PNG")));
		open(path);
		tap(reader.mViewPagerView);
		// All four rows are still built despite the odd and missing thumbs.
		assertEquals(4, reader.mThumbsListView.getChildCount());

		// A row view bound again and again holds the one listener it was made with.
		ThumbsAdapter adapter = (ThumbsAdapter) reader.mThumbsListView.getAdapter();
		// One row is rebound as the convertView for positions 1 and 3. Its attach-state listeners
		// are then read from View's private fields by reflection, and exactly one must remain.
		View row = adapter.getView(0, null, reader.mThumbsListView);
		adapter.getView(1, row, reader.mThumbsListView);
		adapter.getView(3, row, reader.mThumbsListView);
		Object listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(row, "mListenerInfo"), "mOnAttachStateChangeListeners");
		assertEquals(1, ((java.util.Collection<?>) listeners).size());
	}

	@Test
	public void theTopicsListJumpsToItsPageAndShowsOnlyWithTopics() throws Exception
	{
		open(SamplePublication.copyTo(tmp.newFolder()));
		tap(reader.mViewPagerView);
		assertTrue(reader.mTopicsMenuItem.isVisible());

		// The topics button in the action bar.
		View topicsButton = findTopicsButton(reader.getWindow().getDecorView());
		// The first ActionMenuItemView in the decor tree is taken as the topics button.
		topicsButton.performClick();
		idle(1000);
		assertEquals(View.VISIBLE, reader.mTopicsListView.getVisibility());
		assertEquals(View.GONE, reader.mHorizontalNavigationGroup.getVisibility());
		ListView topics = reader.mTopicsListView;
		assertEquals(1, topics.getAdapter().getCount());
		// The only row, position 0, with id 0.
		topics.performItemClick(topics.getChildAt(0), 0, 0);
		waitForPage(2);
		assertEquals("Bratislava", reader.mPublicationStore.getCurrentPage().title);
		// Destroyed here because open replaces controller and close only tears down the last one.
		controller.pause().stop().destroy();

		// Without topics there is no topics button.
		open(copyWith(tmp.newFolder(), "publication.xml", "<topics>.*</topics>", m -> ""));
		tap(reader.mViewPagerView);
		assertFalse(reader.mTopicsMenuItem.isVisible());
		assertEquals(0, reader.mTopicsListView.getCount());
	}

	private View findTopicsButton(View view)
	{
		// Depth-first, in child order; matched by simple class name, and null when the subtree has
		// none.
		if (view.getClass().getSimpleName().equals("ActionMenuItemView"))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = findTopicsButton(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void aSearchFromTheFieldListsResultsAndATapOpensThePageWithTheHit() throws Exception
	{
		open(SamplePublication.copyTo(tmp.newFolder()));
		tap(reader.mViewPagerView);

		// The field opens from its search button (the search bar's second child).
		View searchView = reader.mMenu.findItem(R.id.action_search).getActionView();
		LinearLayout searchBar = (LinearLayout) ((ViewGroup) searchView).getChildAt(0);
		searchBar.getChildAt(1).performClick();
		idle(1000);
		View panel = reader.findViewById(R.id.textSearchView);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, reader.mHorizontalNavigationGroup.getVisibility());

		EditText field = (EditText) ((ViewGroup) ((ViewGroup) searchBar.getChildAt(2)).getChildAt(1)).getChildAt(0);
		field.setText("dunaj");
		// The query and its hint are light, to read on the dark bar.
		assertTrue(Color.luminance(field.getCurrentTextColor()) > 0.5f && Color.luminance(field.getCurrentHintTextColor()) > 0.5f);
		ListView results = ((com.brisanor.android.cmn.ui.TextSearchView) panel).getListView();
		// Three rows must also be laid out, so getChildAt(2) below exists.
		waitFor("results", () -> results.getCount() == 3 && results.getChildCount() == 3);

		// The last result is on page 3 ("... aj pri Dunaji."): it opens with the word marked.
		results.performItemClick(results.getChildAt(2), 2, 0);
		waitForPage(3);
		idle(1000);
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(actionBarShown());
		assertNotNull(reader.mPublicationStore.getCurrentPage().getTextSearchLastResultVO());
		// Counts the children whose background is a ColorDrawable of exactly this colour; one mark
		// is expected for the hit.
		int marks = 0;
		PageView page = currentPage();
		for (int i = 0; i < page.getChildCount(); i++)
		{
			View child = page.getChildAt(i);
			if (child.getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) child.getBackground()).getColor() == 0x66a50107)
				marks++;
		}
		assertEquals(1, marks);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void aPinchZoomsAGalleryToTheFullScreenAndBackZoomsItOut() throws Exception
	{
		open(SamplePublication.copyTo(tmp.newFolder()));
		// Jumps to the media page without a smooth scroll.
		reader.mViewPagerView.setCurrentItem(1, false);
		idle(1000);
		PageView page = currentPage();
		GalleryZoneView gallery = zone(reader, GalleryZoneView.class);

		// The gap between the fingers grows from a tenth to nine tenths of the gallery's width, a
		// ninefold spread.
		pinch(gallery, 0.45f, 0.55f, 0.05f, 0.95f);
		idle(1000);
		assertTrue(reader.mZoomManager.isZoomed());
		assertSame(reader.mZoomManager, gallery.getParent());
		assertEquals(reader.mZoomManager.getWidth(), gallery.getWidth());

		// Back first unzooms and returns the gallery to the same page view, without leaving.
		reader.onBackPressed();
		idle(1000);
		assertFalse(reader.mZoomManager.isZoomed());
		assertSame(page, gallery.getParent());
		assertFalse(reader.isFinishing());
	}

	/** The zone of the type on the page on screen. */
	public static <T extends View> T zone(ReaderActivity reader, Class<T> type)
	{
		// Returns the first child of the type or a subclass of it on the page on screen; it fails
		// when there is none.
		PageView page = currentPage(reader);
		for (int i = 0; i < page.getChildCount(); i++)
			if (type.isInstance(page.getChildAt(i)))
				return type.cast(page.getChildAt(i));
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Two fingers on the view, from the fractions of its width a0, b0 to a1, b1. */
	public static void pinch(View view, float a0, float b0, float a1, float b1)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Both fingers move along the view's horizontal midline.
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		View root = view.getRootView();
		root.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_DOWN, at[0] + a0 * view.getWidth(), y));
		// The pointer index 1 is shifted into the action's index bits, so this is the second
		// finger going down.
		root.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				at[0] + a0 * view.getWidth(), y, at[0] + b0 * view.getWidth(), y));
		for (int i = 1; i <= 10; i++)
		{
			idle(10);
			// Linear steps in tenths. For example, with a0 0.45 and a1 0.05, step 5 gives 0.45 -
			// 0.4 * 5 / 10 = 0.25.
			float a = a0 + (a1 - a0) * i / 10, b = b0 + (b1 - b0) * i / 10;
			root.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_MOVE, at[0] + a * view.getWidth(), y, at[0] + b * view.getWidth(), y));
		}
		// The second finger lifts while both are still reported, then the first lifts alone.
		root.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				at[0] + a1 * view.getWidth(), y, at[0] + b1 * view.getWidth(), y));
		root.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_UP, at[0] + a1 * view.getWidth(), y));
	}

	private static MotionEvent pointers(long down, int action, float... xy)
	{
		// xy holds x, y pairs, so a trailing odd value is ignored. Pointer ids equal their
		// indices, and each pointer gets pressure and size 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The trailing arguments set meta and button state 0, x and y precision 1, and device,
		// edge flags, source and flags 0.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
