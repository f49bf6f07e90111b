/*
 * Launches LibraryActivity from a launcher intent and drives its views through the shelf's flows:
 * splash and shelf, purchase, download with cancel and progress, reading, previews, links, push
 * messages, menu dialogs, rotation, restoring purchases, and moving an issue in from the Local
 * Store folder. setUp registers the two store products with their prices before
 * ContentServerTestSupport resets the singletons and starts the server. tearDown takes the
 * activity down before closing that support. The test itself runs the main looper's tasks, so
 * waitFor, idleFor and step decide when queued and delayed work happens.
 */
package com.brisanor.android.le;

import static com.brisanor.android.le.ContentServerTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brisanor.android.cmn.parsers.schema.CoverpageHyperlinkSchemaUriParser;
import com.brisanor.android.le.managers.CoverpageDialogFragmentsManager;
import com.brisanor.android.le.biling.util.IabHelper;
import com.brisanor.android.le.events.PricesUpdatedEvent;
import com.brisanor.android.le.events.SyncEvent;
import com.brisanor.android.le.models.database.Device;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.models.database.PurchaseType;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.stores.SubscriptionStore;
import com.brisanor.android.le.ui.LibraryItemView;
import com.brisanor.android.le.ui.SplashScreenFragment;
import com.brisanor.android.network.requests.NetworkRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import sk.brisanor.android.debug.R;

/**
 * The shelf's screens driven from the launcher activity, against the content server stand-in on
 * the port the app's settings name, serving a copy of the sample catalogue; the store stand-in
 * sells the paid issue and the subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest
{
	/**
	 * Each test gets a fresh folder for the catalogue copy.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created anew in setUp; it owns the server, the copied catalogue and the recorded bus events.
	 */
	private ContentServerTestSupport shelf;
	/**
	 * Null until launch(), which tearDown checks.
	 */
	private ActivityController<LibraryActivity> controller;
	/**
	 * Reassigned by rotate(), because recreating gives a new activity instance.
	 */
	private LibraryActivity activity;

	@Before
	public void setUp() throws Exception
	{
		// Starts from IabHelper's reset state, so what another test put there does not carry over.
		IabHelper.resetForTest();
		// The shelf's prices come from these entries, for example "Buy 1,99 €" on the paid issue
		// and "4,99 €" on the subscription button.
		IabHelper.putProduct("sample.issue.paid", IabHelper.ITEM_TYPE_INAPP, "1,99 €");
		IabHelper.putProduct("sample.subscription.1month", IabHelper.ITEM_TYPE_SUBS, "4,99 €");
		// A fixed port instead of a free one, so the server's address matches the one the settings
		// give.
		shelf = new ContentServerTestSupport(tmp.newFolder(), 8765);
	}

	@After
	public void tearDown() throws Exception
	{
		try
		{
			// Takes the activity through pause, stop and destroy in lifecycle order, and skips
			// this when the test failed before launch.
			if (controller != null) controller.pause().stop().destroy();
		}
		finally
		{
			// Runs in finally so the server is stopped and the singletons are reset even if
			// destroying the activity throws.
			shelf.close();
			IabHelper.resetForTest();
		}
	}

	/** Starts the app from the launcher intent. */
	private void launch()
	{
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(LibraryActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		activity = controller.get();
	}

	/** Waits for the start-up sync and the splash's time, then for the shelf's two issues. */
	private void awaitShelf()
	{
		// The start-up sync is over once its SyncEvent has been posted to the bus.
		waitFor(() -> !shelf.events(SyncEvent.class).isEmpty());
		// Moves the looper's clock one second forward instead of sleeping, so work delayed by up
		// to a second, such as the splash's, falls due at once.
		idleFor(1000);
		// The list fills after the sync, so the items are polled.
		waitFor(() -> item("Paid issue") != null && item("Free issue") != null);
	}

	private static void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The shelf's item showing the issue of that name, or null. */
	private LibraryItemView item(String name)
	{
		// Only the list's current child views are searched, so an item that is not laid out counts
		// as missing.
		ListView list = activity.findViewById(R.id.library_list_view);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			LibraryItemView item = (LibraryItemView) list.getChildAt(i);
			if (name.equals(item.getTitleTextView().getText().toString())) return item;
		}
		return null;
	}

	/** Runs the main looper's due tasks one at a time until the condition holds (20 s at most). */
	private static void step(BooleanSupplier condition) throws InterruptedException
	{
		// waitFor idles the looper fully, but step runs one task and then checks the condition.
		// This catches states that last only between two tasks, such as the "Cancel" label or each
		// progress text.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			// Checked before every task, so the 20 s limit holds even while tasks keep coming.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// With nothing due, a short sleep lets background threads post their next task.
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(2);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String button(LibraryItemView item)
	{
		// A hidden button reads as null, so no text comparison can match it.
		return item.getActionButton().getVisibility() == View.VISIBLE ? item.getActionButton().getText().toString() : null;
	}

	@Test
	public void startShowsTheSplashThenTheShelfWithCoversNamesAndPrices()
	{
		launch();
		SplashScreenFragment splash = (SplashScreenFragment) activity.getSupportFragmentManager().findFragmentByTag("splash");
		assertNotNull(splash);
		// The action bar is hidden during the splash; both checks flip once the shelf is shown.
		assertTrue(splash.getView().isShown());
		assertFalse(activity.getActionBar().isShowing());

		awaitShelf();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("splash"));
		assertTrue(activity.getActionBar().isShowing());
		// Prices can arrive after the items, so the button's price text is waited for.
		waitFor(() -> "Buy 1,99 €".equals(button(item("Paid issue"))));
		assertEquals("Get free", button(item("Free issue")));
		for (String name : new String[] { "Paid issue", "Free issue" })
		{
			// Covers load in the background; a BitmapDrawable marks a loaded cover.
			waitFor(() -> item(name).getCoverImageView().getDrawable() instanceof BitmapDrawable);
			// No download has started, so no overlay is shown.
			assertFalse(item(name).getDownloadOverlay().isShown());
		}
	}

	@Test
	public void actionButtonsAskTheStoreCancelDownloadAndRead() throws Exception
	{
		launch();
		awaitShelf();
		// The paid issue's purchase goes to the store, which answers unpaid
		waitFor(() -> "Buy 1,99 €".equals(button(item("Paid issue"))));
		// The store answers as if the user canceled, and its log line is the only sign to wait
		// for.
		item("Paid issue").getActionButton().performClick();
		waitFor(() -> ShadowLog.getLogsForTag("IabHelper").stream().anyMatch(l -> l.msg.contains("User canceled: sample.issue.paid")));
		Publication paid = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.paid");
		// A canceled purchase changes neither the purchase state nor the download state, and the
		// button keeps its price.
		assertEquals(PurchaseType.NONE, paid.getPurchaseTypeEnum());
		assertEquals(PublicationDownloadState.NONE, paid.getDownloadStateEnum());
		assertEquals("Buy 1,99 €", button(item("Paid issue")));

		// The free issue's download, canceled as soon as it runs
		LibraryItemView item = item("Free issue");
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		item.getActionButton().performClick();
		// step catches the "Cancel" label while the download runs, where waitFor could run on to
		// the download's end.
		step(() -> "Cancel".equals(button(item)));
		item.getActionButton().performClick();
		// The label changes at the click, before the request has stopped.
		assertEquals("Canceled", item.getTextProgressBar().getText().getText().toString());
		// Until the request has seen the cancel, then the item's reset
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(NetworkRequest.class.getName())));
		// Gives the item's delayed reset looper time to run.
		idleFor(600);
		assertEquals("Get free", button(item));
		assertFalse(item.getDownloadOverlay().isShown());
		// Nothing was unpacked.
		assertFalse(new File(free.getStorageRootPath(), "publication.xml").exists());

		// Downloaded again, its progress shown on the item after each step
		Set<String> texts = new LinkedHashSet<String>();
		List<Integer> progress = new ArrayList<Integer>();
		item.getActionButton().performClick();
		// Samples the overlay before each task until the label reads "Read".
		step(() -> {
			if (item.getDownloadOverlay().isShown())
			{
				texts.add(item.getTextProgressBar().getText().getText().toString());
				progress.add(item.getTextProgressBar().mSmoothProgressBar.getProgress());
			}
			return "Read".equals(button(item));
		});
		assertTrue(texts.contains("Preparing…"));
		// A size text such as "12.5 KB / 40 KB", possibly followed by more.
		assertTrue(texts.stream().anyMatch(t -> t.matches("[\\d.]+ KB / [\\d.]+ KB.*")));
		assertTrue(texts.contains("Unpacking…"));
		// Progress hits exactly 70 at some sampled point.
		assertTrue(progress.contains(70));
		assertFalse(item.getDownloadOverlay().isShown());
		// The overlay is gone once the download is done, and the unpacked issue has its
		// publication.xml.
		assertTrue(new File(free.getStorageRootPath(), "publication.xml").exists());

		// Read: the reader is started on the issue
		item.getActionButton().performClick();
		// Read starts the reader activity with this issue's product identifier.
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(PublicationReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("sample.issue.free", reader.getStringExtra(PublicationReaderActivity.EXTRA_PUBLICATION_PRODUCT_IDENTIFIER));
	}

	@Test
	public void aCoverOpensItsPreviewAndTheReadersLinkAndAPushComeToTheShelf()
	{
		launch();
		awaitShelf();
		// A cover click opens the preview as a fragment in android.R.id.content, which is where
		// the next lines find it.
		item("Free issue").getCoverImageView().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View preview = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		ViewPager pager = preview.findViewById(R.id.previews_pager);
		// The previews load in the background, so the pager is polled until it has an adapter and
		// a page.
		waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
		assertEquals(2, pager.getAdapter().getCount());
		assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
		assertEquals("Free issue", text(preview, R.id.preview_title_text));
		assertEquals("Cover", text(preview, R.id.preview_description_title_text));
		assertEquals("The free issue's cover", text(preview, R.id.preview_description_text));
		// The description shown follows the pager's current item.
		pager.setCurrentItem(1);
		assertEquals("What the free issue holds", text(preview, R.id.preview_description_text));
		assertEquals("Get free", text(preview, R.id.preview_item_button));
		// The action bar stays hidden while the full-screen preview is shown and comes back when
		// it closes.
		assertFalse(activity.getActionBar().isShowing());
		preview.findViewById(R.id.preview_close_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
		assertTrue(activity.getActionBar().isShowing());
		assertFalse(activity.isPreviewShown);

		// The reader's purchase link brings the shelf forward on the paid issue, offering its purchase
		Bundle link = CoverpageHyperlinkSchemaUriParser.matchAndBundleSchemaByUrl("coverpage://publications/purchase?id=sample.issue.paid");
		// controller.newIntent hands the intent to the running activity instead of building a new
		// one.
		controller.newIntent(new Intent(activity, LibraryActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.putExtra(CoverpageHyperlinkSchemaUriParser.EXTRA_SCHEMA_BUNDLE, link));
		shadowOf(Looper.getMainLooper()).idle();
		preview = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		assertEquals("Paid issue", text(preview, R.id.preview_title_text));
		// The price may still be loading, so it is waited for before the preview's button is read.
		waitFor(() -> "Buy 1,99 €".equals(button(item("Paid issue"))));
		assertEquals("Buy 1,99 €", text(preview, R.id.preview_item_button));
		preview.findViewById(R.id.preview_close_button).performClick();

		// A push message while the app is away: its notification brings the shelf back with it
		controller.pause();
		// A push broadcast addressed to this package, with the text in its message extra.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(activity.getPackageName()).putExtra("message", "A new issue is out"));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent holds the intent that brings the shelf back.
		Intent opened = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
		// Delivering that intent and resuming shows the message in an alert dialog.
		controller.newIntent(opened).resume();
		assertEquals("A new issue is out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void theMenuOpensSubscriptionsInfoAndFeedback()
	{
		launch();
		awaitShelf();
		// Waits for the store's prices, announced by PricesUpdatedEvent, before the menu is read.
		waitFor(() -> !shelf.events(PricesUpdatedEvent.class).isEmpty());
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.library_menu_subscribe).isVisible());
		assertTrue(menu.findItem(R.id.library_menu_feedback).isVisible());

		// Subscriptions with their prices
		shadowOf(activity).clickMenuItem(R.id.library_menu_subscribe);
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		assertEquals("1 month", text(dialog, R.id.subscriptionDateText));
		assertEquals("4,99 €", text(dialog, R.id.subscriptionButton));
		assertFalse(activity.getActionBar().isShowing());
		dialog.findViewById(R.id.close_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getActionBar().isShowing());

		// The configuration's info and the device id
		LinearLayout info = openInfo();
		dialog = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		// Even children are the info's elements and odd ones are their gaps, so children 0 and 2
		// are the first two elements.
		assertEquals("Sample Magazine", ((TextView) info.getChildAt(0)).getText().toString());
		assertEquals("A catalogue served by the content server stand-in", ((TextView) info.getChildAt(2)).getText().toString());
		assertEquals("Device ID: " + Device.getDeviceIdentifier(), text(dialog, R.id.info_screen_device_id));
		dialog.findViewById(R.id.info_screen_close_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getActionBar().isShowing());

		// Feedback: an address without "@" is refused, a valid one is sent
		shadowOf(activity).clickMenuItem(R.id.library_menu_feedback);
		shadowOf(Looper.getMainLooper()).idle();
		View form = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		((EditText) form.findViewById(R.id.title_edit_text)).setText("Hello");
		((EditText) form.findViewById(R.id.email_edit_text)).setText("anna.example.com");
		// The address lacks "@", so only a toast appears and the form stays open.
		form.findViewById(R.id.submit_button).performClick();
		assertEquals("Enter a valid e-mail address.", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.email_edit_text)).setText("anna@example.com");
		form.findViewById(R.id.submit_button).performClick();
		// A valid submit sends the form and closes it, after which the server holds one feedback
		// with the sender and title fields.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) == null);
		assertEquals(1, shelf.server.feedbacks().size());
		assertEquals("anna@example.com", shelf.server.feedbacks().get(0).fields.get("sender"));
		assertEquals("Hello", shelf.server.feedbacks().get(0).fields.get("title"));
		assertTrue(activity.getActionBar().isShowing());
	}

	@Test
	public void thePreviewInfoAndSubscriptionsComeBackAfterARotationAndAnUnknownIssueHasNoPreviews()
	{
		launch();
		awaitShelf();
		item("Free issue").getCoverImageView().performClick();
		// Each dialog is rotated while shown and must come back with its contents.
		assertEquals("Free issue", text(rotate(), R.id.preview_title_text));
		shadowOf(activity).clickMenuItem(R.id.library_menu_info);
		assertEquals("Device ID: " + Device.getDeviceIdentifier(), text(rotate(), R.id.info_screen_device_id));
		shadowOf(activity).clickMenuItem(R.id.library_menu_subscribe);
		assertEquals("4,99 €", text(rotate(), R.id.subscriptionButton));
		// Still hidden after the recreations, because a dialog is still shown.
		assertFalse(activity.getActionBar().isShowing());

		// An issue the store does not know
		Publication unknown = new Publication();
		unknown.setProductIdentifier("sample.issue.none");
		CoverpageDialogFragmentsManager.showPreview(unknown);
		shadowOf(Looper.getMainLooper()).idle();
		View preview = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		// The preview shows an error and hides the action button.
		assertEquals("This issue has no previews.", text(preview, R.id.preview_error_text));
		assertFalse(preview.findViewById(R.id.preview_item_button).isShown());
	}

	/** Turns the device with a full-screen dialog shown; gives the dialog's view as it comes back. */
	private View rotate()
	{
		// Lets the dialog's fragment transaction finish before recreating, so the fragment is part
		// of the saved state.
		shadowOf(Looper.getMainLooper()).idle();
		controller.recreate();
		// recreate() makes a new instance, and later helpers must use it.
		activity = controller.get();
		// Runs the restored fragment's setup so its view exists.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
	}

	/** The info screen's content: the info's elements, then Feedback and Restore, each with its gap. */
	private LinearLayout openInfo()
	{
		shadowOf(activity).clickMenuItem(R.id.library_menu_info);
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.info_screen_content_layout);
	}

	@Test
	public void theInfoScreensRestoreButtonRestoresWhatTheStoreOwnsAndItsFeedbackButtonOpensTheForm()
	{
		launch();
		awaitShelf();
		Publication paid = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.paid");
		LinearLayout info = openInfo();
		// The last child is Restore's gap, so Restore is second from the end.
		TextView restore = (TextView) info.getChildAt(info.getChildCount() - 2);
		assertEquals("Restore purchases", restore.getText().toString());

		// Nothing owned: nothing changes
		restore.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Your earlier purchases have been restored.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(paid.isPurchased());
		assertFalse(SubscriptionStore.getInstance().hasActiveSubscription());

		// Now the store owns the paid issue and the subscription, each with its order id.
		IabHelper.giveOwnedItemForTest("sample.issue.paid", "order-1");
		IabHelper.giveOwnedItemForTest("sample.subscription.1month", "order-s");
		// Without the reset, the earlier dialog would satisfy the wait at once.
		ShadowAlertDialog.reset();
		restore.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Purchases restored", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(paid.isPurchased());
		// The restored subscription covers the paid issue's release date and carries the order id
		// "order-s".
		assertEquals("order-s", SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(paid.getReleaseDate()).getBillingTransactionIdentifier());

		// The order from the end is Restore's gap, Restore, Feedback's gap, Feedback, so Feedback
		// is fourth from the end.
		TextView feedback = (TextView) info.getChildAt(info.getChildCount() - 4);
		assertEquals("Send feedback", feedback.getText().toString());
		feedback.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View form = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		assertNotNull(form.findViewById(R.id.submit_button));
		form.findViewById(R.id.close_button).performClick();
	}

	@Test
	public void aStoredIssueOfTheEarlierVersionIsMigratedInAndDeletedAfterConfirming() throws Exception
	{
		// The Local Store folder sits beside the files folder, inside a folder named after the
		// package. It is filled before launch so start-up finds it.
		File localStore = new File(shelf.activity.getFilesDir().getParentFile(), shelf.activity.getPackageName() + "/Local Store");
		File old = new File(localStore, "sample.issue.free/publication/publication.xml");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), "<publication/>".getBytes(StandardCharsets.UTF_8));
		launch();
		awaitShelf();
		// Once moved into its storage root, the issue counts as downloaded, so its button reads
		// "Read".
		waitFor(() -> "Read".equals(button(item("Free issue"))));
		Publication free = PublicationStore.getInstance().getPublicationWithProductIdentifier("sample.issue.free");
		assertTrue(new File(free.getStorageRootPath(), "publication.xml").exists());
		// The whole Local Store folder is gone afterwards.
		assertFalse(localStore.exists());

		View overlay = item("Free issue").getCoverHighlightOverlay();
		// A downloaded issue shows the highlight overlay, and a long click on it opens a menu with
		// Read and Delete.
		assertTrue(overlay.isShown());
		assertTrue(overlay.performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		assertEquals("Read", items.getItem(0).toString());
		assertEquals("Delete", items.getItem(1).toString());
		// Choosing Delete asks for a confirmation that names the issue.
		shadowOf(menu).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Free issue from this device?", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After confirming, the item offers "Get free" again and the issue's storage folder is
		// gone.
		waitFor(() -> "Get free".equals(button(item("Free issue"))));
		assertFalse(free.getStorageRootFolder().exists());
	}
}
