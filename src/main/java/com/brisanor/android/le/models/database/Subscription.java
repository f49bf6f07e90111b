package com.brisanor.android.le.models.database;

import com.brisanor.android.le.stores.TitleStore;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table SUBSCRIPTION. Received from sync in the collection "subscriptions", except
 * the print subscription, which is created locally.
 */
public class Subscription extends BasicSyncEntity {

    private Long id;
    /**
     * recordId is a primitive, matching the NOT NULL column, so it reads 0 until it is set.
     */
    private long recordId;
    private java.util.Date modificationDate;
    private Boolean deletedLogical;
    private String productIdentifier;
    private Integer type;
    private Boolean clearedForSale;
    /**
     * This is a primitive because the column is NOT NULL. updateWithJSONObject treats 0 as "no
     * price linked yet".
     */
    private long fk_price_id;
    private Long fk_title_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SubscriptionDao myDao;

    private Price price;
    private Long price__resolvedKey;

    private Title title;
    private Long title__resolvedKey;

    /**
     * null means not loaded yet. getIntervals queries when it is null, and resetIntervals sets it
     * back to null.
     */
    private List<SubscriptionInterval> intervals;

    public Subscription() {
    }

    public Subscription(Long id) {
        this.id = id;
    }

    public Subscription(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String productIdentifier, Integer type, Boolean clearedForSale, long fk_price_id, Long fk_title_id) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.productIdentifier = productIdentifier;
        this.type = type;
        this.clearedForSale = clearedForSale;
        this.fk_price_id = fk_price_id;
        this.fk_title_id = fk_title_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete() and update() throw until the entity is
        // attached again.
        myDao = daoSession != null ? daoSession.getSubscriptionDao() : null;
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

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getClearedForSale() {
        return clearedForSale;
    }

    public void setClearedForSale(Boolean clearedForSale) {
        this.clearedForSale = clearedForSale;
    }

    /** not-null value. */
    public long getFk_price_id() {
        return fk_price_id;
    }

    public void setFk_price_id(long fk_price_id) {
        this.fk_price_id = fk_price_id;
    }

    public Long getFk_title_id() {
        return fk_title_id;
    }

    public void setFk_title_id(Long fk_title_id) {
        this.fk_title_id = fk_title_id;
    }

    /** To-one relationship, resolved on first access. */
    public Price getPrice() {
        // The cache is used only while fk_price_id equals the key it was resolved for. Changing
        // the id through setFk_price_id causes a reload on the next call. The load runs outside
        // the lock, so two threads may both load; the entity and its key are then stored together.
        long __key = this.fk_price_id;
        if (price__resolvedKey == null || !price__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PriceDao targetDao = daoSession.getPriceDao();
            Price priceNew = targetDao.load(__key);
            synchronized (this) {
                price = priceNew;
                price__resolvedKey = __key;
            }
        }
        return price;
    }

    public void setPrice(Price price) {
        // A null price is rejected because the column is NOT NULL. The price passed in must
        // already be stored, since its id is unboxed into fk_price_id.
        if (price == null) {
            throw new DaoException("To-one property 'fk_price_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.price = price;
            fk_price_id = price.getId();
            price__resolvedKey = fk_price_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Title getTitle() {
        // With a null fk_title_id the resolved key stays null, so every call goes back to the DAO.
        Long __key = this.fk_title_id;
        if (title__resolvedKey == null || !title__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TitleDao targetDao = daoSession.getTitleDao();
            Title titleNew = targetDao.load(__key);
            synchronized (this) {
                title = titleNew;
                title__resolvedKey = __key;
            }
        }
        return title;
    }

    public void setTitle(Title title) {
        synchronized (this) {
            this.title = title;
            // Passing null clears the link. A title without an id also leaves fk_title_id null.
            fk_title_id = title == null ? null : title.getId();
            title__resolvedKey = fk_title_id;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<SubscriptionInterval> getIntervals() {
        // The second null check runs under the lock, so a list set meanwhile by another thread is
        // kept and this query's result is dropped.
        if (intervals == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionIntervalDao targetDao = daoSession.getSubscriptionIntervalDao();
            // The intervals are looked up by this entity's local id, not by recordId.
            List<SubscriptionInterval> intervalsNew = targetDao._querySubscription_Intervals(id);
            synchronized (this) {
                if(intervals == null) {
                    intervals = intervalsNew;
                }
            }
        }
        return intervals;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetIntervals() {
        intervals = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    // KEEP METHODS - put your custom methods here

    public static String getSyncCollectionIdentifier() {
        return "subscriptions";
    }

    /**
     * Keys besides those of BasicSyncEntity: titleId (record id of the title), productIdentifier,
     * type (the SubscriptionType string, e.g. "1Month"), clearedForSale.
     */
    @Override
    public Boolean updateWithJSONObject(JSONObject object, DaoSession session) throws JSONException {
        // Runs the base-class update first; its result is returned unchanged at the end.
        Boolean notDeleted = super.updateWithJSONObject(object, session);
        String productIdentifier = object.getString("productIdentifier");
        // A price fetched for another product has to be fetched again
        if (fk_price_id != 0 && !productIdentifier.equals(this.productIdentifier)) {
            Price price = getPrice();
            price.setIsDirty(true);
            price.update();
        }
        this.setProductIdentifier(productIdentifier);
        // type arrives as a string and is stored as SubscriptionType's int.
        this.setTypeEnum(SubscriptionType.fromString(object.getString("type")));
        this.setClearedForSale(object.getBoolean("clearedForSale"));
        // titleId is the title's server record id, not its local _id. If no title is found, null
        // clears fk_title_id.
        this.setTitle(TitleStore.getInstance().getRecordWithId(object.getLong("titleId")));
        return notDeleted;
    }

    public SubscriptionType getTypeEnum() {
        // A null type column reads as UNKNOWN. Other numbers go through SubscriptionType.fromInt.
        return type == null ? SubscriptionType.UNKNOWN : SubscriptionType.fromInt(type);
    }

    public void setTypeEnum(SubscriptionType type) {
        // type must not be null; only the enum's int is stored.
        this.type = type.toInt();
    }

    /**
     * Stores a new interval of this (stored) subscription and returns it attached, so it can be
     * updated further.
     */
    public SubscriptionInterval addSubscriptionInterval(Date notValidBefore, Date notValidAfter) {
        // The interval starts with no purchase type and no billing transaction; the caller sets
        // these and then calls update on the returned interval. This subscription must already be
        // stored and attached, because its id becomes the foreign key and daoSession is used
        // directly.
        SubscriptionInterval interval = new SubscriptionInterval(null, notValidBefore, notValidAfter, null, null, id);
        daoSession.getSubscriptionIntervalDao().insert(interval);
        // The cached list does not contain the new row. Resetting it makes the next getIntervals
        // call query again.
        resetIntervals();
        return interval;
    }
    // KEEP METHODS END
}
