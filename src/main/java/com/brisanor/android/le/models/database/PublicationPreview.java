package com.brisanor.android.le.models.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table PUBLICATION_PREVIEW: one preview page of a publication.
 */
public class PublicationPreview {

    private Long id;
    private Integer order;
    private byte[] image;
    private String title;
    private String description;
    private Long fk_publication_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PublicationPreviewDao myDao;

    private Publication publication;
    private Long publication__resolvedKey;

    public PublicationPreview() {
    }

    public PublicationPreview(Long id) {
        this.id = id;
    }

    public PublicationPreview(Long id, Integer order, byte[] image, String title, String description, Long fk_publication_id) {
        this.id = id;
        this.order = order;
        this.image = image;
        this.title = title;
        this.description = description;
        this.fk_publication_id = fk_publication_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPublicationPreviewDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getFk_publication_id() {
        return fk_publication_id;
    }

    public void setFk_publication_id(Long fk_publication_id) {
        this.fk_publication_id = fk_publication_id;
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

    // KEEP METHODS - put your custom methods here

    /** Releases the image data. */
    public void clear() {
        image = null;
    }
    // KEEP METHODS END
}
