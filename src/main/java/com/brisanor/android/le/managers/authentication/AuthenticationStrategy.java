package com.brisanor.android.le.managers.authentication;

public class AuthenticationStrategy {
    protected AuthenticationDataProvider dataProvider;

    public AuthenticationDataProvider getDataProvider() {
        return this.dataProvider;
    }

    public AuthenticationStrategy(AuthenticationDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void runWithCompletionHandler(AuthenticationStrategy.CompletionHandler completion) {

    }


    // ----------------------------------------------------------------------
    /* Interfaces */
    // ----------------------------------------------------------------------

    public static interface CompletionHandler {

        /**
         * This will complete the operation of authentication.
         *
         * @param error Error that might occured
         */
        public void onComplete(Throwable error);

    }
}
