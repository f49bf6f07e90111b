/*
 * Delivers intents with the push receive action, limited to the app's package, and checks how the
 * receiver answers depending on whether the current activity is paused or resumed. push broadcasts
 * a message extra, then idles the main looper so the receiver and any dialog work run before the
 * assertions. The first test pauses the activity and expects a notification that opens
 * LibraryActivity with the message. It then resumes the activity and expects an alert instead of a
 * second notification. The second test sends no extras and expects neither.
 */
package com.brisanor.android.le.managers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A push with a text, delivered as the push service does to the receiver the manifest names: a
 * notification that opens the shelf while the app is in the background, an alert while in front.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMBroadcastReceiverTest
{
	@Test
	public void aPushedMessageIsShown()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity is made current and then paused, which this test treats as the app being in
		// the background.
		ApplicationManager.getInstance().setCurrentActivity(activity);
		ApplicationManager.getInstance().activityPaused();
		push(activity, "New issue out");
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("New issue out", shadowOf(notification).getContentText());
		// The pending intent's saved intent shows what tapping the notification would open.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LibraryActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("New issue out", opens.getStringExtra("message"));
		// No alert is shown while in the background.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ApplicationManager.getInstance().activityResumed();
		push(activity, "Sale today");
		assertEquals("Sale today", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Still one notification, so the push made while in front added none.
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void aPushWithoutExtrasIsDroppedWithoutACrash()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ApplicationManager.getInstance().setCurrentActivity(activity);
		// Same action, category and package as a real push, but with no message extra.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName())
				.setPackage(activity.getPackageName()));
		// Idling lets the receiver run; an exception there would fail the test.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void push(Context context, String message)
	{
		// setPackage limits the broadcast to this app, and the category is the package name, as a
		// push carries it.
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
				.setPackage(context.getPackageName()).putExtra("message", message));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
