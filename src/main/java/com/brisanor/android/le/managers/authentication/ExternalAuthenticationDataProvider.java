/*
 * Sends the user's login and password, with device details, as a POST to the login URL given at
 * construction, parses the reply as XML and passes it to the caller's completion handler with a
 * null error; on failure the handler instead gets the error and a null response.
 */
package com.brisanor.android.le.managers.authentication;

import android.content.Context;
import android.os.Build;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.models.database.Device;
import com.brisanor.android.network.requests.NetworkRequest;
import com.brisanor.android.network.requests.XMLResponseSerializer;

public class ExternalAuthenticationDataProvider implements AuthenticationDataProvider {
    private String url;
    private String username;
    private String password;

    public ExternalAuthenticationDataProvider(String url,
                                              String username,
                                              String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override
    public void runWithCompletionHandler(final CompletionHandler completion) {
        Context context = ApplicationManager.getInstance().getApplicationContext();

        final NetworkRequest request = new NetworkRequest(this.url, NetworkRequest.NetworkRequestMethod.POST);

        request.setRequestParameter("login", this.username);
        request.setRequestParameter("password", this.password);
        request.setRequestParameter("device_os", "Android " + Build.VERSION.RELEASE);
        request.setRequestParameter("device_identifier", Device.getDeviceIdentifier());
        // Only the language code of the app context's current locale is sent, e.g. "en" for an
        // English-US locale.
        request.setRequestParameter("device_language", context.getResources().getConfiguration().locale.getLanguage());
        request.setRequestParameter("device_model", Build.MODEL);

        // Must be set before the request runs, because the success path reads the parsed result
        // back from this serializer.
        request.setResponseSerializer(new XMLResponseSerializer());

        request.runWithCompletionHandler(new NetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object response) {
                // The raw response argument is ignored; the XML-parsed form is taken from the
                // serializer instead.
                completion.onComplete(null, request.getResponseSerializer().getSerializedResponse());
            }

            @Override
            public void onError(Throwable error) {
                completion.onComplete(error, null);
            }
        });

    }
}
