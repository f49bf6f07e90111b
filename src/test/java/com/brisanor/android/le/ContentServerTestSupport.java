package com.brisanor.android.le;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.biling.BillingStore;
import com.brisanor.android.le.managers.AnalyticsManager;
import com.brisanor.android.le.events.SyncEvent;
import com.brisanor.android.le.managers.GCMManager;
import com.brisanor.android.le.managers.SyncManager;
import com.brisanor.android.le.managers.authentication.AuthenticationManager;
import com.brisanor.android.le.network.CoverpageNetworkRequest;
import com.brisanor.android.le.stores.ApplicationConfigurationStore;
import com.brisanor.android.le.stores.DeviceStore;
import com.brisanor.android.le.stores.LibraryPersistentStore;
import com.brisanor.android.le.stores.PublicationPreviewsStore;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.stores.SubscriptionStore;
import com.brisanor.android.le.stores.TitleStore;
import com.standins.content.ContentServerStandIn;

import de.greenrobot.event.EventBus;

import eu.obrarix.Piano;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The shelf as its start-up sets it up (fresh singletons, a current activity, the request fields
 * from the settings), talking to the content server stand-in that serves a copy of the sample
 * catalogue. Keeps every event posted on the bus.
 */
public class ContentServerTestSupport
{
	public final Activity activity;
	public final File catalogue;
	public final ContentServerStandIn server;
	/**
	 * Guarded by itself, since bus posts can come from threads other than the test's.
	 */
	private final List<Object> events = new ArrayList<Object>();

	public ContentServerTestSupport(File folder) throws Exception
	{
		this(folder, 0);
	}

	/** With the stand-in on the given port (0: a free one); the app's own settings name 8765. */
	public ContentServerTestSupport(File folder, int port) throws Exception
	{
		// Reset before the activity is built, so singletons made during setup belong to this test.
		resetSingletons();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ApplicationManager.getInstance().setCurrentActivity(activity);
		catalogue = folder;
		// The whole catalogue is copied, so tests can edit catalogue.json without touching the
		// stubs. Files.copy throws on existing files, so folder must be empty.
		Path sample = Paths.get("stubs/sample-catalogue");
		try (Stream<Path> files = Files.walk(sample))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				Path copy = folder.toPath().resolve(sample.relativize(file).toString());
				if (Files.isDirectory(file)) Files.createDirectories(copy);
				else Files.copy(file, copy);
			}
		}
		server = new ContentServerStandIn(catalogue, port);
		CoverpageNetworkRequest.setUpFromSettings(activity);
		CoverpageNetworkRequest.BASE_URL = server.url();
		// Registered last, so events posted while setting up are not kept.
		EventBus.getDefault().register(this);
	}

	public void close() throws Exception
	{
		// Unregistered first so nothing is recorded during teardown. The singletons are reset last
		// so the next test's lazy getInstance builds new ones.
		EventBus.getDefault().unregister(this);
		server.stop();
		LibraryPersistentStore.getInstance().getWritableSession().getDatabase().close();
		resetSingletons();
	}

	/**
	 * Takes Object so events of every type posted on the default bus are kept.
	 */
	public void onEvent(Object event)
	{
		synchronized (events)
		{
			events.add(event);
		}
	}

	/** The events of the type posted so far, oldest first. */
	public <T> List<T> events(Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		synchronized (events)
		{
			for (Object event : events)
			{
				if (type.isInstance(event)) found.add(type.cast(event));
			}
		}
		return found;
	}

	/** Runs a sync as the shelf does and waits for its SyncEvent. */
	public SyncEvent sync()
	{
		// Counted before the sync starts, so neither an earlier sync's event nor one posted during
		// performSync is mistaken.
		int before = events(SyncEvent.class).size();
		SyncManager.getInstance().performSync();
		return nextSyncEvent(before);
	}

	/** Waits for the SyncEvent after the given count of them. */
	public SyncEvent nextSyncEvent(final int before)
	{
		waitFor(() -> events(SyncEvent.class).size() > before);
		// The first event after the count, not the latest.
		return events(SyncEvent.class).get(before);
	}

	public JSONObject readCatalogue() throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(new File(catalogue, "catalogue.json").toPath()), StandardCharsets.UTF_8));
	}

	public void writeCatalogue(JSONObject json) throws Exception
	{
		Files.write(new File(catalogue, "catalogue.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static void waitFor(BooleanSupplier condition)
	{
		// Wall-clock deadline. Each round idles the looper, then sleeps 10 ms so background
		// threads can post.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		// A last idle after the condition holds or time runs out. On timeout the assert fails with
		// "timed out".
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The stores, managers and Piano are lazy singletons; each test starts them on its own files. */
	public static void resetSingletons() throws Exception
	{
		for (Class<?> c : new Class<?>[] { ApplicationManager.class, LibraryPersistentStore.class, PublicationStore.class,
				SubscriptionStore.class, DeviceStore.class, TitleStore.class, ApplicationConfigurationStore.class,
				PublicationPreviewsStore.class, SyncManager.class, GCMManager.class, BillingStore.class,
				AnalyticsManager.class, AuthenticationManager.class, Piano.class })
		{
			// Each class must declare a static field named instance.
			Field field = c.getDeclaredField("instance");
			field.setAccessible(true);
			Object instance = field.get(null);
			// Unregistered before clearing, or the bus would keep delivering events to the old
			// instance alongside the new one.
			if (instance != null && EventBus.getDefault().isRegistered(instance))
			{
				EventBus.getDefault().unregister(instance);
			}
			field.set(null, null);
		}
		// Piano's static tables are cleared too, so the next Piano starts with them null.
		for (String table : new String[] { "articleViewsTable", "articleViewTimesTable" })
		{
			Field field = Piano.class.getDeclaredField(table);
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
