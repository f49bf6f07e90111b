/*
 * Holds one row of a publication's previews: its order, the image as raw bytes, a title, a
 * description and the local id of the owning publication. The link is a plain key, with no session
 * and no lazy loading, and clear() drops only the image bytes.
 */
package com.brisanor.android.le.models.database;

/**
 * Entity mapped to table PUBLICATION_PREVIEW: one preview page of a publication.
 */
public class PublicationPreview {

    private Long id;
    private Integer order;
    /**
     * The array is stored as given, not copied, so the caller and this entity share it.
     */
    private byte[] image;
    private String title;
    private String description;
    private Long fk_publication_id;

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

    /**
     * Stores only the publication's local id; a publication not yet inserted has a null id, which
     * leaves the link null.
     */
    public void setPublication(Publication publication) {
        fk_publication_id = publication == null ? null : publication.getId();
    }

    // KEEP METHODS - put your custom methods here

    /** Releases the image data. */
    public void clear() {
        // Other fields stay as they are, and nothing is saved here.
        image = null;
    }
    // KEEP METHODS END
}
