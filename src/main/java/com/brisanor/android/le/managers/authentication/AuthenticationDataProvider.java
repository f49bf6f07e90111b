package com.brisanor.android.le.managers.authentication;

/**
 * Protocol for a class that provides authentication data for for network connection.
 *
 */
public interface AuthenticationDataProvider {

    /**
     * Completion handler that is invoked after the authentication data request finishes or fails.
     */
    public interface CompletionHandler {
        /**
         * error is non-null on failure. The value of response on failure is set by each
         * implementation.
         */
        public void onComplete(Throwable error, Object response);
    }

    /**
     * Starts an authentication data request.
     *
     * @param handler Completion handler to be called the request finishes or fails.
     */
    public void runWithCompletionHandler(AuthenticationDataProvider.CompletionHandler handler);
}
