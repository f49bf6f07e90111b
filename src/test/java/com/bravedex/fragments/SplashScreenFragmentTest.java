/*
 * Checks that the splash fragment shows its image and calls the host's startupUI once, and only
 * once both the start-up completion and the REMOVE_DELAY minimum have passed, whichever comes
 * last. Each splash is committed into a live Robolectric activity, and the test moves the delay
 * clock by hand by advancing the paused main looper.
 */
package com.bravedex.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import com.bravedex.interfaces.ISplashScreenView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenFragmentTest
{
	/** A splash made of the platform's icon layout and one of its drawables. */
	public static class Splash extends SplashScreenFragment
	{
		/**
		 * Any layout whose ImageView carries the id returned below works here, because the test
		 * finds the image only by that id and checks that it got a drawable.
		 */
		protected int getLayoutId() { return android.R.layout.activity_list_item; }
		protected int getImageViewId() { return android.R.id.icon; }
		protected int getImageResourceId() { return android.R.drawable.ic_menu_gallery; }
	}

	static class Host implements ISplashScreenView
	{
		/**
		 * Counting calls rather than setting a flag lets the test tell a start that never came
		 * from one that came twice.
		 */
		int started;
		public void startupUI() { started++; }
	}

	private static Splash show(Activity activity, Host host)
	{
		Splash splash = new Splash();
		splash.setSplashScreenView(host);
		// commitNow attaches the fragment synchronously, so getView already returns its view when
		// show returns.
		activity.getFragmentManager().beginTransaction().replace(android.R.id.content, splash).commitNow();
		return splash;
	}

	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startsTheUiOnceStartUpIsDoneAndTheMinimumTimeHasPassed()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// start-up done early: the UI waits for the delay
		Host host = new Host();
		Splash splash = show(activity, host);
		assertNotNull(((ImageView) splash.getView().findViewById(android.R.id.icon)).getDrawable());
		splash.startUpCompleted();
		// Stopping 100 ms short of REMOVE_DELAY shows that completion alone does not start the UI;
		// the next 100 ms reaches the delay exactly and starts it.
		idle(SplashScreenFragment.REMOVE_DELAY - 100);
		assertEquals(0, host.started);
		idle(100);
		assertEquals(1, host.started);

		// start-up done late: the UI comes with it
		host = new Host();
		splash = show(activity, host);
		idle(SplashScreenFragment.REMOVE_DELAY * 3);
		assertEquals(0, host.started);
		// Here the delay is long past, so the start happens inside startUpCompleted itself, with
		// no looper step in between.
		splash.startUpCompleted();
		assertEquals(1, host.started);
	}
}
