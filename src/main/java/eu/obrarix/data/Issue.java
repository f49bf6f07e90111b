/*
 * Carries the fields of a magazine issue on top of the id and name inherited from ItemBase; every
 * field of its own is a String, set and read only through plain accessors, with no validation.
 */
package eu.obrarix.data;

/**
 * Model class for magazine issue json data
 */
public class Issue extends ItemBase {

    /**
     * Each constant spells the snake_case name of the field it matches; nothing in this class
     * reads them.
     */
    public static final String CODE = "code";
    public static final String MAGAZINE = "magazine";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String COVER_IMAGE = "cover_image";

    private String code;
    private String magazine;
    /**
     * Dates are kept as the raw text given to the setter, so no format is checked here.
     */
    private String startDate;
    private String endDate;
    private String coverImage;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMagazine() {
        return magazine;
    }

    public void setMagazine(String magazine) {
        this.magazine = magazine;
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

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }
}
