/*
 * Holds one row of the article_views table: ArticleViewsTable.parseCursor fills it from a cursor,
 * and its getters feed the expiry checks and the lookups of view time rows.
 */
package eu.obrarix.data;

public class ArticleView {
    private String articleId;
    private String serviceId;
    private String pageViewKey;
    /**
     * Epoch milliseconds set at insert by ArticleViewsTable.createRecord; it is boxed, so it stays
     * null when the column is null.
     */
    private Long created;
    private Long id;

    public String getPageViewKey() {
        return pageViewKey;
    }

    public void setPageViewKey(String pageViewKey) {
        this.pageViewKey = pageViewKey;
    }
    
    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
