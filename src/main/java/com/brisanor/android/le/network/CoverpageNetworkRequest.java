package com.brisanor.android.le.network;

import android.content.Context;
import android.os.Build;

import com.brisanor.android.le.models.database.Device;
import com.brisanor.android.network.requests.NetworkRequest;

import sk.brisanor.android.debug.R;

/**
 * Base for all server requests; the static fields below must be set before any instance is built,
 * since the constructor reads them once.
 */
public class CoverpageNetworkRequest extends NetworkRequest
{
    /**
     * BASE URL common for all requests
     */
    public static String BASE_URL;
    /**
     * Device platform
     */
    public static String PLATFORM;
    /**
     * Application identifier
     */
    public static String APPLICATION_ID;
    /**
     * Current package identifier
     */
    public static String PACKAGE_NAME;
    /**
     * Name of device operating system
     */
    public static String SYSTEM_NAME;
    /**
     * Version of device operating system
     */
    public static String SYSTEM_VERSION;
    /**
     * Current device model
     */
    public static String DEVICE_MODEL;
    /**
     * Current device identifier
     */
    public static String DEVICE_IDENTIFIER;

    /**
     * Sets the static fields above once at start-up: the server URL from R.string.content_server_url,
     * the rest from the package and the device.
     */
    public static void setUpFromSettings(Context context)
    {
        BASE_URL = context.getString(R.string.content_server_url);
        PLATFORM = "Android";
        APPLICATION_ID = context.getPackageName();
        PACKAGE_NAME = context.getPackageName();
        SYSTEM_NAME = "Android";
        SYSTEM_VERSION = Build.VERSION.RELEASE;
        DEVICE_MODEL = Build.MODEL;
        DEVICE_IDENTIFIER = Device.getDeviceIdentifier();
    }

    public CoverpageNetworkRequest(NetworkRequestMethod requestMethod, String actionName)
    {
        // Reads BASE_URL at construction time; a later change only affects requests created
        // afterwards.
        super(BASE_URL, requestMethod);

        // Every request carries the action name and the device description so the server can route
        // and identify the call.
        this.setRequestParameter("action", actionName);
        this.setRequestParameter("app", "Reader");
        this.setRequestParameter("application_id", APPLICATION_ID);
        this.setRequestParameter("platform", PLATFORM);
        this.setRequestParameter("bundle_identifier", PACKAGE_NAME);
        this.setRequestParameter("system_name", SYSTEM_NAME);
        this.setRequestParameter("system_version", SYSTEM_VERSION);
        this.setRequestParameter("device_model", DEVICE_MODEL);
        this.setRequestParameter("device_identifier", DEVICE_IDENTIFIER);

        // XML is the default format; subclasses replace the serializer when the server answers
        // differently.
        this.setResponseSerializer(new CoverpageXMLResponseSerializer());
    }
}
