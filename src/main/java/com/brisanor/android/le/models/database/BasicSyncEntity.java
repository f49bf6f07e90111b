/*
 * Base for entities synced from JSON. The record id, modification date and deleted-flag accessors
 * do nothing by default, so that subclasses with those columns can override them.
 * updateWithJSONObject fills these values through those accessors. The static identifier methods
 * and getDao return null here, and subclasses hide them rather than override them.
 */
package com.brisanor.android.le.models.database;

import de.greenrobot.dao.AbstractDao;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicSyncEntity {

    private Boolean fakeProperty;

    public BasicSyncEntity() {
    }

    public BasicSyncEntity(Boolean fakeProperty) {
        this.fakeProperty = fakeProperty;
    }

    public Boolean getFakeProperty() {
        return fakeProperty;
    }

    public void setFakeProperty(Boolean fakeProperty) {
        this.fakeProperty = fakeProperty;
    }

    public long getRecordId() {
        // No implementation by default
        return 0L;
    }

    public void setRecordId(long recordId) {
        // No implementation by default
    }

    public Date getModificationDate() {
        // No implementation by default
        return null;
    }

    public void setModificationDate(Date modificationDate) {
        // No implementation by default
    }

    public Boolean getDeletedLogical() {
        // No implementation by default
        return false;
    }

    public void setDeletedLogical(Boolean deletedLogical) {
        // No implementation by default
    }

    public static String getSyncCollectionIdentifier() {
        return null;
    }

    public static String getSyncElementIdentifier() {
        return null;
    }

    public static AbstractDao<?, Long> getDao() {
        return null;
    }

    public Boolean updateWithJSONObject(JSONObject object, DaoSession session) throws JSONException {
        this.setRecordId(object.getLong("id"));
        // The JSON value is in seconds and Date needs milliseconds, so 1500000000 becomes
        // 1500000000000.
        this.setModificationDate(new Date(object.getLong("modificationDate") * 1000));
        this.setDeletedLogical(object.getBoolean("isDeleted"));
        // Returns false for a deleted record. A class that keeps the base accessors always gets
        // false from getDeletedLogical, so for that class the result is always true.
        return !this.getDeletedLogical();
    }
}
