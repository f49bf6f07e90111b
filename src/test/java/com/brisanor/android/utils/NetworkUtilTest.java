/*
 * Checks NetworkUtil.checkInternetConnection with and without an active network, and that its
 * offline alert appears only when asked for and the context is an Activity.
 */
package com.brisanor.android.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.brisanor.android.cmn.R;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest
{
	@Test
	public void offlineCheckAlertsOnlyAnActivityThatAsksForIt()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(NetworkUtil.checkInternetConnection(activity, true));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info makes the check report offline; neither a false flag
		// nor an application context may show a dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(NetworkUtil.checkInternetConnection(activity, false));
		assertFalse(NetworkUtil.checkInternetConnection(activity.getApplicationContext(), true));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Only an Activity with the flag set gets the alert, whose message is the host-unreachable
		// string.
		assertFalse(NetworkUtil.checkInternetConnection(activity, true));
		assertEquals(activity.getString(R.string.NetworkManager_HostUnreachableAlert_Body),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
