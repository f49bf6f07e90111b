/*
 * Obtains a GCM registration ID and reports it to the backend. registerForGCMMessages reads an ID
 * cached in private SharedPreferences. If none is cached, or it was stored under another app
 * version, it registers on an AsyncTask, caches the new ID with the current version and then sends
 * it. Otherwise it sends the cached ID at once. The gcm and registrationId fields are shared with
 * the background task, and gcm must be set before registerInBackground runs, which
 * registerForGCMMessages does first.
 */
package com.brisanor.android.le.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.network.RegisterForGCMNotificationsNetworkRequest;
import com.brisanor.android.network.requests.NetworkRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GCMManager {

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static GCMManager instance = null;

    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    Context context;

    String registrationId;
    SharedPreferences prefs;

    protected GCMManager() {

    }

    /**
     * Lazily creates one shared instance; the constructor is protected, so callers go through
     * here.
     */
    public static GCMManager getInstance() {
        if(instance == null) {
            instance = new GCMManager();
        }
        return instance;
    }

    public void registerForGCMMessages() {
        Context ctx = ApplicationManager.getInstance().getApplicationContext();

        gcm = GoogleCloudMessaging.getInstance(ctx);
        registrationId = getRegistrationId();

        // getRegistrationId yields either null or a non-empty stored ID, so this branch is taken
        // exactly when no usable cached ID exists.
        if(registrationId == null || registrationId.isEmpty()) {
            registerInBackground();
        } else {
            sendRegistrationIdToBackend(registrationId);
        }
    }

    private String getRegistrationId() {
        String registrationId = null;
        SharedPreferences preferences = getGCMPreferences();
        // The empty default marks "nothing stored", so no version check happens in that case.
        String storedId = preferences.getString(PROPERTY_REG_ID, "");
        if (!storedId.isEmpty()) {
            registrationId = storedId;
            // Reject the registration ID if the app version changed.
            int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = ApplicationManager.getInstance().getApplicationVersion();
            // The Integer.MIN_VALUE default makes an ID saved without a version count as stale.
            // For example, stored version 3 and current version 4 give null, which leads to
            // re-registration.
            if (registeredVersion != currentVersion) {
                registrationId = null;
            }
        }
        return registrationId;
    }

    private void registerInBackground() {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // On IOException the field keeps the null it had on entry to this path, so
                    // nothing is stored and onPostExecute skips the backend call.
                    registrationId = gcm.register(SENDER_ID);
                    storeRegistrationId(registrationId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Runs on the main thread after doInBackground has finished, so it sees the ID
                // written there.
                if(registrationId != null) {
                    sendRegistrationIdToBackend(registrationId);
                }
            }
        };
        task.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend(String registrationId) {
        RegisterForGCMNotificationsNetworkRequest request = new RegisterForGCMNotificationsNetworkRequest(registrationId);
        // Success needs no action. A failure is only printed and not retried, and the cached ID
        // stays in place for the next call.
        request.runWithCompletionHandler(new NetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object result) {

            }

            @Override
            public void onError(Throwable throwable) {
                System.out.println("Failed to register device for GCM. "+throwable.toString());
            }
        });
    }

    private void storeRegistrationId(String registrationId) {
        SharedPreferences.Editor editor = getGCMPreferences().edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        // Saving the version next to the ID is what lets getRegistrationId discard the ID after an
        // app update.
        editor.putInt(PROPERTY_APP_VERSION, ApplicationManager.getInstance().getApplicationVersion());
        // commit writes synchronously; here it runs on the AsyncTask's background thread.
        editor.commit();
    }

    private SharedPreferences getGCMPreferences() {
        Context appContext = ApplicationManager.getInstance().getApplicationContext();
        // Both storeRegistrationId and getRegistrationId go through this method, so they read and
        // write the same private file, named after this class's simple name.
        return appContext.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
    }


}
