/*
 * Builds a POST Feedback request carrying the user's subject, email and message plus diagnostic
 * details. These are login and subscription state, app version and build, screen, locale, device,
 * the latest library modification date and network status. All values are gathered once in the
 * constructor from the application context and the singleton managers and stores. The plain-text
 * reply is judged by CoverpageStringResponseSerializer.
 */
package com.brisanor.android.le.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.managers.SyncManager;
import com.brisanor.android.le.managers.authentication.AuthenticationManager;
import com.brisanor.android.le.models.database.ApplicationConfiguration;
import com.brisanor.android.le.models.database.Device;
import com.brisanor.android.le.stores.ApplicationConfigurationStore;
import com.brisanor.android.le.stores.SubscriptionStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import sk.brisanor.android.debug.R;

/**
 * Request for sending generic feedback
 */
public class FeedbackNetworkRequest extends CoverpageNetworkRequest
{
    public FeedbackNetworkRequest(String subject, String reporterEmail, String feedbackMessage, File diagnosticLogFile)
    {
        super(NetworkRequestMethod.POST, "Feedback");

        // Replaces the XML serializer chosen by the base constructor, so the reply is kept as text
        // and only KO counts as failure.
        this.setResponseSerializer(new CoverpageStringResponseSerializer());

        Context ctx = ApplicationManager.getInstance().getApplicationContext();


        // The log is attached only when a file is given and it exists on disk.
        if(diagnosticLogFile != null && diagnosticLogFile.exists())
            setRequestParameter("log_file", diagnosticLogFile);
        setRequestParameter("title", subject);
        setRequestParameter("sender", reporterEmail);
        setRequestParameter("message", feedbackMessage);
        setRequestParameter("is_logged_in", (AuthenticationManager.getInstance().isUserLoggedIn()) ? "YES" : "NO");
        // Sent as true or false, unlike is_logged_in, which uses YES or NO.
        setRequestParameter("print_subscription", Boolean.toString(SubscriptionStore.getInstance().hasActiveSubscription()));
        ApplicationConfiguration config = ApplicationConfigurationStore.getInstance().anyApplicationConfiguration();
        // custom-email is left out when the configuration has no custom address.
        if(config.getFeedbackCustomEmail() != null)
            setRequestParameter("custom-email", config.getFeedbackCustomEmail());

        String version;
        try
        {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (Exception e)
        {
            // Any failure reading the package info sends the literal version unknown.
            version = "unknown";
        }

        // Width then height in pixels, for example 1080x1920.
        String res = ctx.getResources().getDisplayMetrics().widthPixels + "x" + ctx.getResources().getDisplayMetrics().heightPixels;
        this.setRequestParameter("screen_resolution", res);
        this.setRequestParameter("screen_dpi", ctx.getResources().getDisplayMetrics().densityDpi);
        this.setRequestParameter("bundle_identifier", ctx.getPackageName());
        this.setRequestParameter("application_version", version);
        this.setRequestParameter("build", ctx.getResources().getString(R.string.application_build_number));
        // Language and country joined by an underscore, such as en_US.
        this.setRequestParameter("current_locale", ctx.getResources().getConfiguration().locale.getLanguage() + "_" + ctx.getResources().getConfiguration().locale.getCountry());
        this.setRequestParameter("current_language", ctx.getResources().getConfiguration().locale.getLanguage());
        this.setRequestParameter("device_model", android.os.Build.MODEL);
        this.setRequestParameter("device_identifier", Device.getDeviceIdentifier());
        this.setRequestParameter("system_name", "Android");
        this.setRequestParameter("system_version", android.os.Build.VERSION.RELEASE);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        // Formatted in UTC with milliseconds and a numeric offset, so the zone part is always
        // +0000.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dt = SyncManager.getInstance().getLatestModificationDateForSyncingEntities();
        this.setRequestParameter("library_update_date", sdf.format(dt));

        // Determine connection state
        final ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        String status = "Not connected";
        // With no active network, or one neither connected nor connecting, Not connected is sent;
        // otherwise the type name, such as WIFI or MOBILE.
        if(activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            status = activeNetwork.getTypeName();

        this.setRequestParameter("network_status", status);
    }
}
