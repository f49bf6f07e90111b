package eu.obrarix.data;

/**
 * One row of the article_view_times table; start and end are epoch milliseconds (stored
 * encrypted), sent is 1 once the interval has been reported to the analytics API.
 */
public class ArticleViewTime {
    private Long id;
    private Long articleViewId;
    /**
     * Boxed: null until set, so unboxing for arithmetic such as end minus start needs a null check
     * first.
     */
    private Long startDate;
    private Long endDate;
    /**
     * An integer rather than a boolean, matching the table column.
     */
    private Long sent;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getArticleViewId() {
        return articleViewId;
    }

    public void setArticleViewId(Long articleViewId) {
        this.articleViewId = articleViewId;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public Long getSent() {
        return sent;
    }

    public void setSent(Long sent) {
        this.sent = sent;
    }
}
