/*
 * A DEVICE row holds the server's record id, modification date, logical-deletion flag and sandbox
 * flag for this device, filled from the sync element "device" by updateWithJSONObject and stored
 * through DeviceDao. Separately, getDeviceIdentifier keeps a local installation identifier in
 * shared preferences, independent of the table.
 */
package com.brisanor.android.le.models.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.brisanor.android.cmn.managers.ApplicationManager;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table DEVICE. Received from sync as the element "device": what the content
 * server knows about this device.
 */
public class Device extends BasicSyncEntity {

    /**
     * Row key; null until DeviceDao inserts the entity and writes the new row id back.
     */
    private Long id;
    /**
     * Primitive because the column is NOT NULL; an unset value is stored as 0.
     */
    private long recordId;
    private java.util.Date modificationDate;
    private Boolean deletedLogical;
    private Boolean isSandbox;

    public Device() {
    }

    public Device(Long id) {
        this.id = id;
    }

    public Device(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, Boolean isSandbox) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.isSandbox = isSandbox;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** not-null value. */
    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public java.util.Date getModificationDate() {
        return modificationDate;
    }

    @Override
    public void setModificationDate(java.util.Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    @Override
    public Boolean getDeletedLogical() {
        return deletedLogical;
    }

    @Override
    public void setDeletedLogical(Boolean deletedLogical) {
        this.deletedLogical = deletedLogical;
    }

    public Boolean getIsSandbox() {
        return isSandbox;
    }

    public void setIsSandbox(Boolean isSandbox) {
        this.isSandbox = isSandbox;
    }

    // KEEP METHODS - put your custom methods here

    private static final String PREFERENCES_NAME = "Device";
    private static final String DEVICE_IDENTIFIER_KEY = "device_identifier";

    public static String getSyncCollectionIdentifier() {
        return null;
    }

    public static String getSyncElementIdentifier() {
        return "device";
    }

    /**
     * Keys besides those of BasicSyncEntity: isSandbox.
     */
    @Override
    public Boolean updateWithJSONObject(JSONObject object, DaoSession session) throws JSONException {
        // The base class applies its common keys first; if isSandbox is then missing or not a
        // boolean, getBoolean throws JSONException after those keys were already set on this
        // entity.
        Boolean notDeleted = super.updateWithJSONObject(object, session);
        this.setIsSandbox(object.getBoolean("isSandbox"));
        // The base class's result is returned unchanged; the sandbox flag does not affect it.
        return notDeleted;
    }

    /**
     * Identifier of this installation, made on first use and kept in the preferences.
     */
    public static String getDeviceIdentifier() {
        SharedPreferences preferences = ApplicationManager.getInstance().getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Later calls return the stored value, so the identifier stays the same until the app's
        // preferences are cleared.
        String deviceIdentifier = preferences.getString(DEVICE_IDENTIFIER_KEY, null);
        if (deviceIdentifier == null) {
            deviceIdentifier = UUID.randomUUID().toString();
            // commit writes synchronously, so the value is stored before it is returned.
            preferences.edit().putString(DEVICE_IDENTIFIER_KEY, deviceIdentifier).commit();
        }
        return deviceIdentifier;
    }
    // KEEP METHODS END
}
