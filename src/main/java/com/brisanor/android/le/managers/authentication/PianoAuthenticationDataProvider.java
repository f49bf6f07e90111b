package com.brisanor.android.le.managers.authentication;

import eu.obrarix.Piano;
import eu.obrarix.exceptions.PianoDataException;

/**
 * Signs the user in at the Piano server. The response is the Piano.LoginResult; credentials the
 * server refuses (error code 100) give ANONYMOUS, any other failure is an error.
 */
public class PianoAuthenticationDataProvider implements AuthenticationDataProvider {
    private String username;
    private String password;

    public PianoAuthenticationDataProvider(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void runWithCompletionHandler(final CompletionHandler completion) {
        Piano.getInstance().logUserIn(this.username, this.password, new Piano.LoginHandler() {
            @Override
            public void onLoginResult(Piano.LoginResult result, Exception exception) {
                if (exception == null) {
                    completion.onComplete(null, result);
                } else if (exception.getClass() == PianoDataException.class && ((PianoDataException) exception).getCode() == 100) {
                    // Refused credentials are not an error. PianoAuthenticationStrategy turns
                    // ANONYMOUS into INVALID_LOGIN.
                    completion.onComplete(null, Piano.LoginResult.ANONYMOUS);
                } else {
                    completion.onComplete(exception, result);
                }
            }
        });
    }
}
