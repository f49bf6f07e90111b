/*
 * Lazily created singleton that looks up a Title by its record id through the Title entity's
 * static DAO.
 */
package com.brisanor.android.le.stores;

import com.brisanor.android.le.models.database.Title;
import com.brisanor.android.le.models.database.TitleDao;

import java.util.List;

public class TitleStore {

    private static TitleStore instance = null;

    public static TitleStore getInstance() {

        if (instance == null) {
            instance = new TitleStore();
        }
        return instance;
    }

    protected TitleStore() {
    }

    /**
     * Returns the first title whose RecordId equals id, or null when none matches.
     */
    public Title getRecordWithId(Long id) {
        List<Title> list = Title.getDao(). queryBuilder().where(TitleDao.Properties.RecordId.eq(id)).limit(1).build().list();
        return (list != null && list.size() > 0 ? list.get(0) : null);
    }
}
