package sk.brisanor.android.debug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisanor.android.le.biling.util.IabHelper;
import com.brisanor.android.le.events.SyncEvent;
import com.standins.content.ContentServerStandIn;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start, as the README's start command runs it: Robolectric plays Android,
 * the content server stand-in serves the sample catalogue on the address the app's settings name,
 * the store stand-in lists the catalogue's paid products, and the manifest's MAIN/LAUNCHER activity
 * (or the one named by -Dactivity) is started. It waits for the start-up sync, prints what the
 * screen shows and writes the window to target/screen.png (or -Dscreen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	/**
	 * Set by EventBus and read by the wait loop; volatile so the loop sees the write even when the
	 * event is posted from another thread.
	 */
	private volatile boolean synced;

	public void onEvent(SyncEvent event)
	{
		synced = true;
	}

	@Test
	public void start() throws Exception
	{
		// A plain Activity, only to read the app's resources before the real activity is built.
		Activity context = Robolectric.buildActivity(Activity.class).get();
		Uri server = Uri.parse(context.getString(R.string.content_server_url));
		// Listens on the port of the configured URL, so the app's requests reach it; it has to be
		// up before the activity starts its sync.
		ContentServerStandIn contentServer = new ContentServerStandIn(new File("stubs/sample-catalogue"), server.getPort());
		// Put on sale before the activity is set up, so the store query at start finds them.
		IabHelper.putProduct("sample.issue.paid", IabHelper.ITEM_TYPE_INAPP, "1,99 €");
		IabHelper.putProduct("sample.subscription.1month", IabHelper.ITEM_TYPE_SUBS, "4,99 €");
		// Registered before setup, so a SyncEvent posted while the activity starts is not missed.
		EventBus.getDefault().register(this);
		try
		{
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
			String name = System.getProperty("activity");
			// An empty -Dactivity counts as unset.
			boolean launcher = name == null || name.isEmpty();
			if (launcher)
			{
				ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
				name = info.activityInfo.name;
			}
			intent.setClassName(RuntimeEnvironment.getApplication(), name);
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();

			// Waits at most 30 s, and only for the launcher start.
			long end = System.currentTimeMillis() + 30000;
			while (launcher && !synced && System.currentTimeMillis() < end) idle(50);
			// 40 rounds of 50 ms each give both clocks about 2 s more.
			for (int i = 0; i < 40; i++) idle(50); // covers and prices arrive after the sync

			View root = activity.getWindow().getDecorView();
			System.out.println("== " + name + (launcher ? (synced ? " (start-up sync done)" : " (no sync answer)") : ""));
			print(root, "");
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(System.getProperty("screen", "target/screen.png"));
			try (FileOutputStream out = new FileOutputStream(png))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== window written to " + png.getAbsolutePath());
		}
		finally
		{
			// Unregistered and stopped even when the start fails, so that no subscription or
			// server outlives the run.
			EventBus.getDefault().unregister(this);
			contentServer.stop();
		}
	}

	/** Lets the app's clock and the real one run on together. */
	private static void idle(long millis) throws InterruptedException
	{
		// Advances the paused main looper and runs what falls due; the sleep lets real threads
		// such as the server's move on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Thread.sleep(millis);
	}

	/** Each shown text, image and view with an id, indented by depth. */
	private static void print(View view, String indent)
	{
		// An invisible or gone view is skipped together with its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Views without an id (View.NO_ID is -1) have no resource name.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		else if (view instanceof ImageView || id != null)
		{
			System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : ""));
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
