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

    /** Used for active entity operations. */
    private transient PriceDao myDao;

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
        // A null session detaches the entity, and update() then throws.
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

    public void setPublication(Publication publication) {
        // Only the id is copied. A publication not yet inserted has a null id, so the link is
        // cleared. The same holds for setSubscription.
        fk_publication_id = publication == null ? null : publication.getId();
    }

    public void setSubscription(Subscription subscription) {
        fk_subscription_id = subscription == null ? null : subscription.getId();
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // myDao is set only when PriceDao attaches the entity on load or insert. A Price built
        // with new must be inserted before update() works.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

}
