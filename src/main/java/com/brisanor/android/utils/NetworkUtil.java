package com.brisanor.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brisanor.android.cmn.R;

/**
 * Checks of the device's network connection and the alert shown when a server can't be reached.
 */
public class NetworkUtil {

    /**
     * Returns true when the active network is connected. Without a connection and with
     * showAlertIfOffline set, the unknown connection alert is shown on the context when it is an
     * activity.
     */
    public static boolean checkInternetConnection(Context context, boolean showAlertIfOffline) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean connected = activeNetwork != null && activeNetwork.isConnected();

        // The alert needs an activity window; with any other context the check stays silent.
        if (!connected && showAlertIfOffline && context instanceof Activity) {
            showUnknownConnectionAlert((Activity) context);
        }
        return connected;
    }

    /**
     * Tells the user that the server could not be reached.
     */
    public static void showUnknownConnectionAlert(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.NetworkManager_HostUnreachableAlert_Body);
        // A null listener: OK only dismisses the dialog.
        builder.setPositiveButton(R.string.Global_Alert_OKButton_Title, null);
        builder.create().show();
    }
}
