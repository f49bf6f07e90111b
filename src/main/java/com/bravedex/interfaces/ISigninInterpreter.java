package com.bravedex.interfaces;

/**
 * Interpreter Interface to access the business logic for signin
 */
public interface ISigninInterpreter {
    /**
     * Signin operation
     * @param email email
     * @param password password
     */
    void signin(String email, String password);

    /**
     * Signout operation
     */
    void signout();
}
