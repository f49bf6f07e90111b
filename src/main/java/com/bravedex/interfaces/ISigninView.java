package com.bravedex.interfaces;

import com.bravedex.interpreters.SigninInterpreterImpl;

/**
 * View interface for receiving responses
 */
public interface ISigninView {
    /**
     * Receives the outcome of an operation as a Result carrying an Event and its Info.
     */
    public void onSigninResult(SigninInterpreterImpl.Result result);
}
