/*
 * Holds one validity period of a subscription, bounded by notValidBefore and notValidAfter, with
 * the purchase type code and billing transaction id, and links to its Subscription through
 * fk_subscription_id. SubscriptionIntervalDao persists the fields and, on load or insert, passes
 * its session through __setDaoSession; getSubscription and update throw DaoException without that
 * session. Subscription.addSubscriptionInterval creates instances, and Subscription.getIntervals
 * finds them by the foreign key.
 */
package com.brisanor.android.le.models.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table SUBSCRIPTION_INTERVAL: a period in which the issues released are
 * available through a subscription.
 */
public class SubscriptionInterval {

    private Long id;
    private java.util.Date notValidBefore;
    private java.util.Date notValidAfter;
    /**
     * A PurchaseType code, for example 1 for FREE; PurchaseType.fromInt turns it back and maps
     * unknown codes to NONE.
     */
    private Integer purchaseType;
    private String billingTransactionIdentifier;
    /**
     * The local _id of the owning Subscription row, which the intervals query of
     * SubscriptionIntervalDao filters on.
     */
    private Long fk_subscription_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SubscriptionIntervalDao myDao;

    /**
     * Cached target of fk_subscription_id; subscription__resolvedKey records which key it was
     * loaded for.
     */
    private Subscription subscription;
    private Long subscription__resolvedKey;

    public SubscriptionInterval() {
    }

    public SubscriptionInterval(Long id) {
        this.id = id;
    }

    public SubscriptionInterval(Long id, java.util.Date notValidBefore, java.util.Date notValidAfter, Integer purchaseType, String billingTransactionIdentifier, Long fk_subscription_id) {
        this.id = id;
        this.notValidBefore = notValidBefore;
        this.notValidAfter = notValidAfter;
        this.purchaseType = purchaseType;
        this.billingTransactionIdentifier = billingTransactionIdentifier;
        this.fk_subscription_id = fk_subscription_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getSubscriptionIntervalDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getNotValidBefore() {
        return notValidBefore;
    }

    public void setNotValidBefore(java.util.Date notValidBefore) {
        this.notValidBefore = notValidBefore;
    }

    public java.util.Date getNotValidAfter() {
        return notValidAfter;
    }

    public void setNotValidAfter(java.util.Date notValidAfter) {
        this.notValidAfter = notValidAfter;
    }

    public Integer getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(Integer purchaseType) {
        this.purchaseType = purchaseType;
    }

    public String getBillingTransactionIdentifier() {
        return billingTransactionIdentifier;
    }

    public void setBillingTransactionIdentifier(String billingTransactionIdentifier) {
        this.billingTransactionIdentifier = billingTransactionIdentifier;
    }

    public Long getFk_subscription_id() {
        return fk_subscription_id;
    }

    public void setFk_subscription_id(Long fk_subscription_id) {
        this.fk_subscription_id = fk_subscription_id;
    }

    /** To-one relationship, resolved on first access. */
    public Subscription getSubscription() {
        Long __key = this.fk_subscription_id;
        // Reloads only when the foreign key differs from the key last resolved. With a null
        // foreign key the resolved key also stays null, so every call loads again.
        if (subscription__resolvedKey == null || !subscription__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionDao targetDao = daoSession.getSubscriptionDao();
            Subscription subscriptionNew = targetDao.load(__key);
            // Only the assignment is locked, so two threads may both load, and the result written
            // last is kept.
            synchronized (this) {
                subscription = subscriptionNew;
                subscription__resolvedKey = __key;
            }
        }
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        synchronized (this) {
            this.subscription = subscription;
            // A Subscription that was never inserted has a null id, which leaves the foreign key
            // null; matching the resolved key lets the next getSubscription return this object
            // without a load.
            fk_subscription_id = subscription == null ? null : subscription.getId();
            subscription__resolvedKey = fk_subscription_id;
        }
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    // KEEP METHODS - put your custom methods here

    public void setPurchaseTypeEnum(PurchaseType purchaseType) {
        // Stores the enum's int code, for example SANDBOX becomes 2.
        this.purchaseType = purchaseType.toInt();
    }
    // KEEP METHODS END
}
