/*
 * Tests the Piano client against a local sign-in server built with the app's client id and secret
 * and one user, anna with password secret. Before each test the singleton and both static tables
 * are cleared and the base path points at that server. Piano answers through handlers called on
 * the main looper, so the await helpers idle that looper while polling; idleFor moves its clock
 * when time must pass. Covered are login and logout, packages and issues, article-view checks,
 * timed views sent as analytics batches, and the login dialogs.
 */
package eu.obrarix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import com.standins.signin.SigninServerStandIn;

import eu.obrarix.data.PianoDatabaseHelper;
import eu.obrarix.data.Subscription;
import eu.obrarix.data.UserPackage;
import eu.obrarix.exceptions.PianoDataException;
import eu.obrarix.exceptions.PianoInvalidArgumentsException;
import eu.obrarix.exceptions.PianoTrackingException;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sk.brisanor.android.debug.R;

/** Piano's classes are instrumented so that the times they take follow the looper's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eu.obrarix")
public class PianoTest
{
	private SigninServerStandIn server;
	private Piano piano;

	/** Takes the answer of any Piano call. */
	static class Answer implements Piano.LoginHandler, Piano.VerifyArticleViewHandler, Piano.UserPackagesHandler,
			Piano.UserIssuesHandler, Piano.GetPackageHandler
	{
		Object result;
		List<?> items;
		String articleId;
		Exception error;
		boolean done;

		/**
		 * Stores the result, the returned list (packages or issues, else null) and the error, then
		 * marks done; only article-view answers also fill articleId.
		 */
		void set(Object result, List<?> items, Exception error) { this.result = result; this.items = items; this.error = error; done = true; }
		public void onLoginResult(Piano.LoginResult r, Exception e) { set(r, null, e); }
		public void onVerifyArticleViewResult(Piano.VerifyArticleViewResult r, String a, String s, Exception e) { articleId = a; set(r, null, e); }
		public void onUserPackagesResult(Piano.UserPackagesResult r, ArrayList<UserPackage> p, Exception e) { set(r, p, e); }
		public void onUserIssuesResult(Piano.UserIssuesResult r, ArrayList<eu.obrarix.data.Issue> i, Exception e) { set(r, i, e); }
		public void onGetPackageResult(Piano.GetPackageResult r, ArrayList<eu.obrarix.data.Package> p, Exception e) { set(r, p, e); }
	}

	@Before
	public void startPiano() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		server = new SigninServerStandIn(app.getString(R.string.piano_clientId), app.getString(R.string.piano_clientSecret));
		server.addUser("anna", "secret");
		// Piano is a singleton, so its private instance field is cleared by reflection and the
		// static tables nulled, letting getInstance build a new client bound to this test's
		// server.
		Field instance = Piano.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Piano.articleViewsTable = null;
		Piano.articleViewTimesTable = null;
		Piano.setBasePath(server.url());
		piano = Piano.getInstance();
		piano.setContext(app);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	static void await(BooleanSupplier done)
	{
		// Up to 4000 polls at least 5 ms apart, so at least 20 s, each idling the main looper so
		// queued handler calls run.
		for (int i = 0; i < 4000 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		}
		assertTrue("no answer", done.getAsBoolean());
	}

	static Answer await(Answer answer)
	{
		await(() -> answer.done);
		return answer;
	}

	private Answer login(String user, String password)
	{
		Answer answer = new Answer();
		piano.logUserIn(user, password, answer);
		return await(answer);
	}

	private Answer status()
	{
		Answer answer = new Answer();
		piano.logUserIn(false, answer);
		return await(answer);
	}

	private Answer verify(String articleId) throws Exception
	{
		Answer answer = new Answer();
		piano.verifyArticleView(articleId, "s1", "reader", answer);
		return await(answer);
	}

	private static void assertThrows(Class<? extends Exception> type, ThrowingRunnable call)
	{
		// fail throws an AssertionError, which is not an Exception and so escapes the catch; the
		// thrown class must match exactly, and a subclass fails the comparison.
		try { call.run(); fail("expected " + type.getSimpleName()); }
		catch (Exception e) { assertEquals(type, e.getClass()); }
	}

	interface ThrowingRunnable { void run() throws Exception; }

	@Test
	public void loginGivesUserStatusAndWrongPasswordTheInvalidLoginAnswer()
	{
		Answer wrong = login("anna", "wrong");
		// A rejected password arrives as an ERROR answer carrying code 100, not as a thrown
		// exception, and leaves the client anonymous with no visit key.
		assertEquals(Piano.LoginResult.ERROR, wrong.result);
		assertEquals(PianoDataException.class, wrong.error.getClass());
		assertEquals(100, ((PianoDataException) wrong.error).getCode());
		assertNull(piano.getPianoVisitKey());
		assertEquals(Piano.LoginResult.ANONYMOUS, status().result);

		assertEquals(Piano.LoginResult.LOGGED, login("anna", "secret").result);
		assertNotNull(piano.getPianoVisitKey());
		assertEquals(Piano.LoginResult.LOGGED, status().result);

		// With the base path moved to a path under the server, even the status check ends in ERROR
		// with an exception attached.
		Piano.setBasePath(server.url() + "/gone");
		Answer unreachable = status();
		assertEquals(Piano.LoginResult.ERROR, unreachable.result);
		assertNotNull(unreachable.error);
	}

	@Test
	public void logoutEndsTheSession()
	{
		login("anna", "secret");
		Answer out = new Answer();
		piano.logUserOut(out);
		// The visit key is gone as soon as logUserOut returns, before its answer arrives.
		assertNull(piano.getPianoVisitKey());
		assertEquals(Piano.LoginResult.ANONYMOUS, await(out).result);
		assertEquals(Piano.LoginResult.ANONYMOUS, piano.getLoginResult());
		assertEquals(Piano.LoginResult.ANONYMOUS, status().result);
	}

	@Test
	public void packagesAndUserIssuesComeBack() throws Exception
	{
		// anna gets one issue, two packages under "5" and one under "6"; the catalogue holds
		// package 3 with issue 7 as its item.
		server.addIssue("anna", new JSONObject("{id:7,name:'May',code:'sk.issue.2015_05',magazine:'Mag',start_date:'2015-05-01',end_date:'2015-05-31'}"));
		server.addUserPackage("anna", "5", new JSONObject("{id:3,name:'Print',subscriptions:[{id:11,start_date:'2015-01-01',end_date:'2015-12-31',subscription_type:'print'}]}"));
		server.addUserPackage("anna", "5", new JSONObject("{id:4,name:'Web',subscriptions:[]}"));
		server.addUserPackage("anna", "6", new JSONObject("{id:9,name:'Other',subscriptions:[]}"));
		server.addPackage(new JSONObject("{id:3,name:'Print',approved_date:'2015-01-01',items:[{id:7,name:'May',type:'issue'}]}"));

		Answer anonymous = new Answer();
		piano.getUserIssues(anonymous);
		// Before login the issues call still answers, with an empty list.
		assertTrue(await(anonymous).items.isEmpty());

		login("anna", "secret");
		Answer issues = new Answer();
		piano.getUserIssues(issues);
		assertEquals(Piano.UserIssuesResult.OK, await(issues).result);
		eu.obrarix.data.Issue issue = (eu.obrarix.data.Issue) issues.items.get(0);
		assertEquals(1, issues.items.size());
		assertEquals("sk.issue.2015_05", issue.getCode());
		assertEquals(Long.valueOf(7), issue.getId());
		assertEquals("2015-05-31", issue.getEndDate());

		Answer packages = new Answer();
		piano.userPackages("5", packages);
		assertEquals(Piano.UserPackagesResult.OK, await(packages).result);
		// Asking for "5" returns its two packages, ids 3 and 4, without the one under "6"; the
		// first carries the print subscription's dates.
		assertEquals(2, packages.items.size());
		Subscription subscription = ((UserPackage) packages.items.get(0)).getSubscriptions().get(0);
		assertEquals("2015-01-01", subscription.getStartDate());
		assertEquals("2015-12-31", subscription.getEndDate());

		Answer one = new Answer();
		// With "4" added before "5", only package 4, Web, comes back.
		piano.userPackages("4", "5", one);
		assertEquals("Web", ((UserPackage) await(one).items.get(0)).getName());
		assertEquals(1, one.items.size());
		// An empty first argument throws PianoInvalidArgumentsException instead of answering
		// through the handler.
		assertThrows(PianoInvalidArgumentsException.class, () -> piano.userPackages("", null));

		Answer catalogue = new Answer();
		piano.getPackage(null, catalogue);
		eu.obrarix.data.Package item = (eu.obrarix.data.Package) await(catalogue).items.get(0);
		assertEquals("issue", item.getItems().get(0).getType());
	}

	@Test
	public void verifyingAnArticleViewStoresItsKey() throws Exception
	{
		login("anna", "secret");
		Answer refused = verify("a1");
		assertEquals(Piano.VerifyArticleViewResult.LOGGEDNOACCESS, refused.result);
		assertEquals("a1", refused.articleId);
		// The refused view still stores a page-view key under a1 and s1, and the server links that
		// key to a1.
		String key = Piano.articleViewsTable.getLastCreatedRecord("a1", "s1").getPageViewKey();
		assertEquals("a1", server.articleOfPageview(key));

		server.grantArticleAccess("anna", "s1", "a1");
		// Moves the looper clock on by one second, so the second view record is created later than
		// the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Piano.VerifyArticleViewResult.LOGGEDACCESS, verify("a1").result);
		String second = Piano.articleViewsTable.getLastCreatedRecord("a1", "s1").getPageViewKey();
		assertNotEquals(key, second);
		assertEquals("a1", server.articleOfPageview(second));

		Answer out = new Answer();
		piano.logUserOut(out);
		await(out);
		assertEquals(Piano.VerifyArticleViewResult.ANONYMOUSNOACCESS, verify("a1").result);
		// Once logged out the same article is ANONYMOUSNOACCESS, and an empty article id throws.
		assertThrows(PianoInvalidArgumentsException.class, () -> verify(""));
	}

	@Test
	public void beginAndEndOfViewsAreStoredAndSentInOneAnalyticsBatch() throws Exception
	{
		login("anna", "secret");
		verify("a1");
		verify("a2");
		// Only verified articles can be timed, and a view must begin before it ends, so both calls
		// throw.
		assertThrows(PianoTrackingException.class, () -> piano.beginArticleView("a3", "s1"));
		assertThrows(PianoTrackingException.class, () -> piano.endArticleView("a1", "s1"));

		piano.beginArticleView("a1", "s1");
		assertThrows(PianoTrackingException.class, () -> piano.beginArticleView("a1", "s1"));
		// Timeline on the looper clock: a1 opens at 0, a2 at 30 s, a1 closes at 65 s and a2 at 68
		// s, giving 65 s and 38 s; three seconds after a1 ends nothing has been sent yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		piano.beginArticleView("a2", "s1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
		piano.endArticleView("a1", "s1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		piano.endArticleView("a2", "s1");
		assertTrue(server.analyticsBatches().isEmpty());

		// Five more seconds let the batch go out; the wait then lasts until both time rows are
		// marked sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> sentIntervals() == 2);
		List<JSONArray> batches = server.analyticsBatches();
		assertEquals(1, batches.size());
		JSONArray batch = batches.get(0);
		assertEquals(2, batch.length());
		for (int i = 0; i < 2; i++)
		{
			JSONObject entry = batch.getJSONObject(i);
			// Entries may come in either order, so each entry's p key is mapped back to its
			// article to choose the expected seconds in t.
			assertEquals("a1".equals(server.articleOfPageview(entry.getString("p"))) ? 65 : 38, entry.getLong("t"));
		}
	}

	@Test
	public void aViewSeenAgainReportsOnlyItsNewTimeAndAnUnendedViewExpires() throws Exception
	{
		login("anna", "secret");
		assertNull(Piano.articleViewsTable.getRecord(new String[]{"a1", "s1"}));
		verify("a1");
		piano.beginArticleView("a1", "s1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		piano.endArticleView("a1", "s1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> sentIntervals() == 1);
		piano.beginArticleView("a1", "s1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		piano.endArticleView("a1", "s1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> sentIntervals() == 2);
		// The second view of a1 reports 20 s, its own length, not 30 s summed with the first view.
		assertEquals(20, server.analyticsBatches().get(1).getJSONObject(0).getLong("t"));

		// A view never ended is dropped once older than the expiration delay, so the article can be viewed again.
		piano.beginArticleView("a1", "s1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5));
		// Without this purge the last begin would throw PianoTrackingException, as a repeated
		// begin of an open view does above.
		Piano.articleViewTimesTable.removeInvalidRecords();
		verify("a1");
		piano.beginArticleView("a1", "s1");
	}

	@Test
	public void theLoginDialogOpensOnceWithAPasswordField()
	{
		piano.showLoginDialog(null);
		shadowOf(Looper.getMainLooper()).idle();
		// A second showLoginDialog while one is open adds no dialog: exactly one is showing.
		piano.showLoginDialog(null);
		shadowOf(Looper.getMainLooper()).idle();
		int showing = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) showing++;
		assertEquals(1, showing);
		// Fields are found by view id, 1 for the user name and 2 for the password.
		EditText password = ShadowDialog.getLatestDialog().findViewById(2);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
	}

	@Test
	public void aWrongPasswordInTheLoginDialogShowsTheInvalidLoginDialogAndTryAgainLogsIn()
	{
		Answer answer = new Answer();
		// With true, logUserIn opens the sign-in dialog, and its answer comes only once a sign-in
		// succeeds.
		piano.logUserIn(true, answer);
		signInThroughTheDialog("anna", "wrong");
		// The failure dialog is recognised as a showing dialog with no field of id 1.
		await(() -> ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(1) == null);
		AlertDialog invalid = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Sign-in failed", shadowOf(invalid).getTitle().toString());
		assertFalse(answer.done);

		// Its positive button leads back to the sign-in form, where the right password completes
		// the original answer with LOGGED.
		invalid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		signInThroughTheDialog("anna", "secret");
		assertEquals(Piano.LoginResult.LOGGED, await(answer).result);
	}

	private static void signInThroughTheDialog(String user, String password)
	{
		// Waits for a showing dialog that has the user field, so it also works after the failure
		// dialog is dismissed.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(1) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(1)).setText(user);
		((EditText) dialog.findViewById(2)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static int sentIntervals()
	{
		// Counts the time rows already marked sent straight from the database, opening and closing
		// a new helper on each call.
		SQLiteDatabase db = new PianoDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM article_view_times WHERE sent = 1", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		db.close();
		return count;
	}
}
