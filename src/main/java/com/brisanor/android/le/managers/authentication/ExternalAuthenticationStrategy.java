/*
 * Turns the XML answer of an external login service into the shared authentication state.
 * runWithCompletionHandler lets the data provider fetch the response, and readResponse maps the
 * root's result attribute to a Result and copies purchases, the custom message and the redirect
 * into fields. The completion handler then gets the provider's error, a ParseException from
 * reading, or null. The getters show only what the last readResponse stored.
 */
package com.brisanor.android.le.managers.authentication;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sign-in at an external login service, which answers with XML:
 * <pre>
 * &lt;authentication result="success|invalid|custom"&gt;
 *     &lt;publication productIdentifier="..."/&gt;                                 (any number)
 *     &lt;printSubscription notValidBefore="yyyy-MM-dd" notValidAfter="yyyy-MM-dd"/&gt; (any number)
 *     &lt;customMessage&gt;text for the user&lt;/customMessage&gt;                       (optional)
 *     &lt;redirect url="..." action="button title"/&gt;                         (optional)
 * &lt;/authentication&gt;
 * </pre>
 * "custom" is an answer that only shows its message or opens its redirect URL.
 */
public class ExternalAuthenticationStrategy extends AuthenticationStrategy {
    /**
     * Set only when a response has a customMessage element; otherwise the value from an earlier
     * response stays.
     */
    private String customMessage;
    private String redirectURL;
    private String redirectURLAction;

    public ExternalAuthenticationStrategy(AuthenticationDataProvider dataProvider) {
        super(dataProvider);
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public String getRedirectURLAction() {
        return redirectURLAction;
    }

    @Override
    public void runWithCompletionHandler(final AuthenticationStrategy.CompletionHandler completion) {
        this.dataProvider.runWithCompletionHandler(new AuthenticationDataProvider.CompletionHandler() {
            @Override
            public void onComplete(Throwable error, Object response) {
                if (error == null) {
                    try {
                        // The response is used as a parsed DOM Document, and reading starts at its
                        // root element.
                        readResponse(((Document) response).getDocumentElement());
                    } catch (ParseException e) {
                        // Reusing the error parameter lets the single call below report both
                        // provider failures and parse failures; the response is only read when the
                        // provider gave no error.
                        error = e;
                    }
                }
                completion.onComplete(error);
            }
        });
    }

    private void readResponse(Element root) throws ParseException {
        String result = root.getAttribute("result");
        // The result is set before the child elements are read, so a later ParseException from a
        // bad date leaves it in place while the handler gets the error.
        if (result.equals("success")) {
            authenticationResult = Result.LOGIN_SUCCEDED;
        } else if (result.equals("invalid")) {
            authenticationResult = Result.INVALID_LOGIN;
        } else if (result.equals("custom")) {
            authenticationResult = Result.UNDEFINED_CUSTOM_ACTION;
        } else {
            throw new ParseException("Unknown authentication result: " + result, 0);
        }

        // getElementsByTagName searches all descendants. With no publication elements the field is
        // left as it was; with two, a new list holding both productIdentifier values in document
        // order replaces it.
        NodeList publications = root.getElementsByTagName("publication");
        if (publications.getLength() > 0) {
            purchasedPublicationIdentifiers = new ArrayList<String>();
            for (int i = 0; i < publications.getLength(); i++) {
                purchasedPublicationIdentifiers.add(((Element) publications.item(i)).getAttribute("productIdentifier"));
            }
        }

        NodeList subscriptions = root.getElementsByTagName("printSubscription");
        if (subscriptions.getLength() > 0) {
            purchasedPrintSubscriptionIntervals = new ArrayList<HashMap<String, Date>>();
            for (int i = 0; i < subscriptions.getLength(); i++) {
                Element subscription = (Element) subscriptions.item(i);
                // A ParseException from the inherited subscriptionInterval stops the loop and goes
                // to the completion handler.
                purchasedPrintSubscriptionIntervals.add(subscriptionInterval(subscription.getAttribute("notValidBefore"), subscription.getAttribute("notValidAfter")));
            }
        }

        NodeList messages = root.getElementsByTagName("customMessage");
        if (messages.getLength() > 0) {
            // Only the first customMessage counts; getTextContent joins the text of all its
            // descendants.
            customMessage = messages.item(0).getTextContent();
        }

        NodeList redirects = root.getElementsByTagName("redirect");
        if (redirects.getLength() > 0) {
            Element redirect = (Element) redirects.item(0);
            redirectURL = redirect.getAttribute("url");
            redirectURLAction = redirect.hasAttribute("action") ? redirect.getAttribute("action") : null;
        }
    }
}
