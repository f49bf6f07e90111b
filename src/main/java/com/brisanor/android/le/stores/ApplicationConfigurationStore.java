/*
 * Provides one lazily created store that reads a single application configuration row from the
 * library database through the shared persistence session. It also has a static helper that
 * resolves the app's display name from its package label.
 */
package com.brisanor.android.le.stores;

import android.content.Context;

import com.brisanor.android.le.models.database.ApplicationConfiguration;
import com.brisanor.android.le.models.database.ApplicationConfigurationDao;

import java.util.List;

public class ApplicationConfigurationStore {

    private static ApplicationConfigurationStore instance = null;

    /**
     * The first call creates the store and later calls return the same object; callers never
     * construct it directly.
     */
    public static ApplicationConfigurationStore getInstance() {
        if (instance == null) {
            instance = new ApplicationConfigurationStore();
        }
        return instance;
    }

    protected ApplicationConfigurationStore() {
    }

    public ApplicationConfiguration anyApplicationConfiguration() {
        ApplicationConfigurationDao applicationConfigurationDao = LibraryPersistentStore.getInstance()
                .getReadableSession().getApplicationConfigurationDao();
        // The query has no ordering, so the result is whichever row the database returns first;
        // limit(1) loads at most one entity.
        List<ApplicationConfiguration> applicationConfigurations = applicationConfigurationDao.queryBuilder().limit(1)
                .build().list();
        // An empty table gives null rather than an exception, so callers must check for null.
        return (applicationConfigurations != null && applicationConfigurations.size() > 0) ? applicationConfigurations
                .get(0) : null;
    }

    /**
     * Resolves the label resource of the application; an app whose label is a literal string
     * rather than a resource has labelRes 0, and its literal label is returned.
     */
    public static String getApplicationName(final Context context) {
        final int stringResource = context.getApplicationInfo().labelRes;
        if (stringResource == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(stringResource);
    }
}
