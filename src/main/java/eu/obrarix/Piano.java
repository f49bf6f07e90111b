/*
 * Keeps one shared object that connects an Android app to a paywall-style backend: it loads client
 * credentials and the device id, logs the user in or out, checks article access and records timed
 * article views. The first setContext call loads credentials from string resources, opens the two
 * local tables, prunes old rows and sends pending analytics, so it must come before any tracking
 * call. Each network call goes through User or a request class, and its callback stores
 * loginResult and then passes the outcome to the caller's handler. verifyArticleView stores the
 * row that beginArticleView and endArticleView need later, and endArticleView schedules a delayed
 * analytics upload. Every request gets changeHandler, which keeps pianoVisitKey current.
 */
package eu.obrarix;

import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.obrarix.data.ArticleView;
import eu.obrarix.data.ArticleViewTime;
import eu.obrarix.data.ArticleViewTimesTable;
import eu.obrarix.data.ArticleViewsTable;
import eu.obrarix.data.Issue;
import eu.obrarix.data.Table;
import eu.obrarix.data.UserPackage;
import eu.obrarix.exceptions.PianoDataException;
import eu.obrarix.exceptions.PianoInvalidArgumentsException;
import eu.obrarix.exceptions.PianoTrackingException;
import eu.obrarix.localization.Translations;
import eu.obrarix.net.Request;
import eu.obrarix.net.User;
import eu.obrarix.net.analytics.AnalyticsRequest;
import eu.obrarix.net.packages.PackagesRequest;
import eu.obrarix.net.user.ArticleViewRequest;
import eu.obrarix.net.user.UserIssuesRequest;
import eu.obrarix.net.user.UserPackagesRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.MissingResourceException;

import org.json.JSONArray;

/**
 * The private constructor makes getInstance the only source of objects. Tables, loginResult and
 * the dialog state are static, so they belong to the class rather than to a single call.
 */
public class Piano {
    private static String logTag = "Piano";

    public static final String VERSION = "1.3";

    /**
     * Public and mutable; showLog writes to the Android log only while this is true.
     */
    public static Boolean DEBUG = false;

    public enum GetPackageResult {
        ERROR,
        OK,
    }

    public enum LoginResult {
        ERROR,
        UNKNOWN,
        ANONYMOUS,
        LOGGED,
    }

    /**
     * Every value except ERROR comes as callback data from User.verifyArticleView; this class
     * creates ERROR itself only when the request fails.
     */
    public enum VerifyArticleViewResult {
        ERROR,
        UNLOGGED,
        LOGGEDACCESS,
        LOGGEDNOACCESS,
        ANONYMOUSACCESS,
        ANONYMOUSNOACCESS,
    }

    public enum UserPackagesResult {
        ERROR,
        OK,
    }

    public enum UserIssuesResult {
        ERROR,
        OK,
    }

    /**
     * In this class, calls made from success callbacks pass a null exception. Calls with ERROR
     * from failed requests or the Cancel buttons carry the exception that caused them.
     */
    public interface LoginHandler {
        void onLoginResult(final LoginResult result, final Exception exception);
    }

    /**
     * The article and service ids come back from the request itself, so one handler can serve
     * several verifications running at once and still tell them apart.
     */
    public interface VerifyArticleViewHandler {
        void onVerifyArticleViewResult(final VerifyArticleViewResult result,
                                       final String articleID,
                                       final String serviceID,
                                       final Exception exception);
    }

    public interface UserPackagesHandler {
        void onUserPackagesResult(final UserPackagesResult result,
                final ArrayList<UserPackage> userPackages,
                final Exception exception);
    }

    public interface UserIssuesHandler {
        void onUserIssuesResult(final UserIssuesResult result,
                                final ArrayList<Issue> userIssues,
                                final Exception exception);
    }

    public interface GetPackageHandler {
        void onGetPackageResult(final GetPackageResult result,
                              final ArrayList<eu.obrarix.data.Package> packages,
                              final Exception exception);
    }

    /**
     * Volatile so that a thread reading instance outside the lock sees a fully constructed object
     * once another thread has stored it.
     */
    private static volatile Piano instance;
    private static Object lock = new Object();
    /**
     * Static and handed straight to Request, so it works before getInstance or setContext has been
     * called.
     */
    public static void setBasePath(String basePath) {
        Request.setProductionUrl(basePath);
    }

    public long getExpirationDelay() {
        return 14400;
    }

    public LoginResult getLoginResult() {
        return loginResult;
    }

    public String getPianoVisitKey() {
        return pianoVisitKey;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSecret() {
        return clientSecret;
    }

    /**
     * Null until setContext has supplied a context.
     */
    public String getPackageName() {
        return context != null ? context.getPackageName() : null;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Boolean isInited() {
        return inited;
    }

    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists. The
     * inner check stops two threads that both saw null from each creating their own instance.
     */
    public static Piano getInstance() {
        if (Piano.instance == null) {
            synchronized (lock) {
                if(Piano.instance == null) {
                    Piano.instance = new Piano();
                }
            }
        }
        return Piano.instance;
    }

    /**
     * The context is replaced on every call, but the setup below runs only while inited is false.
     * Context must be stored first, because the loaders and table constructors read it. If a
     * string resource is missing, the exception leaves inited false, so a later call repeats the
     * whole setup. Invalid time rows are removed before expired view rows, because
     * removeExpiredRecords is given the times table to consult.
     */
    public void setContext(Context context) throws MissingResourceException {
        this.context = context;
        if (!inited) {
            handler = new PianoHandler(this);
            loadClientId();
            loadClientSecret();
            loadUniqueId();
            initTables();
            inited = true;
            loginDialogShown = false;
            articleViewTimesTable.removeInvalidRecords();
            articleViewsTable.removeExpiredRecords(articleViewTimesTable);
            sendAnalytics();
        }
    }

    /**
     * The flag is read later by checkLoginStatus: only an anonymous status with the flag set opens
     * the login dialog, and otherwise the handler gets ANONYMOUS directly.
     */
    public void logUserIn(boolean allowLoginUI, final LoginHandler loginHandler)  {
        this.allowLoginUi = allowLoginUI;
        Piano.showLog(logTag, "Log user in allowLoginUI = " + allowLoginUI);
        checkLoginStatus(loginHandler);
    }

    /**
     * Logs in with given credentials and no UI. loginResult is stored before the handler runs, so
     * getLoginResult already returns the new value inside the handler.
     */
    public void logUserIn(String username, String password, final LoginHandler loginHandler)  {
        final Piano that = this;
        this.getUser().login(new User.RequestHandler() {
            @Override
            public void onResult(Object data, Request req) {
                LoginResult loginResult = (LoginResult) data;
                that.loginResult = loginResult;
                if (loginHandler != null) {
                    loginHandler.onLoginResult(loginResult, null);
                }
            }

            @Override
            public void onError(Exception er, Request req) {
                that.loginResult = LoginResult.ERROR;
                if (loginHandler != null) loginHandler.onLoginResult(LoginResult.ERROR, er);
            }
        }, username, password, changeHandler);
    }

    /**
     * pianoVisitKey is cleared as soon as the request is started, not in a callback. If
     * changeHandler is called later with a key, the field is set again.
     */
    public void logUserOut(final LoginHandler loginHandler) {
        Piano.showLog(logTag, "Try user log out");
        final Piano that = this;
        this.getUser().logout(new User.RequestHandler() {
            @Override
            public void onResult(Object data, Request req) {
                LoginResult loginResult = (LoginResult) data;
                that.loginResult = loginResult;
                if (loginHandler != null) loginHandler.onLoginResult(loginResult, null);
            }

            @Override
            public void onError(Exception er, Request req) {
                that.loginResult = LoginResult.ERROR;
                if (loginHandler != null) loginHandler.onLoginResult(LoginResult.ERROR, er);
            }
        }, changeHandler);
        this.pianoVisitKey = null;
    }

    /**
     * The ids are checked before anything is sent, so bad arguments throw right away and never
     * reach the handler. On success a view row is stored whatever the result value is, including
     * the NOACCESS values. That row is the one beginArticleView later looks up.
     */
    public void verifyArticleView(final String articleID,
                                  final String serviceID,
                                  final String userSegment,
                                  final VerifyArticleViewHandler verifyArticleViewHandler)
            throws PianoInvalidArgumentsException, SQLiteException {
        checkArticleArgs(articleID, serviceID);
        this.getUser().verifyArticleView(articleID, serviceID, userSegment, new User.RequestHandler() {

            @Override
            public void onResult(Object data, Request req) {
                // The ids and the pageview key are read from the request object, not from data,
                // which carries only the result value.
                ArticleViewRequest ar = (ArticleViewRequest) req;
                ContentValues values = new ContentValues();
                values.put("article_id", ar.getArticleId());
                values.put("service_id", ar.getServiceId());
                values.put("pageview_key", ar.getPageviewKey());
                // The row is written before the handler is called, so a handler that calls
                // beginArticleView at once can already find it.
                articleViewsTable.createRecord(values);
                VerifyArticleViewResult result = (VerifyArticleViewResult)data;
                Piano.showLog(logTag, "Verify article view complete " + result);
                verifyArticleViewHandler.onVerifyArticleViewResult(result, ar.getArticleId(), ar.getServiceId(), null);
            }

            @Override
            public void onError(Exception er, Request req) {
                ArticleViewRequest ar = (ArticleViewRequest) req;
                verifyArticleViewHandler.onVerifyArticleViewResult(
                        VerifyArticleViewResult.ERROR,
                        ar.getArticleId(),
                        ar.getServiceId(),
                        er);
            }
        }, changeHandler);
    }

    /**
     * Needs a view row from an earlier successful verifyArticleView; canStartView decides whether
     * a new timing may start, and throws code -1 otherwise. The new time row points at the newest
     * view row for this article and service pair.
     */
    public void beginArticleView(final String articleId, final String serviceId)
            throws PianoTrackingException,
            PianoInvalidArgumentsException,
            SQLiteException {

        checkArticleArgs(articleId, serviceId);

        if (!articleViewsTable.canStartView(articleId, serviceId)) {
            throw new PianoTrackingException(
                    "Can not start article view " +
                            "articleId = " + articleId + " ," +
                            "serviceId = " + serviceId,
                    -1);
        }

        Piano.showLog(logTag, "Start article view " +
                "articleID = " + articleId + " " +
                "serviceID = " + serviceId);

        ArticleView articleView = articleViewsTable.getLastCreatedRecord(articleId, serviceId);
        ContentValues values = new ContentValues();
        values.put("article_view_id", articleView.getId());
        long start = System.currentTimeMillis();
        // The start time in milliseconds is turned into bytes and encrypted before storage, so the
        // column holds cipher bytes rather than a plain number.
        values.put(
                "start",
                Table.encrypt(Table.convertLongToBytes(start)));

        articleViewTimesTable.createRecord(values);
    }

    /**
     * getValidEndRecord returning null means there is no start that can be closed, which is
     * reported as a tracking error with code -1.
     */
    public void endArticleView(final String articleId, final String serviceId)
            throws PianoTrackingException, PianoInvalidArgumentsException, SQLiteException {

        checkArticleArgs(articleId, serviceId);

        ArticleViewTime articleViewTime = articleViewsTable.getValidEndRecord(articleId, serviceId);
        if (articleViewTime == null) {
            throw new PianoTrackingException(
                "Can not end article view articleId = " + articleId + " ," +
                "serviceId = " + serviceId,
                    -1);
        }

        Piano.showLog(logTag, "End article view " +
                "articleID = " + articleId + " " +
                "serviceID = " + serviceId);

        // Closes every open time row for the pair with one shared end time. The analytics send is
        // then debounced through scheduleAnalytics instead of starting here.
        articleViewTimesTable.endAllRecords(articleId, serviceId, System.currentTimeMillis());
        scheduleAnalytics();
    }

    /**
     * checkArgs rejects a null or empty service id before any request is made; on success the
     * packages are read from the request, not from data.
     */
    public void userPackages(final String serviceID, final UserPackagesHandler packagesHandler)
            throws PianoInvalidArgumentsException {
        checkArgs(new String[]{serviceID});
        this.getUser().getUserPackages(serviceID, new User.RequestHandler(){
            @Override
            public void onResult(Object data, Request req) {
                ArrayList<UserPackage> packages = ((UserPackagesRequest)req).getUserPackages();
                packagesHandler.onUserPackagesResult(UserPackagesResult.OK, packages, null);
            }

            @Override
            public void onError(Exception er, Request req) {
                packagesHandler.onUserPackagesResult(UserPackagesResult.ERROR, null, er);
            }
        }, changeHandler);
    }

    /**
     * Same flow as the one-argument overload, with both ids required to be non-empty.
     */
    public void userPackages(final String packageID,
                             final String serviceID,
                             final UserPackagesHandler packagesHandler)
            throws PianoInvalidArgumentsException {
        checkArgs(new String[]{packageID, serviceID});
        this.getUser().getUserPackages(packageID, serviceID, new User.RequestHandler(){

                    @Override
                    public void onResult(Object data, Request req) {
                        ArrayList<UserPackage> packages = ((UserPackagesRequest)req).getUserPackages();
                        packagesHandler.onUserPackagesResult(UserPackagesResult.OK, packages, null);
                    }

                    @Override
                    public void onError(Exception er, Request req) {
                        packagesHandler.onUserPackagesResult(UserPackagesResult.ERROR, null, er);
                    }
                }, changeHandler);
    }

    /**
     * Takes no arguments to check; the issues list is read from the UserIssuesRequest.
     */
    public void getUserIssues(final UserIssuesHandler userIssuesHandler) {
        this.getUser().getUserIssues(new User.RequestHandler(){
            @Override
            public void onResult(Object data, Request req) {
                ArrayList<Issue> issues = ((UserIssuesRequest)req).getIssues();
                userIssuesHandler.onUserIssuesResult(UserIssuesResult.OK, issues, null);
            }

            @Override
            public void onError(Exception er, Request req) {
                userIssuesHandler.onUserIssuesResult(UserIssuesResult.ERROR, null, er);
            }
        }, changeHandler);
    }

    /**
     * Calls PackagesRequest directly instead of going through User. A null or empty packageID
     * sends the request with no package_id parameter at all.
     */
    public void getPackage(final String packageID, final GetPackageHandler getPackageHandler) {
        PackagesRequest request = new PackagesRequest(new Request.RequestHandler() {
            @Override
            public void onResult(Object data, Request req) {
                ArrayList<eu.obrarix.data.Package> packages = ((PackagesRequest)req).getPackages();
                getPackageHandler.onGetPackageResult(GetPackageResult.OK, packages, null);
            }

            @Override
            public void onError(Exception er, Request req) {
                getPackageHandler.onGetPackageResult(GetPackageResult.ERROR, null, er);
            }
        }, changeHandler);

        if (packageID != null && packageID.length() > 0) {
            request.getParams().put("package_id", packageID);
        }

        request.send();
    }

    /**
     * The status is compared with the strings "anonymous" and "logged". Any other value leaves
     * loginResult unchanged and calls no handler. With the login UI allowed, an anonymous status
     * passes the handler to the dialog, which calls it later.
     */
    protected void checkLoginStatus(final LoginHandler loginHandler) {
        final Piano that = this;
        this.getUser().checkStatus(new User.RequestHandler() {

            @Override
            public void onResult(Object data, Request req) {
                Object status = data;
                if (status.equals("anonymous")) {
                    if (that.allowLoginUi) {
                        that.showLoginDialog(loginHandler);
                    } else {
                        LoginResult loginResult = LoginResult.ANONYMOUS;
                        that.loginResult = loginResult;
                        if (loginHandler != null) loginHandler.onLoginResult(loginResult, null);
                    }
                } else if (status.equals("logged")) {
                    LoginResult loginResult = LoginResult.LOGGED;
                    that.loginResult = loginResult;
                    if (loginHandler != null) loginHandler.onLoginResult(loginResult, null);
                }
            }

            @Override
            public void onError(Exception er, Request req) {
                that.loginResult = LoginResult.ERROR;
                if (loginHandler != null) loginHandler.onLoginResult(LoginResult.ERROR, er);
            }
        }, changeHandler);
    }

    /**
     * The static loginDialogShown flag makes a call do nothing while a login or invalid-login
     * dialog is showing. The flag is set when the dialog appears and cleared when it is dismissed.
     */
    protected void showLoginDialog(final LoginHandler loginHandler) {
        final Piano that = this;
        if (!loginDialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            Piano.showLog(logTag, "Show user login alert");

            builder.setTitle(this.localize("piano_login_title"));
            builder.setCancelable(false);

            final View loginView = this.createLoginView();
            builder.setView(loginView);

            builder.setPositiveButton(this.localize("piano_login_positive"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    TextView username = loginView.findViewById(1);
                    TextView password = loginView.findViewById(2);

                    String usernameText = username.getText().toString();
                    String passwordText = password.getText().toString();

                    // The answer may come before this dialog is dismissed, so the flag it set is
                    // cleared here first, letting a wrong password show the invalid-login dialog.
                    loginDialogShown = false;
                    that.getUser().login(new User.RequestHandler() {
                        @Override
                        public void onResult(Object data, Request req) {
                            LoginResult loginResult = (LoginResult) data;
                            that.loginResult = loginResult;
                            if (loginHandler != null) {
                                loginHandler.onLoginResult(loginResult, null);
                            }
                        }

                        @Override
                        public void onError(Exception er, Request req) {
                            // The class must match exactly, so a subclass of PianoDataException
                            // goes to the generic ERROR branch. Code 100 opens the invalid-login
                            // dialog, which leaves loginResult unchanged and calls the handler
                            // later.
                            if (er.getClass() == PianoDataException.class) {
                                PianoDataException pde = (PianoDataException)er;
                                if (pde.getCode() == 100) {
                                    that.showInvalidLoginDialog(loginHandler);
                                } else {
                                    that.loginResult = LoginResult.ERROR;
                                    if (loginHandler != null) {
                                        loginHandler.onLoginResult(LoginResult.ERROR, er);
                                    }
                                }
                            } else {
                                that.loginResult = LoginResult.ERROR;
                                if (loginHandler != null) {
                                    loginHandler.onLoginResult(LoginResult.ERROR, er);
                                }
                            }
                        }
                    }, usernameText, passwordText, changeHandler);
                }
            });
            // Cancel reports ERROR with an OperationCanceledException, but unlike request failures
            // it does not change the stored loginResult.
            builder.setNegativeButton(this.localize("piano_login_negative"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OperationCanceledException exception =
                            new OperationCanceledException("User canceled login");
                    if (loginHandler != null) {
                        loginHandler.onLoginResult(LoginResult.ERROR, exception);
                    }
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    loginDialogShown = true;
                }
            });
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loginValues = null;
                    loginDialogShown = false;
                }
            });
            // Shown only once its listeners are set, as a show listener set later is never called.
            alertDialog.show();
            final Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            final TextView usernameView = loginView.findViewById(1);
            final TextView passwordView = loginView.findViewById(2);

            // While loginValues still holds a username and password from an earlier dialog that
            // was never dismissed, the fields are refilled from it.
            if (loginValues != null) {
                usernameView.setText(loginValues.getAsString("username"));
                passwordView.setText(loginValues.getAsString("password"));
            }
            // Login is allowed only when both fields have text: "bob" with an empty password
            // disables the button, and "bob" with "x" enables it.
            boolean enabled = (usernameView.getText().length() == 0 || passwordView.getText().length() == 0) ? false : true;
            positive.setEnabled(enabled);

            // A fresh snapshot of the fields is taken here, and the two watchers below keep it
            // current. They also add an "enabled" entry after the first edit.
            loginValues = new ContentValues();
            loginValues.put("username", usernameView.getText().toString());
            loginValues.put("password", passwordView.getText().toString());

            // Both watchers apply the same rule, so typing in either field updates the button and
            // the stored values.
            usernameView.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Boolean enabled = usernameView.getText().length() == 0 || passwordView.getText().length() == 0 ? false : true;
                    Piano.this.loginValues.put("enabled", enabled);
                    Piano.this.loginValues.put("username", usernameView.getText().toString());
                    Piano.this.loginValues.put("password", passwordView.getText().toString());
                    positive.setEnabled(enabled);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            passwordView.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Boolean enabled = usernameView.getText().length() == 0 || passwordView.getText().length() == 0 ? false : true;
                    loginValues.put("enabled", enabled);
                    loginValues.put("username", usernameView.getText().toString());
                    loginValues.put("password", passwordView.getText().toString());
                    positive.setEnabled(enabled);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * Uses the same loginDialogShown flag as the login dialog, so the two never stack. The retry
     * button reopens the login dialog with the same handler, so one login can go through several
     * rounds before the caller hears back.
     */
    protected void showInvalidLoginDialog(final LoginHandler loginHandler) {
        if (!loginDialogShown) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            Piano.showLog(logTag, "Show invalid alert");

            builder.setTitle(this.localize("piano_invalid_login_title"));
            builder.setMessage(this.localize("piano_invalid_login_message"));

            builder.setCancelable(false);

            builder.setPositiveButton(this.localize("piano_invalid_login_positive"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retrying reopens the login dialog: this dialog is dismissed only after the
                    // click, so the flag it set is cleared here first.
                    loginDialogShown = false;
                    showLoginDialog(loginHandler);
                }
            });
            builder.setNegativeButton(this.localize("piano_invalid_login_negative"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OperationCanceledException exception =
                            new OperationCanceledException("User canceled login");
                    if (loginHandler != null) {
                        loginHandler.onLoginResult(LoginResult.ERROR, exception);
                    }
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    loginDialogShown = true;
                }
            });
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    alertValues = null;
                    loginDialogShown = false;
                }
            });
            alertDialog.show();
            // alertValues records which alert is open and its text while it shows; the dismiss
            // listener sets it back to null.
            alertValues = new ContentValues();
            alertValues.put("alert", "invalid-login");
            alertValues.put("message", this.localize("piano_invalid_login_message"));
        }
    }

    /**
     * Created lazily on first use and then reused for every later call.
     */
    protected User getUser() {

        if (this.user == null) {
            this.user = new User();
        }
        return this.user;
    }

    /**
     * Builds the form in code, so it needs no layout resource. Both fields share one params object
     * with 4-pixel margins on every side.
     */
    protected View createLoginView() {

        // View ids 1 and 2 are used to look up the username and password fields
        EditText usernameText = new EditText(this.context);
        usernameText.setId(1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(4, 4, 4, 4);
        usernameText.setLayoutParams(params);
        // Both are text fields: the username with the person-name variation and the password with
        // the password variation, with masking added by the transformation method below.
        usernameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        usernameText.setHint(this.localize("piano_login_user_name_hint"));

        EditText passwordText = new EditText(this.context);
        passwordText.setId(2);
        params.setMargins(4, 4, 4, 4);
        passwordText.setLayoutParams(params);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordText.setHint(this.localize("piano_login_password_hint"));
        passwordText.setTransformationMethod(new PasswordTransformationMethod());

        LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        layout.addView(usernameText);
        layout.addView(passwordText);

        layout.requestLayout();

        return layout;
    }

    /**
     * Does nothing before setContext has created the handler. Removing the pending message first
     * means each call restarts the wait: ends at 0 s and 3 s give a single send at 8 s.
     */
    protected void scheduleAnalytics() {
        if (this.handler == null) return;
        this.handler.removeMessages(PianoHandler.SEND_ANALYTICS_ACTION_ID);
        this.handler.sendEmptyMessageDelayed(PianoHandler.SEND_ANALYTICS_ACTION_ID, 5000);
    }

    /**
     * A null array means nothing is waiting, so no request is made. Rows are marked as sent only
     * in analyticsHandler's success callback, so after a failure the same rows are offered again
     * on the next send.
     */
    protected void sendAnalytics() {
        JSONArray array = articleViewsTable.getAnalytics();

        if (array != null) {
            AnalyticsRequest analyticsRequest = new AnalyticsRequest(analyticsHandler, changeHandler);
            analyticsRequest.getParams().put("data", array.toString());

            Piano.showSystemOut("Analytics send : " + array.toString());

            analyticsRequest.send();
        }
    }

    private Piano() {
    }

    /**
     * Constant false, so showSystemOut never prints.
     */
    private static final Boolean systemOutEnabled = false;
    public static void showLog(String tag, String message) {
        if (!DEBUG) return;
        Log.d(tag, message);
    }

    public static void showSystemOut(String message) {
        if (!systemOutEnabled) return;
        System.out.println(message);
    }

    /**
     * Null and empty count the same, and both ids must pass; every failure is thrown with code -1.
     */
    protected void checkArticleArgs(String articleID, String serviceID)
            throws PianoInvalidArgumentsException {
        if (articleID == null
                || serviceID == null
                || articleID.length() == 0
                || serviceID.length() == 0) {
            throw new PianoInvalidArgumentsException("Invalid arguments", -1);
        }
    }

    /**
     * Stops at the first null or empty entry. An empty array always passes.
     */
    protected void checkArgs(final String[] args) throws PianoInvalidArgumentsException {
        for (String arg : args) {
            if (arg == null || arg.length() == 0) {
                throw new PianoInvalidArgumentsException("Invalid arguments", -1);
            }
        }
    }

    /**
     * Holds Piano only through a weak reference, so queued delayed messages don't keep it
     * reachable. A message that arrives after Piano is gone is dropped.
     */
    private static class PianoHandler extends Handler {

        /**
         * The only message kind; scheduleAnalytics uses it both to remove and to queue.
         */
        final static int SEND_ANALYTICS_ACTION_ID = 1;
        private final WeakReference<Piano> piano;

        PianoHandler(final Piano pianoInstance) {
            this.piano = new WeakReference<>(pianoInstance);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Null means the Piano has been collected, so nothing is sent.
            final Piano pianoInstance = this.piano.get();
            if (pianoInstance == null) return;

            if (msg.what == SEND_ANALYTICS_ACTION_ID) {
                pianoInstance.sendAnalytics();
            }
        }
    }


    /**
     * Created on the first setContext; the no-argument Handler constructor binds it to the looper
     * of the thread that made that call.
     */
    protected Handler handler;
    protected User user;
    protected Context context;

    protected String pianoVisitKey;
    protected String clientId;
    protected String clientSecret;
    protected String uniqueId;
    /**
     * A Boolean object that stays null until logUserIn with a flag has run.
     */
    protected Boolean allowLoginUi;
    protected Boolean inited = false;

    /**
     * Static, so the last login outcome is shared by every call regardless of which method
     * produced it.
     */
    protected static LoginResult loginResult;

    /**
     * Passed to every request this class starts; when a request reports a visit key, that key
     * becomes the current pianoVisitKey.
     */
    private Request.ChangeHandler changeHandler = new Request.ChangeHandler() {
        @Override
        public void onChange(String pianoVisitKey) {
            Piano.showSystemOut("Request change handler: change piano visit key");
            Piano.this.pianoVisitKey = pianoVisitKey;
        }
    };

    /**
     * Marks rows as sent only after a successful upload; errors are only logged, so the rows stay
     * pending.
     */
    private Request.RequestHandler analyticsHandler = new Request.RequestHandler() {
        @Override
        public void onResult(Object data, Request req) {
            Piano.showSystemOut("Send analytics: " + data);
            articleViewsTable.markSentRecords();
            Piano.showLog(logTag, "Send analytics " + data);
        }

        @Override
        public void onError(Exception er, Request req) {
            Piano.showSystemOut("Send analytics error: " + er.getMessage());
            Piano.showLog(logTag, "Send analytics error: " + er.getMessage());
        }
    };

    /**
     * Static and created once in initTables with the first context given, so later setContext
     * calls with another context keep using the same tables.
     */
    protected static ArticleViewsTable articleViewsTable;
    protected static ArticleViewTimesTable articleViewTimesTable;
    /**
     * Survives between dialogs until a dismiss clears it; the text watchers write into it while
     * the login dialog is open.
     */
    protected static ContentValues loginValues;
    protected static ContentValues alertValues;
    /**
     * Shared by both dialogs so only one of them shows at a time.
     */
    protected static Boolean loginDialogShown = false;
    /**
     * localize reads dialog titles, buttons and hints from here by key.
     */
    protected Translations textResolver = new Translations();

    /**
     * Reads a string resource named piano_clientId from the host app; if it is missing,
     * MissingResourceException ends setContext.
     */
    private void loadClientId() throws MissingResourceException {
        clientId = getStringResource("piano_clientId");
    }

    private void loadClientSecret() throws MissingResourceException {
        clientSecret = getStringResource("piano_clientSecret");
    }

    /**
     * Reads the platform's per-device ANDROID_ID from secure settings, so it needs a context.
     */
    private void loadUniqueId() {
        uniqueId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Creates each table only while it is still null, so calling this again leaves the existing
     * tables in place.
     */
    private void initTables() {
        if (Piano.articleViewsTable == null) {
            Piano.articleViewsTable = new ArticleViewsTable(this.context);
        }
        if (Piano.articleViewTimesTable == null) {
            Piano.articleViewTimesTable = new ArticleViewTimesTable(this.context);
        }
    }

    /**
     * getIdentifier returns 0 when the name isn't found in the app's own package. That case
     * becomes a MissingResourceException naming the key, rather than a failed string lookup.
     */
    private String getStringResource(String resourceName) throws MissingResourceException {
        int stringRes = this.context.getResources().getIdentifier(resourceName, "string", this.context.getPackageName());
        if (stringRes == 0) {
            throw new MissingResourceException(
                    "Resources is not found",
                    java.lang.String.class.toString(),
                    resourceName);
        }

        return this.context.getString(stringRes);
    }

    /**
     * Every piece of visible dialog text goes through this single lookup.
     */
    private String localize(String code) {
        return Piano.this.textResolver.translate(code);
    }
}
