/*
 * Holds one row of the TITLE table as a synced entity. Record id, modification date and the
 * logical-deletion flag are exposed through the BasicSyncEntity overrides, and name is its own
 * data. Attaching a DAO session through __setDaoSession also caches that session's title DAO. Sync
 * updates go through updateWithJSONObject: the superclass handles the shared part and decides the
 * return value, then the name is copied from the JSON.
 */
package com.brisanor.android.le.models.database;

import com.brisanor.android.le.stores.LibraryPersistentStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table TITLE. Received from sync in the collection "titles".
 */
public class Title extends BasicSyncEntity {

    /**
     * Boxed, so it can stay null, as the no-argument and id-only constructors allow.
     */
    private Long id;
    /**
     * Primitive, so it reads 0 until set, in line with the not-null note on its getter.
     */
    private long recordId;
    private java.util.Date modificationDate;
    private Boolean deletedLogical;
    private String name;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TitleDao myDao;

    public Title() {
    }

    public Title(Long id) {
        this.id = id;
    }

    public Title(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String name) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.name = name;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears the cached DAO as well, so the entity is then detached from both.
        myDao = daoSession != null ? daoSession.getTitleDao() : null;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // KEEP METHODS - put your custom methods here

    public static String getSyncCollectionIdentifier() {
        return "titles";
    }

    public static TitleDao getDao() {
        // Static and unlike myDao: it always uses the store's shared readable session, not the
        // session this entity was attached to, so it needs no instance.
        return LibraryPersistentStore.getInstance().getReadableSession().getTitleDao();
    }

    @Override
    public Boolean updateWithJSONObject(JSONObject object, DaoSession session) throws JSONException {
        // Whatever the superclass returns is passed on unchanged; the name is copied in every
        // case, also when that result marks the record as deleted.
        Boolean notDeleted = super.updateWithJSONObject(object, session);
        // getString throws JSONException when "name" is missing, so such a payload fails the whole
        // update for the caller after the superclass step has already run.
        this.setName(object.getString("name"));
        return notDeleted;
    }
    // KEEP METHODS END

}
