/*
 * Holds the ISigninView that sign-in results are meant for and defines the types of those results.
 * A Result pairs an Event, either sign-in or sign-out, with an Info that carries a What outcome
 * and an untyped data payload.
 */
package com.bravedex.interpreters;

import com.bravedex.interfaces.ISigninInterpreter;
import com.bravedex.interfaces.ISigninView;

/**
 * Interpreter implementation.
 */
public class SigninInterpreterImpl implements ISigninInterpreter {
    private ISigninView mSigninView;

    public ISigninView getSigninView() {
        return mSigninView;
    }

    public SigninInterpreterImpl(ISigninView signinView) {
        mSigninView = signinView;
    }

    /**
     * Signin operation
     * @param email email
     * @param password password
     */
    @Override
    public void signin(String email, String password) {

    }

    @Override
    public void signout() {
        // no support for logout

    }

    public enum What {
        SUCCESFULL,
        FAILED
    }

    public enum Event {
        SIGNIN,
        SIGNOUT,
    }

    /**
     * Info and Result are inner classes, so creating one needs an enclosing instance, for example
     * interpreter.new Info(What.FAILED, null).
     */
    public class Info {
       public What what;
       public Object data;

        public Info(What what, Object data) {
            this.what = what;
            this.data = data;
        }
    }

    public class Result {
        public Event event;
        public Info info;

        public Result(Event event, Info info) {
            this.event = event;
            this.info = info;

        }
    }
}
