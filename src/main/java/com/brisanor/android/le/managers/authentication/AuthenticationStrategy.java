package com.brisanor.android.le.managers.authentication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Base for the login backends. A subclass sets the result and purchase fields before it calls the
 * completion handler. The base run never calls it.
 */
public class AuthenticationStrategy {
    protected AuthenticationDataProvider dataProvider;

    /**
     * Outcome of a run that completed without error.
     */
    public enum Result {
        INVALID_LOGIN, LOGIN_SUCCEDED, UNDEFINED_CUSTOM_ACTION
    }

    protected Result authenticationResult;

    /**
     * Product identifiers of the publications the user owns; null when none were read.
     */
    protected List<String> purchasedPublicationIdentifiers;

    /**
     * Print subscription intervals, each with the dates "notValidBefore" and "notValidAfter";
     * null when the user has no print subscription.
     */
    protected List<HashMap<String, Date>> purchasedPrintSubscriptionIntervals;

    public Result getAuthenticationResult() {
        return authenticationResult;
    }

    public List<String> getPurchasedPublicationIdentifiers() {
        return purchasedPublicationIdentifiers;
    }

    public List<HashMap<String, Date>> getPurchasedPrintSubscriptionIntervals() {
        return purchasedPrintSubscriptionIntervals;
    }

    public AuthenticationDataProvider getDataProvider() {
        return this.dataProvider;
    }

    public AuthenticationStrategy(AuthenticationDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void runWithCompletionHandler(AuthenticationStrategy.CompletionHandler completion) {

    }

    /**
     * The interval of a subscription that runs from the start of its first day (yyyy-MM-dd) to
     * the end of its last day, in the device's time zone.
     */
    protected static HashMap<String, Date> subscriptionInterval(String firstDay, String lastDay) throws ParseException {
        // A text that does not start with a yyyy-MM-dd date throws ParseException, and trailing
        // text is ignored. The format is lenient, so a day past the month's end rolls into the
        // next month.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        HashMap<String, Date> interval = new HashMap<String, Date>();
        interval.put("notValidBefore", format.parse(firstDay));
        // Calendar.getInstance uses the device time zone, the same one the format parses in.
        Calendar dayAfter = Calendar.getInstance();
        dayAfter.setTime(format.parse(lastDay));
        // One calendar day is added, not 24 hours, so days of any length still end at local
        // midnight. One millisecond less gives 23:59:59.999 of lastDay.
        dayAfter.add(Calendar.DAY_OF_MONTH, 1);
        interval.put("notValidAfter", new Date(dayAfter.getTimeInMillis() - 1));
        return interval;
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
