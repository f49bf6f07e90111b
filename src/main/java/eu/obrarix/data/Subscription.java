/*
 * Holds a user subscription: a boxed Long id, and a start date, end date and type kept as raw
 * Strings, each read and written only through plain accessors.
 */
package eu.obrarix.data;

/**
 * Model class for user subscription json data
 */
public class Subscription {

    /**
     * Each constant spells the snake_case name of the field it matches; this class never reads
     * them.
     */
    public static final String ID = "id";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String SUBSCRIPTION_TYPE = "subscription_type";

    private Long id;
    private String startDate;
    private String endDate;
    private String subscriptionType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }
}
