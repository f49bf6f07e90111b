package com.brisanor.android.le.managers.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.events.AuthenticationStatusChangedEvent;
import com.brisanor.android.le.models.database.ApplicationConfiguration;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PurchaseType;
import com.brisanor.android.le.models.database.Subscription;
import com.brisanor.android.le.models.database.SubscriptionIntervalDao;
import com.brisanor.android.le.stores.ApplicationConfigurationStore;
import com.brisanor.android.le.stores.LibraryPersistentStore;
import com.brisanor.android.le.stores.PublicationStore;
import com.brisanor.android.le.stores.SubscriptionStore;
import com.brisanor.android.utils.NetworkUtil;

import de.greenrobot.event.EventBus;

import eu.obrarix.Piano;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.brisanor.android.debug.R;

/**
 * Singleton that runs login, logout and purchase restore. The logged-in flag and credentials live
 * in private shared preferences, so they outlast the instance. The resource string
 * authentication_strategy picks the "piano" or "external" backend.
 */
public class AuthenticationManager {
    private static final Logger logger = LoggerFactory.getLogger(AuthenticationManager.class);

    private static final String LOG_TAG = "Authentication";

    /**
     * Constant used as key to internal shared preferences
     */
    private static final String PREFERENCES_NAME = "AuthenticationPreferences";

    /**
     * Constant used as key to internal shared preferences.
     */
    private static final String USERNAME_KEY = "username";

    /**
     * Constant used as key to internal shared preferences.
     */
    private static final String PASSWORD_KEY = "password";

    /**
     * Constant used as key to internal shared preferences. Used to
     * determine if the user has logged in the applicaiton.
     */
    private static final String IS_USER_LOGGED_IN_KEY = "isUserLoggedIn";

    /**
     * This specifies if the restore mode is active.
     * <p/>
     * Internal storage.
     */
    private boolean mRestoring;

    /**
     * Singleton instance
     */
    private static AuthenticationManager instance = null;

	/* MARK: Class methods */
    /**
     * Get the single instance of the app manager.
     *
     * @return A single instance of AuthenticationManager.
     */
    public static AuthenticationManager getInstance() {
        // The instance is created on the first call and reused for the life of the process.
        if (instance == null) {
            instance = new AuthenticationManager();
        }

        return instance;
    }

	/* MARK: Constructor - Destructor Methods */

    /**
     * Constructor is hidden
     */
    protected AuthenticationManager() {
        // Restore mode stays off until restoreUserPurchases turns it on. Only initiateLoginFlow
        // turns it off again.
        mRestoring = false;
    }

	/* MARK: Public Methods */

    /**
     * Returns the username that was provided from the user during the
     * login process.
     *
     * @return The username that was provided.
     */
    public String getUsername() {
        SharedPreferences prefs = getPreferences();
        // Null when no username was ever stored or after logout removed it.
        String username = prefs.getString(USERNAME_KEY, null);
        return username;
    }

    /**
     * Stores the username that was provided from the user during the
     * login process.
     *
     * @param username The username that was provided.
     */
    public void setUsername(String username) {
        SharedPreferences prefs = this.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USERNAME_KEY, username);
        editor.commit();
    }

    /**
     * Returns the password that was provided from the user during the
     * login process.
     *
     * @return The password that was provided.
     */
    public String getPassword() {
        SharedPreferences prefs = getPreferences();
        String password = prefs.getString(PASSWORD_KEY, null);
        return password;
    }

    /**
     * Stores the password from the user during the
     * login process.
     *
     * @param password The password that was provided.
     */
    public void setPassword(String password) {
        SharedPreferences prefs = this.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PASSWORD_KEY, password);
        editor.commit();
    }

    // ----------------------------------------------------------------------------------------- //
	/* Login/Logout/Restore Methods */
    // ----------------------------------------------------------------------------------------- //

    /**
     * Returns true is the user is logged In. False otherwise.
     *
     * @return True is the user is logged In. False otherwise.
     */
    public boolean isUserLoggedIn() {
        SharedPreferences prefs = getPreferences();
        // False when the flag has never been written, as on a fresh install.
        boolean isUserLoggedIn = prefs.getBoolean(IS_USER_LOGGED_IN_KEY, false);
        return isUserLoggedIn;
    }

    /**
     * Stores the login User State
     *
     * @param isUserLoggedIn
     */
    private void setUserLoggedInStatus(boolean isUserLoggedIn) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        // The flag is committed before the event is posted, so subscribers that call
        // isUserLoggedIn already read the new value.
        editor.putBoolean(IS_USER_LOGGED_IN_KEY, isUserLoggedIn);
        editor.commit();

        EventBus.getDefault().post(new AuthenticationStatusChangedEvent(isUserLoggedIn));
    }

    /**
     * Saves the user credentials to persistent storage.
     *
     * @param username
     * @param password
     */
    private void storeUserCredentials(String username, String password) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        // Both values must be non-empty to be stored. Any null or empty value removes both keys,
        // so passing nulls clears the stored login.
        boolean canStore = username != null && username.length() > 0 && password != null && password.length() > 0;

        if (canStore) {
            editor.putString(USERNAME_KEY, username);
            editor.putString(PASSWORD_KEY, password);
        } else {
            editor.remove(USERNAME_KEY);
            editor.remove(PASSWORD_KEY);
        }

        editor.commit();
    }

    /**
     * If there is NO log-ed in user, then a popup is alerted to the user,
     * to login or register. If there is a log-ed in user, then a popup is
     * alerted to the user so he can perform a log out.
     */
    public void startUserLoginFlow() {
        // Chooses the flow from the stored flag: a prompt when logged out, a logout confirmation
        // when logged in.
        if (!isUserLoggedIn()) {
            this.initiateLoginFlow();
        } else {
            this.initiateLogoutFlow();
        }
    }

    /**
     * This will logout the user but only if he is login.
     */
    private void logoutUser() {
        // Does nothing when already logged out, so a repeated call posts no second event. The
        // logged-out event is posted last, after credentials, the print subscription and external
        // purchases are cleared, so listeners see the cleaned state.
        if (isUserLoggedIn()) {
            // Clear the username and passwor, then the logout event is sent to the system.
            this.storeUserCredentials(null, null);

            // Remove the print subscription together with its intervals
            Subscription printSubscription = SubscriptionStore.getInstance().getPrintSubscription();
            if (printSubscription != null) {
                // Intervals are deleted before the subscription that owns them.
                SubscriptionIntervalDao subscritoptionIntervalDao = LibraryPersistentStore.getInstance().getWritableSession().getSubscriptionIntervalDao();

                // First delete all sub intervals to free the space in relational database.
                subscritoptionIntervalDao.deleteInTx(printSubscription.getIntervals());

                // Then delete the subscription object.
                printSubscription.delete();
            }

            // Externally purchased publications that are not downloaded are set to none
            List<Publication> publicationsToBeCleaned = PublicationStore.getInstance().getExternallyPurchasedNotDownloadedPublications();
            // Only publications that were bought externally and not downloaded go back to NONE.
            // Downloaded ones keep their purchase type.
            if (publicationsToBeCleaned != null && publicationsToBeCleaned.size() > 0) {
                for (Publication pub : publicationsToBeCleaned) {
                    pub.setPurchaseTypeEnum(PurchaseType.NONE);
                }

                // Update publications
                LibraryPersistentStore.getInstance().getWritableSession().getPublicationDao().updateInTx(publicationsToBeCleaned);
            }

            // Post notification
            this.setUserLoggedInStatus(false);
        }
    }

    /**
     * If there is NO log-ed in user, then a popup is alerted to the user, to login or register.
     */
    public void initiateLoginFlow() {
        if (!isUserLoggedIn()) {
            // A login started from the prompt is not a restore, so the external strategy may show
            // the server's message on success.
            mRestoring = false;

            this.showLoginCredentialsPrompt();
        }
    }

    public void initiateLogoutFlow() {
        if (isUserLoggedIn()) {
            AlertDialog dialog = this.getConfirmLogoutAlertDialog(getUsername());
            dialog.show();
        }
    }

    public void restoreUserPurchases() {
        if (isUserLoggedIn()) {
            // Restore reruns the configured strategy with the stored credentials. Restore mode
            // stops the external strategy from showing the success message.
            this.mRestoring = true;

            this.runAuthenticationStrategy(getUsername(), getPassword());
        }
    }

    // ----------------------------------------------------------------------------------------- //
	/* Helper Methods */
    // ----------------------------------------------------------------------------------------- //

    /**
     * This method will prompt the user to enter a credentials for login.
     */
    private void showLoginCredentialsPrompt() {
        // The dialog is shown before its fields and buttons are looked up, because those views are
        // only in place once it is on screen.
        final AlertDialog loginPrompt = this.getLoginCredentialsPromptAlertDialog();
        loginPrompt.show();

        final EditText username = (EditText) loginPrompt.findViewById(R.id.login_credential_promt_alert_username);
        final EditText password = (EditText) loginPrompt.findViewById(R.id.login_credential_promt_alert_password);
        final Button positiveButton = loginPrompt.getButton(AlertDialog.BUTTON_POSITIVE);

        // Keep login button disabled untill everything is entered
        this.updatePositiveButtonEnable(positiveButton, username, password);

        // Both fields re-check the Login button on every edit, so it is enabled only while both
        // are non-empty.
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePositiveButtonEnable(positiveButton, username, password);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePositiveButtonEnable(positiveButton, username, password);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Show keypad for the username field after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The field is looked up again when the delayed task runs. The 100 ms delay puts
                // the keyboard request after the dialog is on screen. SHOW_IMPLICIT is only a hint
                // the system may ignore.
                EditText usernameField = (EditText) loginPrompt.findViewById(R.id.login_credential_promt_alert_username);
                InputMethodManager imm = (InputMethodManager) ApplicationManager.getInstance().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(usernameField, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    /**
     * Runs authentication strategy, that should be used in application.
     * In this method we decide if we will do piano autentication or
     * the authentication with external authentication system.
     *
     * @param username User's login username
     * @param password User's login password
     */
    private void runAuthenticationStrategy(final String username, final String password) {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        String strategy = context.getResources().getString(R.string.authentication_strategy);

        // Matching ignores case. Any other value does nothing: no request, no alert.
        if (strategy.equalsIgnoreCase("piano")) {
            this.runPianoAuthenticationStrategy(username, password);
        } else if (strategy.equalsIgnoreCase("external")) {
            this.runExternalAuthenticationStrategy(username, password);
        }
    }

    /**
     * Runs piano authentication strategy and handle responses.
     *
     * @param username
     * @param password
     */
    private void runPianoAuthenticationStrategy(final String username, final String password) {
        final ApplicationConfiguration conf = ApplicationConfigurationStore.getInstance().anyApplicationConfiguration();
        // The Piano base path is replaced only by a non-empty configured URL. Otherwise Piano
        // keeps its current base path.
        if (conf != null && conf.getLoginServiceURL() != null && !conf.getLoginServiceURL().isEmpty()) {
            Piano.setBasePath(conf.getLoginServiceURL());
        }

        if (conf == null) {
            logger.error("No device configuration in runExternalAuthenticationStrategy, we cannot proceed.");

            NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());
        } else {
            AuthenticationDataProvider dataProvider = new PianoAuthenticationDataProvider(username, password);
            final PianoAuthenticationStrategy authStrategy = new PianoAuthenticationStrategy(dataProvider);
            authStrategy.runWithCompletionHandler(new AuthenticationStrategy.CompletionHandler() {
                @Override
                public void onComplete(Throwable error) {
                    if (error != null) {
                        // Error occured
                        logger.error("Piano auth strategy result with error: ", error);

                        NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());
                    } else {
                        PianoAuthenticationStrategy.Result result = authStrategy.getAuthenticationResult();

                        // On an invalid login, local logout and the retry alert wait for the Piano
                        // logout callback. They run whatever result or exception it reports.
                        if (result == PianoAuthenticationStrategy.Result.INVALID_LOGIN) {
                            // Log out of Piano first, then put up the invalid login alert
                            // with options to re-try or cancel
                            Piano.getInstance().logUserOut(new Piano.LoginHandler() {
                                @Override
                                public void onLoginResult(Piano.LoginResult loginResult, Exception e) {
                                    // Take care of current logout user activity
                                    logoutUser();

                                    getDefaultInvalidLoginAlertDialog().show();
                                }
                            });
                        } else if (result == PianoAuthenticationStrategy.Result.LOGIN_SUCCEDED) {
                            // Set publications externally purchased
                            if (authStrategy.getPurchasedPublicationIdentifiers() != null) {
                                for (String productIdentifier : authStrategy.getPurchasedPublicationIdentifiers()) {
                                    Publication pub = PublicationStore.getInstance().getPublicationWithProductIdentifier(productIdentifier);

                                    // Publications already marked EXTERNAL_NON_CONSUMABLE are
                                    // skipped, so only changed rows are written.
                                    if (pub != null && pub.getPurchaseTypeEnum() != PurchaseType.EXTERNAL_NON_CONSUMABLE) {
                                        pub.setPurchaseTypeEnum(PurchaseType.EXTERNAL_NON_CONSUMABLE);
                                        pub.update();
                                    }
                                }
                            }

                            if (authStrategy.getPurchasedPrintSubscriptionIntervals() != null) {
                                // The print subscription is created first if missing. The reported
                                // intervals are then added to it.
                                Subscription printSubscription = SubscriptionStore.getInstance().createPrintSubscriptionIfDoesNotExists();

                                for (HashMap<String, Date> intervalDictionary : authStrategy.getPurchasedPrintSubscriptionIntervals()) {
                                    Date notValidBeforeDate = intervalDictionary.get("notValidBefore");
                                    Date notValidAfterDate = intervalDictionary.get("notValidAfter");
                                    printSubscription.addSubscriptionInterval(notValidBeforeDate, notValidAfterDate);
                                }
                            } else {
                                // There is no print subscription purchased, that means erease print subscription
                                Subscription printSubscription = SubscriptionStore.getInstance().getPrintSubscription();
                                // When no intervals are reported, the subscription keeps its row
                                // but loses all intervals. The external strategy has no such
                                // branch and leaves intervals untouched.
                                if (printSubscription != null) {
                                    LibraryPersistentStore.getInstance().getWritableSession().getSubscriptionIntervalDao().deleteInTx(printSubscription.getIntervals());
                                    printSubscription.resetIntervals();
                                }
                            }

                            // Store user credentials
                            storeUserCredentials(username, password);

                            // Broadcast login event
                            setUserLoggedInStatus(true);
                        } else if (result == PianoAuthenticationStrategy.Result.UNDEFINED_CUSTOM_ACTION) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs external authentication strategy and handle responses.
     *
     * @param username
     * @param password
     */
    private void runExternalAuthenticationStrategy(final String username, final String password) {

        final ApplicationConfiguration conf = ApplicationConfigurationStore.getInstance().anyApplicationConfiguration();
        // Without a configuration no request is sent, and the generic connection alert is shown.
        if (conf == null) {
            logger.error("No device configuration in runExternalAuthenticationStrategy, we cannot proceed.");

            NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());
        } else {
            String url = conf.getLoginServiceURL();
            AuthenticationDataProvider dataProvider = new ExternalAuthenticationDataProvider(url, username, password);

            final ExternalAuthenticationStrategy authStrategy = new ExternalAuthenticationStrategy(dataProvider);

            authStrategy.runWithCompletionHandler(new AuthenticationStrategy.CompletionHandler() {
                @Override
                public void onComplete(Throwable error) {
                    if (error != null) {
                        // Error occured
                        logger.error("External auth strategy result with error: ", error);

                        NetworkUtil.showUnknownConnectionAlert(ApplicationManager.getInstance().getCurrentActivity());
                    } else {
                        ExternalAuthenticationStrategy.Result result = authStrategy.getAuthenticationResult();

                        // Define action from strategy result
                        if (result == ExternalAuthenticationStrategy.Result.INVALID_LOGIN) {
                            // Log out the current user
                            logoutUser();

                            // The generic invalid-login alert appears only when the server sent
                            // neither a message nor a redirect URL.
                            if (!handleResponseMessageOrWebUrl(authStrategy)) {
                                getDefaultInvalidLoginAlertDialog().show();
                            }
                        } else if (result == ExternalAuthenticationStrategy.Result.LOGIN_SUCCEDED) {
                            // Set publications externally purchased
                            if (authStrategy.getPurchasedPublicationIdentifiers() != null) {
                                for (String productIdentifier : authStrategy.getPurchasedPublicationIdentifiers()) {
                                    Publication pub = PublicationStore.getInstance().getPublicationWithProductIdentifier(productIdentifier);

                                    if (pub != null && pub.getPurchaseTypeEnum() != PurchaseType.EXTERNAL_NON_CONSUMABLE) {
                                        pub.setPurchaseTypeEnum(PurchaseType.EXTERNAL_NON_CONSUMABLE);
                                        pub.update();
                                    }
                                }
                            }

                            // Update print subscription dates
                            if (authStrategy.getPurchasedPrintSubscriptionIntervals() != null) {
                                Subscription printSubscription = SubscriptionStore.getInstance().createPrintSubscriptionIfDoesNotExists();

                                for (HashMap<String, Date> intervalDictionary : authStrategy.getPurchasedPrintSubscriptionIntervals()) {
                                    Date notValidBeforeDate = intervalDictionary.get("notValidBefore");
                                    Date notValidAfterDate = intervalDictionary.get("notValidAfter");
                                    printSubscription.addSubscriptionInterval(notValidBeforeDate, notValidAfterDate);
                                }
                            }

                            // Post valid login alert if needed
                            if (!mRestoring) {
                                // During a restore the server's message and redirect are not
                                // shown. Credentials and the logged-in event still follow.
                                handleResponseMessageOrWebUrl(authStrategy);
                            }

                            // Store user credentials
                            storeUserCredentials(username, password);

                            // Broadcast login event
                            setUserLoggedInStatus(true);
                        } else if (result == ExternalAuthenticationStrategy.Result.UNDEFINED_CUSTOM_ACTION) {
                            // A custom action only shows the server's message or URL. The login
                            // state and purchases stay unchanged.
                            handleResponseMessageOrWebUrl(authStrategy);
                        }
                    }
                }
            });
        }
    }

    /**
     * This method returns a new authentication alert dialog.
     * The new alert view contains 3 buttons:
     * button 1: "Cancel" (negative)
     * button 2: "Already a member? - Login"  (positive)
     * button 3 "Become a member - Register"   (neutral)
     *
     * @return AlertDialog that is already configured. [e.g. dismiss()]
     */
    private AlertDialog getLoginRegisterAlertDialog() {
        // Dialogs are built on the current activity, since a dialog needs an activity window and
        // not the application context.
        Context context = ApplicationManager.getInstance().getCurrentActivity();

        // Create the alert dialist object
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Title
        builder.setTitle(com.brisanor.android.cmn.R.string.UserLoginView_Title);

        // OK or Login Button
        builder.setPositiveButton(com.brisanor.android.cmn.R.string.UserLoginRegisterAlert_ExcistingAccountButton_Title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showLoginCredentialsPrompt();
            }
        });

        // Neutral Button
        builder.setNeutralButton(com.brisanor.android.cmn.R.string.UserLoginRegisterAlert_NewAccountButton_Title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Open in browser the link to create a new account
                showWebPage(ApplicationConfigurationStore.getInstance().anyApplicationConfiguration().getCreateAccountURL());
            }
        });

        // Cancel Button
        builder.setNegativeButton(com.brisanor.android.cmn.R.string.Global_Alert_CancelButton_Title, null);
        // Back and outside taps do not close the dialog. Only its buttons do.
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * This method returns a new login credentials alert dialog.
     * The new alert view contains a username and password field and these buttons:
     * button 1: "Cancel" (negative)
     * button 2: "Login"  (positive)
     * button 3: "Register" (neutral), only if a create account URL is configured
     *
     * @return AlertDialog that is already configured. [e.g. dismiss()]
     */
    private AlertDialog getLoginCredentialsPromptAlertDialog() {
        final Activity activity = ApplicationManager.getInstance().getCurrentActivity();

        // Create the alert dialist object
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        ApplicationConfiguration appConf = ApplicationConfigurationStore.getInstance().anyApplicationConfiguration();
        // The application name is used when there is no configuration or the login title is null
        // or empty.
        if (appConf != null && appConf.getLoginTitle() != null && appConf.getLoginTitle().length() > 0) {
            builder.setTitle(appConf.getLoginTitle());
        } else {
            // Fall back to the application name
            builder.setTitle(ApplicationConfigurationStore.getApplicationName(activity));
        }

        // Set a custom view - a layout

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.login_credential_promt_alert_layout, null);
        builder.setView(layout);

        // These references belong to the inflated layout. The same ids are looked up again on the
        // shown dialog in showLoginCredentialsPrompt.
        final EditText username = (EditText) layout.findViewById(R.id.login_credential_promt_alert_username);
        final EditText password = (EditText) layout.findViewById(R.id.login_credential_promt_alert_password);

        // OK or Login or Next Button
        builder.setPositiveButton(com.brisanor.android.cmn.R.string.UserLoginView_LoginButton_Title, new DialogInterface.OnClickListener() {
            // The text is read when the button is tapped. The AlertDialog button also dismisses
            // the prompt, so a failed login opens a new prompt instead of reusing this one.
            public void onClick(DialogInterface dialog, int whichButton) {
                String un = username.getText().toString();
                String pass = password.getText().toString();

                // Perform authentication
                runAuthenticationStrategy(un, pass);
            }
        });

        // Cancel Button
        builder.setNegativeButton(com.brisanor.android.cmn.R.string.Global_Alert_CancelButton_Title, null);

        // Register new account button, if applicable
        ApplicationConfiguration conf = ApplicationConfigurationStore.getInstance().anyApplicationConfiguration();
        if (conf != null) {
            final String createAccountURL = ApplicationConfigurationStore.getInstance().anyApplicationConfiguration().getCreateAccountURL();
            // The Register button is added only for a non-empty create-account URL.
            if (createAccountURL != null && createAccountURL.length() > 0) {
                // Neutral Button
                builder.setNeutralButton(com.brisanor.android.cmn.R.string.UserLoginRegisterAlert_NewAccountButton_Title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Open in browser the link to create a new account
                        showWebPage(createAccountURL);
                    }
                });
            }
        }

        builder.setCancelable(false);

        return builder.create();
    }

    private void updatePositiveButtonEnable(Button b, EditText username, EditText password) {
        // Length is the only test, so whitespace-only input enables the button.
        b.setEnabled(username.getText().length() > 0 && password.getText().length() > 0);
    }

    /**
     * Retry opens a new credentials prompt. Cancel just closes the alert.
     */
    private AlertDialog getDefaultInvalidLoginAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());
        builder.setTitle(com.brisanor.android.cmn.R.string.UserLoginView_InvalidLoginAlert_Body);

        // Retry button
        builder.setPositiveButton(com.brisanor.android.cmn.R.string.Global_Alert_RetryButton_Title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showLoginCredentialsPrompt();
            }
        });

        // Cancel Button
        builder.setNegativeButton(com.brisanor.android.cmn.R.string.Global_Alert_CancelButton_Title, null);
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * This method will return an Logout dialog instance.
     */
    private AlertDialog getConfirmLogoutAlertDialog(String username) {
        // The strategy is read when the dialog is built. With any value other than "piano" or
        // "external", Logout does nothing.
        final Context context = ApplicationManager.getInstance().getApplicationContext();
        final String strategy = context.getResources().getString(R.string.authentication_strategy);

        // Create the alert dialist object
        AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationManager.getInstance().getCurrentActivity());

        // Title
        builder.setTitle(username);

        // Positive => Logout button
        builder.setPositiveButton(com.brisanor.android.cmn.R.string.UserLoginView_LogoutButton_Title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (strategy.equalsIgnoreCase("piano")) {
                    // For Piano, local logout waits for the Piano logout callback and runs
                    // whatever result it reports.
                    Piano.getInstance().logUserOut(new Piano.LoginHandler() {
                        @Override
                        public void onLoginResult(Piano.LoginResult loginResult, Exception e) {
                            logoutUser();
                        }
                    });
                } else if (strategy.equalsIgnoreCase("external")) {
                    logoutUser();
                }
            }
        });

        // Negative => cancel button
        builder.setNegativeButton(com.brisanor.android.cmn.R.string.Global_Alert_CancelButton_Title, null);
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * A null or empty URL, or no current activity, opens nothing.
     */
    private void showWebPage(String url) {
        // Open the web page link
        if (url != null && url.length() > 0) {
            Activity act = ApplicationManager.getInstance().getCurrentActivity();
            if (act != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                act.startActivity(intent);
            }
        }
    }

    /**
     * Test if should handle custom alert message or redirect URL
     *
     * @return True if alert has been raised, False otherwise
     */
    private boolean handleResponseMessageOrWebUrl(ExternalAuthenticationStrategy authStrategy) {
        // Neither message nor URL returns false. A URL alone is opened and returns true, even if
        // no activity can open it. A message shows a non-cancelable alert with Dismiss, plus an
        // open button when a URL exists, and returns true.
        boolean handled = false;

        // Define variables
        String customMessage = authStrategy.getCustomMessage();
        final String redirectURL = authStrategy.getRedirectURL();
        String redirectURLAction = authStrategy.getRedirectURLAction();

        // First test if there is custom message and/or redirectURL
        if (customMessage != null || redirectURL != null) {
            // Without a custom message just open the redirect URL, otherwise show the message
            if (customMessage == null) {
                this.showWebPage(redirectURL);
                handled = true;
            } else {
                // Current context
                Context context = ApplicationManager.getInstance().getCurrentActivity();

                // Create the alert dialog object
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Title
                builder.setTitle(ApplicationConfigurationStore.getApplicationName(context));

                // Message
                builder.setMessage(customMessage);

                // Negative -> Dismiss button
                builder.setNegativeButton(com.brisanor.android.cmn.R.string.Global_DismissButton_Title, null);

                // If redirectURL is available, handle it
                if (redirectURL != null) {
                    // Button postitive => handle URL, button title is one of
                    //	- redirectURLAction
                    //	- or View (if none provided)
                    if (redirectURLAction == null) {
                        // A missing action title falls back to the View string.
                        redirectURLAction = context.getString(com.brisanor.android.cmn.R.string.Global_ViewButton_Title);
                    }

                    builder.setPositiveButton(redirectURLAction, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showWebPage(redirectURL);
                        }
                    });
                }

                // Cant cancel
                builder.setCancelable(false);

                // Construct and show
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Returns the internal SharedPreferences where all informations
     * are stored.
     *
     * @return A SharedPreferences object.
     */
    private SharedPreferences getPreferences() {
        // The application context keeps one preferences file whichever activity is current.
        // MODE_PRIVATE limits it to this app.
        Context context = ApplicationManager.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        return prefs;
    }

}
