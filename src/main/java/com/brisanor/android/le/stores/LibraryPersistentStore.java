/*
 * Owns the library database: it lazily builds an open helper on a file under the app's internal
 * files directory and opens one writable session that both session getters hand out. The open
 * helper upgrades the schema by running one migration helper per version step. The store registers
 * on the default event bus when it is created. After a successful sync or once the billing store
 * has initialised, it collects product identifiers from publications and subscriptions awaiting
 * prices and asks the billing store to fetch them, posting a prices-updated event on success. The
 * constructor also records a version number in private shared preferences.
 */
package com.brisanor.android.le.stores;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.biling.BillingStore;
import com.brisanor.android.le.events.BillingStoreFinishedInitialisationEvent;
import com.brisanor.android.le.events.PricesUpdatedEvent;
import com.brisanor.android.le.events.SyncEvent;
import com.brisanor.android.le.models.database.DaoMaster;
import com.brisanor.android.le.models.database.DaoSession;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.Subscription;
import com.brisanor.android.le.models.database.migration.AbstractMigrationHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryPersistentStore {

    private static final Logger logger = LoggerFactory.getLogger(LibraryPersistentStore.class);
    /**
     * Only written to preferences under DATABASE_VERSION_KEY; it is not passed to the open helper.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_VERSION_KEY = "version";
    private static final String PREFERENCES_NAME = "DatabasePreferences";

    private static LibraryPersistentStore instance = null;
    private DaoMaster.OpenHelper openHelper;
    private DaoSession readableSession;
    private DaoSession writableSession;

    public static LibraryPersistentStore getInstance() {
        if (instance == null) {
            instance = new LibraryPersistentStore();
        }
        return instance;
    }

    /**
     * Because registration happens here, the first getInstance call subscribes the singleton to
     * sync and billing events, and it stays subscribed.
     */
    protected LibraryPersistentStore() {
        EventBus.getDefault().register(this);
        writeDatabaseVersion();
    }

    public DaoSession getReadableSession() {
        // Reads use the same session and database connection as writes, so no separate read-only
        // database is opened.
        return getWritableSession();
    }

    public DaoSession getWritableSession() {
        // The first call opens the database file, creating or upgrading it through the helper;
        // later calls reuse the same session.
        if (writableSession == null) {
            SQLiteDatabase db = getOpenHelper().getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            writableSession = daoMaster.newSession();
        }
        return writableSession;
    }

    public static class LibraryOpenHelper extends DaoMaster.OpenHelper {

        public LibraryOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each schema step has its own helper class, looked up by name with the source version as suffix
            for (int i = oldVersion; i < newVersion; i++) {
                // For oldVersion 2 and newVersion 4 this loads DatabaseMigrationHelper2 and then
                // DatabaseMigrationHelper3, in that order, each moving the schema one step.
                try {
                    AbstractMigrationHelper migrationHelper = (AbstractMigrationHelper) Class.forName(
                            "com.brisanor.android.le.models.database.migration.DatabaseMigrationHelper" + i)
                            .newInstance();
                    if (migrationHelper != null) migrationHelper.onUpgrade(db);
                }
                catch (Exception e) {
                    // A missing helper class, a failed instantiation, a wrong class type or a
                    // failing migration all end up here.
                    logger.error("Could not migrate from schema from schema: " + i + " to " + (i + 1), e);
                    // Thrown on, so the upgrade is rolled back and the database keeps its old version
                    throw new SQLiteException("Could not migrate from schema " + i + " to " + (i + 1), e);
                }
            }
        }
    }

    private DaoMaster.OpenHelper getOpenHelper() {
        if (openHelper == null) {
            Context context = ApplicationManager.getInstance().getApplicationContext();
            // The full path is passed as the database name, so the file sits in a library
            // subfolder of the internal files directory.
            String libraryFilePath = ApplicationManager.getInstance().getInternalFilesDirPath() + "/library/"
                    + "library.sqlite";
            openHelper = new LibraryOpenHelper(context, libraryFilePath, null);
        }
        return openHelper;
    }

    public void onEventMainThread(SyncEvent event) {
        // A failed sync does not trigger a price fetch.
        if (event.success) {
            fetchMissingProductPrices();
        }
    }

    public void onEventMainThread(BillingStoreFinishedInitialisationEvent event) {
        fetchMissingProductPrices();
    }

    /**
     * Publication identifiers are added before subscription identifiers, and duplicates are kept.
     */
    private void fetchMissingProductPrices() {
        List<Publication> publications = PublicationStore.getInstance().getPublicationsForPriceUpdate();
        List<Subscription> subscriptions = SubscriptionStore.getInstance().getSubscriptionsForPriceUpdate();
        List<String> productIdentifiers = new ArrayList<String>();
        for (Publication publication : publications) {
            productIdentifiers.add(publication.getProductIdentifier());
        }
        for (Subscription subscription : subscriptions) {
            productIdentifiers.add(subscription.getProductIdentifier());
        }
        // An empty list means nothing is sent to the billing store and no event is posted.
        if (!productIdentifiers.isEmpty()) {
            BillingStore.getInstance().updateProductPrices(productIdentifiers,
                    new BillingStore.CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            // Subscribers learn about new prices only through this event; a
                            // failure posts nothing.
                            EventBus.getDefault().post(new PricesUpdatedEvent());
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
        }
    }

    /**
     * Overwrites the stored value with the constant each time the store is constructed; commit
     * writes to disk synchronously before returning.
     */
    protected void writeDatabaseVersion() {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(DATABASE_VERSION_KEY, DATABASE_VERSION);
        editor.commit();
    }

    private SharedPreferences getPreferences() {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        return ApplicationManager.getInstance().getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
