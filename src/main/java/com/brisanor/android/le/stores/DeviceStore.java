/*
 * Provides one lazily created store that returns a single device row from the library database, or
 * null when none is stored.
 */
package com.brisanor.android.le.stores;

import com.brisanor.android.le.models.database.Device;
import com.brisanor.android.le.models.database.DeviceDao;

import java.util.List;

public class DeviceStore {

    private static DeviceStore instance = null;

    public static DeviceStore getInstance() {
        if (instance == null) {
            instance = new DeviceStore();
        }
        return instance;
    }

    protected DeviceStore() {
    }

    public Device anyDevice() {
        DeviceDao deviceDao = LibraryPersistentStore.getInstance().getReadableSession().getDeviceDao();
        // There is no ordering, so with several rows any one of them may come back.
        List<Device> devices = deviceDao.queryBuilder().limit(1).build().list();
        return (devices != null && devices.size() > 0) ? devices.get(0) : null;
    }
}
