/*
 * Drives AuthenticationManager's login dialogs against a local sign-in server. setUp seeds that
 * server with two users, one issue and a package holding one subscription for anna. library builds
 * an activity and makes it current. It then inserts a configuration naming the login URL and a
 * service id equal to anna's package key, plus two publications. signIn fills in and submits the
 * latest prompt, then waits for the next dialog or a wanted state. The tests check purchase types,
 * print subscription intervals, the download request's form, the prompt title and the external
 * strategy's unreachable, invalid and notice answers. Singletons are reset before and after each
 * test, and the database is closed, so no session carries over.
 */
package com.brisanor.android.le.managers.authentication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.EditText;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.ContentServerTestSupport;
import com.brisanor.android.le.models.database.ApplicationConfiguration;
import com.brisanor.android.le.models.database.DaoSession;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PurchaseType;
import com.brisanor.android.le.models.database.Subscription;
import com.brisanor.android.le.models.database.SubscriptionType;
import com.brisanor.android.le.network.CoverpageNetworkRequest;
import com.brisanor.android.le.network.PublicationDownloadPathNetworkRequest;
import com.brisanor.android.le.stores.ApplicationConfigurationStore;
import com.brisanor.android.le.stores.LibraryPersistentStore;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.stores.SubscriptionStore;
import com.brisanor.android.network.requests.NetworkRequest;
import com.standins.signin.SigninServerStandIn;
import com.sun.net.httpserver.HttpServer;

import eu.obrarix.Piano;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.brisanor.android.debug.R;

/**
 * Sign-in and sign-out through the login prompt of AuthenticationManager, against the sign-in
 * server stand-in, with the library database holding the publications.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerTest
{
	private SigninServerStandIn server;
	private Activity activity;

	/** An activity whose application context names the external sign-in strategy. */
	public static class ExternalStrategyActivity extends Activity
	{
		/**
		 * Wraps the real application context so that only getResources changes; every other call
		 * goes to the real context.
		 */
		@Override
		public Context getApplicationContext()
		{
			final Context app = super.getApplicationContext();
			return new ContextWrapper(app)
			{
				@Override
				public Resources getResources()
				{
					Resources r = app.getResources();
					// A Resources built from the same assets, display metrics and configuration.
					return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration())
					{
						@Override
						public String getString(int id)
						{
							// Only the authentication_strategy id is answered with external; every
							// other id resolves as usual.
							return id == R.string.authentication_strategy ? "external" : super.getString(id);
						}
					};
				}
			};
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// Clears singletons left by an earlier test before the server and library are built.
		ContentServerTestSupport.resetSingletons();
		Context app = RuntimeEnvironment.getApplication();
		// The server gets the client id and secret from the app's own resources, so it accepts the
		// app's requests.
		server = new SigninServerStandIn(app.getString(R.string.piano_clientId), app.getString(R.string.piano_clientSecret));
		server.addUser("anna", "secret");
		// Code auth.issue.1 matches the first publication that library inserts, so only that one
		// becomes bought on sign-in.
		server.addIssue("anna", new JSONObject("{id:7,name:'May',code:'auth.issue.1'}"));
		// Package key 5 matches the service id that library sets. Its single subscription gives
		// the one print interval checked later.
		server.addUserPackage("anna", "5", new JSONObject("{id:3,name:'Print',subscriptions:[{id:11,start_date:'2015-01-01',end_date:'2015-12-31'}]}"));
		// ben has no issues or packages, for the test that signs in without a print subscription.
		server.addUser("ben", "pass");
	}

	@After
	public void tearDown() throws Exception
	{
		server.stop();
		// The database is closed before the reset, so the next test starts from a new session.
		LibraryPersistentStore.getInstance().getWritableSession().getDatabase().close();
		ContentServerTestSupport.resetSingletons();
	}

	/** The library with two publications and the configuration naming the sign-in server. */
	private DaoSession library(Class<? extends Activity> activityClass, String loginServiceURL)
	{
		// setup takes the activity through its start-up so dialogs can attach to it.
		activity = Robolectric.buildActivity(activityClass).setup().get();
		ApplicationManager.getInstance().setCurrentActivity(activity);
		DaoSession session = LibraryPersistentStore.getInstance().getWritableSession();
		ApplicationConfiguration conf = new ApplicationConfiguration();
		conf.setLoginServiceURL(loginServiceURL);
		// Matches the package key given to anna in setUp.
		conf.setPianoServiceId(5L);
		session.getApplicationConfigurationDao().insert(conf);
		for (int i = 1; i <= 2; i++)
		{
			Publication publication = new Publication();
			// Record ids 1 and 2, with codes auth.issue.1 and auth.issue.2.
			publication.setRecordId(i);
			publication.setProductIdentifier("auth.issue." + i);
			session.getPublicationDao().insert(publication);
		}
		return session;
	}

	/** Fills in the login prompt and presses Sign in, then waits until a new dialog shows or the state is reached. */
	private AlertDialog signIn(String username, String password, BooleanSupplier done)
	{
		// Idling first lets a prompt queued on the main looper show before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.login_credential_promt_alert_username)).setText(username);
		((EditText) prompt.findViewById(R.id.login_credential_promt_alert_password)).setText(password);
		// The wait ends when a different dialog becomes the latest, such as an error or a reopened
		// prompt, or when done reports the wanted state.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ContentServerTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt || done.getAsBoolean());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static PurchaseType purchaseType(String productIdentifier)
	{
		// Looks the publication up by product code and reads its purchase type.
		return PublicationStore.getInstance().getPublicationWithProductIdentifier(productIdentifier).getPurchaseTypeEnum();
	}

	private String text(int id)
	{
		return activity.getString(id);
	}

	@Test
	public void pianoSignInBuysTheUsersIssuesWhoseDownloadSendsTheCredentials() throws Exception
	{
		library(Activity.class, server.url());
		// The start-up of the library does this when the strategy is "piano"
		Piano.getInstance().setContext(activity.getApplicationContext());
		AuthenticationManager manager = AuthenticationManager.getInstance();

		manager.startUserLoginFlow();
		// done never holds here, so the wait ends only when the invalid-login dialog replaces the
		// prompt.
		AlertDialog invalid = signIn("anna", "wrong", () -> false);
		assertEquals(text(R.string.UserLoginView_InvalidLoginAlert_Body), shadowOf(invalid).getTitle());
		assertFalse(manager.isUserLoggedIn());

		// Retry opens the prompt again
		invalid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the manager reports a signed-in user.
		signIn("anna", "secret", manager::isUserLoggedIn);
		assertEquals("anna", manager.getUsername());
		assertEquals("secret", manager.getPassword());
		// Only the issue the server lists for anna becomes an external purchase.
		assertEquals(PurchaseType.EXTERNAL_NON_CONSUMABLE, purchaseType("auth.issue.1"));
		assertEquals(PurchaseType.NONE, purchaseType("auth.issue.2"));
		Subscription print = SubscriptionStore.getInstance().getPrintSubscription();
		assertEquals(1, print.getIntervals().size());
		// The deprecated Date constructor counts years from 1900 and months from zero. The first
		// instant falls late on the subscription's end_date day and is covered; the second falls
		// in the following year and is not.
		assertSame(print, SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(new Date(115, 11, 31, 23, 0)).getSubscription());
		assertNull(SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(new Date(116, 0, 1, 1, 0)));

		// The content server is asked for the download with the stored credentials
		HttpServer content = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		StringBuilder form = new StringBuilder();
		// A local HTTP server on a free port records the decoded form body and answers with a
		// download element.
		content.createContext("/", ex -> {
			form.append(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			byte[] body = "<download url=\"http://127.0.0.1/1.zip\"/>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		});
		content.start();
		// Pointing the static base URL at that server makes the download path request go there.
		CoverpageNetworkRequest.BASE_URL = "http://127.0.0.1:" + content.getAddress().getPort() + "/";
		PublicationDownloadPathNetworkRequest request = new PublicationDownloadPathNetworkRequest(
				PublicationStore.getInstance().getPublicationWithProductIdentifier("auth.issue.1"));
		// One-element arrays let the anonymous handler set values the test thread reads after
		// waiting.
		Throwable[] result = new Throwable[1];
		boolean[] done = new boolean[1];
		request.runWithCompletionHandler(new NetworkRequest.CompletionHandler()
		{
			public void onSuccess(Object response) { done[0] = true; }
			public void onError(Throwable error) { result[0] = error; done[0] = true; }
		});
		ContentServerTestSupport.waitFor(() -> done[0]);
		content.stop(0);
		assertNull(result[0]);
		assertEquals("http://127.0.0.1/1.zip", request.getDownloadURL().toString());
		// The trailing & checks that the purchase type is a whole value followed by another field.
		assertTrue(form.toString(), form.toString().contains("purchase_type=" + PurchaseType.EXTERNAL_NON_CONSUMABLE + "&"));
		assertTrue(form.toString(), form.toString().contains("username=anna&password=secret"));

		// Sign-out returns the issues to their store state
		manager.startUserLoginFlow();
		// While signed in, the positive button of the dialog that opens signs the user out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ContentServerTestSupport.waitFor(() -> !manager.isUserLoggedIn());
		assertNull(manager.getUsername());
		assertEquals(PurchaseType.NONE, purchaseType("auth.issue.1"));
		assertNull(SubscriptionStore.getInstance().getPrintSubscription());
		// Sign-out also clears the visit key.
		assertNull(Piano.getInstance().getPianoVisitKey());
	}

	@Test
	public void pianoSignInWithoutPrintSubscriptionEndsOnlyThePrintIntervals() throws Exception
	{
		DaoSession session = library(Activity.class, server.url());
		Piano.getInstance().setContext(activity.getApplicationContext());
		// A market subscription and a print subscription each get an interval from the epoch to
		// far in the future.
		Subscription market = new Subscription();
		market.setTypeEnum(SubscriptionType.ONE_MONTH);
		session.getSubscriptionDao().insert(market);
		market.addSubscriptionInterval(new Date(0), new Date(Long.MAX_VALUE / 2));
		SubscriptionStore.getInstance().createPrintSubscriptionIfDoesNotExists().addSubscriptionInterval(new Date(0), new Date(Long.MAX_VALUE / 2));

		AuthenticationManager.getInstance().initiateLoginFlow();
		signIn("ben", "pass", AuthenticationManager.getInstance()::isUserLoggedIn);
		// ben has no package, so signing in removes the print interval and leaves only the market
		// one.
		assertEquals(1, session.getSubscriptionIntervalDao().count());
		assertSame(market, SubscriptionStore.getInstance().getActiveSubscriptionIntervalForDate(new Date()).getSubscription());
	}

	@Test
	public void theLoginPromptIsTitledWithTheAppsLabelWhetherAResourceOrALiteral() throws Exception
	{
		library(Activity.class, server.url());
		AuthenticationManager.getInstance().initiateLoginFlow();
		// With a label resource present, the prompt title is the app_name string.
		assertEquals(text(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// With labelRes set to zero, the title must come from nonLocalizedLabel instead.
		activity.getApplicationInfo().labelRes = 0;
		activity.getApplicationInfo().nonLocalizedLabel = "Shelf";
		AuthenticationManager.getInstance().initiateLoginFlow();
		assertEquals("Shelf", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void externalSignInAndItsRefusedAndServerMessageAnswers() throws Exception
	{
		// The login URL with /gone appended makes the first attempt end in the host-unreachable
		// alert.
		DaoSession session = library(ExternalStrategyActivity.class, server.url() + "/gone");
		AuthenticationManager manager = AuthenticationManager.getInstance();

		// A service that can't be reached
		manager.initiateLoginFlow();
		// done never holds, so the wait ends on the alert that replaces the prompt.
		AlertDialog unreachable = signIn("anna", "secret", () -> false);
		assertEquals(text(R.string.NetworkManager_HostUnreachableAlert_Body), shadowOf(unreachable).getMessage());
		ApplicationConfiguration conf = ApplicationConfigurationStore.getInstance().anyApplicationConfiguration();
		// Moving the login URL to the external login path lets the next attempts reach the server.
		conf.setLoginServiceURL(server.url() + "/external/login");
		session.getApplicationConfigurationDao().update(conf);

		manager.initiateLoginFlow();
		AlertDialog invalid = signIn("anna", "wrong", () -> false);
		assertEquals(text(R.string.UserLoginView_InvalidLoginAlert_Body), shadowOf(invalid).getTitle());

		// A notice of the server is shown instead of signing in; its button opens the page
		server.setExternalLoginNotice("Closed for maintenance", "http://127.0.0.1/notice", "Read more");
		// Retry reopens the prompt. The notice is set beforehand, so this attempt gets the notice
		// instead of signing in.
		invalid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog notice = signIn("anna", "secret", () -> false);
		assertEquals("Closed for maintenance", shadowOf(notice).getMessage());
		assertEquals("Read more", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The notice button starts an activity whose data string is the notice link.
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://127.0.0.1/notice", page.getDataString());
		assertFalse(manager.isUserLoggedIn());
		assertEquals(PurchaseType.NONE, purchaseType("auth.issue.1"));

		// Clearing the notice lets the same credentials sign in.
		server.setExternalLoginNotice(null, null, null);
		manager.initiateLoginFlow();
		signIn("anna", "secret", manager::isUserLoggedIn);
		assertEquals("anna", manager.getUsername());
		assertEquals(PurchaseType.EXTERNAL_NON_CONSUMABLE, purchaseType("auth.issue.1"));
		assertEquals(PurchaseType.NONE, purchaseType("auth.issue.2"));
		// The external strategy also stores the print subscription with its one interval.
		assertEquals(1, SubscriptionStore.getInstance().getPrintSubscription().getIntervals().size());
	}
}
