package com.brisanor.android.le.models.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table PRICE: the store price of a publication or subscription product. A dirty
 * price has to be fetched from the store again.
 */
public class Price {

    private Long id;
    private String value;
    private Boolean isDirty;
    private Long fk_publication_id;
    private Long fk_subscription_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PriceDao myDao;

    private Publication publication;
    private Long publication__resolvedKey;

    private Subscription subscription;
    private Long subscription__resolvedKey;

    public Price() {
    }

    public Price(Long id) {
        this.id = id;
    }

    public Price(Long id, String value, Boolean isDirty, Long fk_publication_id, Long fk_subscription_id) {
        this.id = id;
        this.value = value;
        this.isDirty = isDirty;
        this.fk_publication_id = fk_publication_id;
        this.fk_subscription_id = fk_subscription_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPriceDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getIsDirty() {
        return isDirty;
    }

    public void setIsDirty(Boolean isDirty) {
        this.isDirty = isDirty;
    }

    public Long getFk_publication_id() {
        return fk_publication_id;
    }

    public void setFk_publication_id(Long fk_publication_id) {
        this.fk_publication_id = fk_publication_id;
    }

    public Long getFk_subscription_id() {
        return fk_subscription_id;
    }

    public void setFk_subscription_id(Long fk_subscription_id) {
        this.fk_subscription_id = fk_subscription_id;
    }

    /** To-one relationship, resolved on first access. */
    public Publication getPublication() {
        Long __key = this.fk_publication_id;
        if (publication__resolvedKey == null || !publication__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PublicationDao targetDao = daoSession.getPublicationDao();
            Publication publicationNew = targetDao.load(__key);
            synchronized (this) {
                publication = publicationNew;
                publication__resolvedKey = __key;
            }
        }
        return publication;
    }

    public void setPublication(Publication publication) {
        synchronized (this) {
            this.publication = publication;
            fk_publication_id = publication == null ? null : publication.getId();
            publication__resolvedKey = fk_publication_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Subscription getSubscription() {
        Long __key = this.fk_subscription_id;
        if (subscription__resolvedKey == null || !subscription__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubscriptionDao targetDao = daoSession.getSubscriptionDao();
            Subscription subscriptionNew = targetDao.load(__key);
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
            fk_subscription_id = subscription == null ? null : subscription.getId();
            subscription__resolvedKey = fk_subscription_id;
        }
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

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

}
