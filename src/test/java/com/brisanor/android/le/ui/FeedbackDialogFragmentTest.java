/*
 * Drives the feedback form end to end against the content server held by ContentServerTestSupport.
 * Each test syncs that server, registers an activity as current, opens the form through
 * CoverpageDialogFragmentsManager.showFeedback, fills it in and checks what the server recorded.
 * Recorded feedbacks accumulate in order, one per completed send, so tests read feedbacks() by
 * index. The form and the request finish asynchronously, so each check that follows an action
 * first polls with waitFor.
 */
package com.brisanor.android.le.ui;

import static com.brisanor.android.le.ContentServerTestSupport.waitFor;
import static org.junit.Assert.*;

import android.support.v7.app.ActionBarActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.ContentServerTestSupport;
import com.brisanor.android.le.managers.CoverpageDialogFragmentsManager;
import com.brisanor.android.le.network.FeedbackNetworkRequest;
import com.brisanor.android.network.requests.NetworkRequest;
import com.bravedex.utils.LoggerConfigurator;
import com.standins.content.ContentServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import sk.brisanor.android.debug.R;

/**
 * Feedback sent from the feedback form to the content server stand-in, with and without the logs.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogFragmentTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ContentServerTestSupport shelf;
	private ActionBarActivity activity;

	@Before
	public void setUp() throws Exception
	{
		// A fresh temporary folder per test keeps each test's server data separate, and the sync
		// must report success before the form is used.
		shelf = new ContentServerTestSupport(tmp.newFolder());
		assertTrue(shelf.sync().success);
		activity = Robolectric.buildActivity(ActionBarActivity.class).setup().get();
		// The send helper later looks the form's views up on this activity.
		ApplicationManager.getInstance().setCurrentActivity(activity);
	}

	@After
	public void tearDown() throws Exception
	{
		shelf.close();
	}

	@Test
	public void feedbackIsSentWithAndWithoutTheLogs() throws Exception
	{
		// The app's logs go to this test's files folder
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		// reset followed by autoConfig reloads logback's configuration from scratch, so the line
		// logged next is written to the log that the form attaches.
		context.reset();
		new ContextInitializer(context).autoConfig();
		LoggerFactory.getLogger(FeedbackDialogFragmentTest.class).info("before the feedback");

		send("Pages", "reader@example.org", "Page 3 is blank", true);
		ContentServerStandIn.Feedback withLogs = shelf.server.feedbacks().get(0);
		assertEquals("Pages", withLogs.fields.get("title"));
		assertEquals("reader@example.org", withLogs.fields.get("sender"));
		assertEquals("Page 3 is blank", withLogs.fields.get("message"));
		assertEquals("NO", withLogs.fields.get("is_logged_in"));
		assertEquals("false", withLogs.fields.get("print_subscription"));
		assertEquals(activity.getString(R.string.application_build_number), withLogs.fields.get("build"));
		// The newest catalogue record is the paid issue, modified at 1700000000
		assertEquals("2023-11-14 22:13:20.000+0000", withLogs.fields.get("library_update_date"));
		// Each zip entry is recorded as name:found, so one comparison checks the entry count, the
		// entry name and that the earlier log line is inside.
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(withLogs.files.get("log_file"))))
		{
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
			{
				entries.add(entry.getName() + ":" + new String(zip.readAllBytes(), "UTF-8").contains("before the feedback"));
			}
		}
		assertEquals(List.of("app.log:true"), entries);
		assertFalse(new File(LoggerConfigurator.getLogPath(), "diagnostics.zip").exists());

		// With the checkbox off, the second feedback at index 1 carries the text fields but no
		// file part.
		send("Thanks", "reader@example.org", "Nice issue", false);
		ContentServerStandIn.Feedback plain = shelf.server.feedbacks().get(1);
		assertEquals("Nice issue", plain.fields.get("message"));
		assertTrue(plain.files.isEmpty());
	}

	@Test
	public void aKOAnswerIsAFailure() throws Exception
	{
		shelf.server.setFeedbackAnswer("KO");
		// A one-slot array lets the anonymous handler, which runs later on another path, hand its
		// outcome back; waitFor polls until the slot is filled.
		final Object[] result = new Object[1];
		new FeedbackNetworkRequest("Pages", "reader@example.org", "Page 3 is blank", null).runWithCompletionHandler(new NetworkRequest.CompletionHandler()
		{
			public void onSuccess(Object response) { result[0] = "success"; }
			public void onError(Throwable error) { result[0] = error; }
		});
		waitFor(() -> result[0] != null);
		// The server did record the feedback, yet the KO body turns the result into an Error
		// rather than a success.
		assertTrue(result[0] instanceof Error);
		assertEquals(1, shelf.server.feedbacks().size());
	}

	@Test
	public void theFormOutlivesARotationAndBackDuringASend() throws Exception
	{
		ActivityController<ActionBarActivity> controller = Robolectric.buildActivity(ActionBarActivity.class).setup();
		ApplicationManager.getInstance().setCurrentActivity(controller.get());
		CoverpageDialogFragmentsManager.showFeedback();
		waitFor(() -> controller.get().findViewById(R.id.submit_button) != null);
		// recreate destroys and rebuilds the activity as a configuration change does, so the form
		// must reappear on the new instance, which replaces the activity field.
		controller.recreate();
		activity = controller.get();
		assertNotNull(activity.findViewById(R.id.submit_button));

		// Back while the send runs, and back out of the screen: the answer finds the form gone
		((EditText) activity.findViewById(R.id.email_edit_text)).setText("reader@example.org");
		activity.findViewById(R.id.submit_button).performClick();
		activity.onBackPressed();
		assertNull(activity.findViewById(R.id.submit_button));
		controller.pause().stop().destroy();
		// Polls until no live thread's class name starts with NetworkRequest's, so the request's
		// own threads have finished before the server's count is read.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(NetworkRequest.class.getName())));
		assertEquals(1, shelf.server.feedbacks().size());
	}

	/** Fills in the feedback form as the info screen opens it, and sends it. */
	private void send(String title, String email, String message, boolean attachLogs)
	{
		// The count taken before opening the form lets the final wait tell this send's record from
		// earlier ones.
		int sent = shelf.server.feedbacks().size();
		CoverpageDialogFragmentsManager.showFeedback();
		waitFor(() -> activity.findViewById(R.id.submit_button) != null);
		((EditText) activity.findViewById(R.id.title_edit_text)).setText(title);
		((EditText) activity.findViewById(R.id.email_edit_text)).setText(email);
		((EditText) activity.findViewById(R.id.description_edit_text)).setText(message);
		((CheckBox) activity.findViewById(com.brisanor.android.cmn.R.id.checkbox)).setChecked(attachLogs);
		activity.findViewById(R.id.submit_button).performClick();
		// Done only when the server holds one more record and the form has closed itself, so the
		// next send starts with no form on screen.
		waitFor(() -> shelf.server.feedbacks().size() > sent && activity.findViewById(R.id.submit_button) == null);
	}
}
