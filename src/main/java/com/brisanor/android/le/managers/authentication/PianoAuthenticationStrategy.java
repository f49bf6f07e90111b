/*
 * Signs in through Piano and then collects purchases in three chained asynchronous steps: the data
 * provider's login, readUserIssues for issue codes, and readPrintSubscriptions for the intervals
 * of the configured Piano service. Each step starts the next only on success, and each path
 * through these methods calls the completion handler once: with null after success or an invalid
 * login, with the error otherwise. authenticationResult is written only on those two non-error
 * paths, so after an error it keeps its earlier value.
 */
package com.brisanor.android.le.managers.authentication;

import com.brisanor.android.le.models.database.ApplicationConfiguration;
import com.brisanor.android.le.stores.ApplicationConfigurationStore;

import eu.obrarix.Piano;
import eu.obrarix.data.Issue;
import eu.obrarix.data.Subscription;
import eu.obrarix.data.UserPackage;
import eu.obrarix.exceptions.PianoInvalidArgumentsException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Piano sign-in: after a successful login the codes of the user's issues are the purchased
 * publication identifiers, and the subscriptions of the user's packages for the configured Piano
 * service are the print subscription intervals.
 */
public class PianoAuthenticationStrategy extends AuthenticationStrategy {

    public PianoAuthenticationStrategy(AuthenticationDataProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    public void runWithCompletionHandler(final AuthenticationStrategy.CompletionHandler completion) {
        this.dataProvider.runWithCompletionHandler(new AuthenticationDataProvider.CompletionHandler() {
            @Override
            public void onComplete(Throwable error, Object response) {
                if (error != null) {
                    completion.onComplete(error);
                } else if (response != Piano.LoginResult.LOGGED) {
                    authenticationResult = Result.INVALID_LOGIN;
                    completion.onComplete(null);
                } else {
                    readUserIssues(completion);
                }
            }
        });
    }

    private void readUserIssues(final AuthenticationStrategy.CompletionHandler completion) {
        Piano.getInstance().getUserIssues(new Piano.UserIssuesHandler() {
            @Override
            public void onUserIssuesResult(Piano.UserIssuesResult result, ArrayList<Issue> userIssues, Exception exception) {
                if (exception != null) {
                    completion.onComplete(exception);
                    return;
                }
                // A new list is made even for a user with no issues, so zero issues give an empty
                // list, not null, unlike the intervals below.
                purchasedPublicationIdentifiers = new ArrayList<String>();
                for (Issue issue : userIssues) {
                    purchasedPublicationIdentifiers.add(issue.getCode());
                }
                // Chained inside the callback so subscriptions are queried only after the issue
                // codes are stored.
                readPrintSubscriptions(completion);
            }
        });
    }

    private void readPrintSubscriptions(final AuthenticationStrategy.CompletionHandler completion) {
        ApplicationConfiguration conf = ApplicationConfigurationStore.getInstance().anyApplicationConfiguration();
        // Without a service id no package query is made; login succeeds with the issue codes alone
        // and purchasedPrintSubscriptionIntervals is left as it was.
        if (conf.getPianoServiceId() == null) {
            authenticationResult = Result.LOGIN_SUCCEDED;
            completion.onComplete(null);
            return;
        }

        try {
            // String.valueOf gives the string form of the stored id, e.g. 42 becomes "42".
            Piano.getInstance().userPackages(String.valueOf(conf.getPianoServiceId()), new Piano.UserPackagesHandler() {
                @Override
                public void onUserPackagesResult(Piano.UserPackagesResult result, ArrayList<UserPackage> userPackages, Exception exception) {
                    if (exception != null) {
                        completion.onComplete(exception);
                        return;
                    }
                    // Collected locally and assigned only after every date has parsed, so a
                    // ParseException leaves the stored intervals unchanged. Example: two packages
                    // with one and two subscriptions give three intervals.
                    ArrayList<HashMap<String, Date>> intervals = new ArrayList<HashMap<String, Date>>();
                    try {
                        for (UserPackage userPackage : userPackages) {
                            for (Subscription subscription : userPackage.getSubscriptions()) {
                                intervals.add(subscriptionInterval(subscription.getStartDate(), subscription.getEndDate()));
                            }
                        }
                    } catch (ParseException e) {
                        completion.onComplete(e);
                        return;
                    }
                    // No subscription at all means no print subscription
                    purchasedPrintSubscriptionIntervals = intervals.isEmpty() ? null : intervals;
                    authenticationResult = Result.LOGIN_SUCCEDED;
                    completion.onComplete(null);
                }
            });
        } catch (PianoInvalidArgumentsException e) {
            // userPackages throws this itself, before any callback, so it is reported here.
            completion.onComplete(e);
        }
    }
}
