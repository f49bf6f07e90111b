/*
 * Holds one app-wide configuration record, stores it in the APPLICATION_CONFIGURATION table
 * through ApplicationConfigurationDao, and fills it from a server JSON object. The record id,
 * modification date and logical delete flag override the no-op accessors of BasicSyncEntity, so
 * code working with the base type can read and write them on this entity. updateWithJSONObject
 * copies the remaining settings from JSON, and the DAO then saves every field by column position.
 * The Boolean and Long fields are boxed so that a value that was never set is written as a NULL
 * column.
 */
package com.brisanor.android.le.models.database;

import com.brisanor.android.le.stores.LibraryPersistentStore;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationConfiguration extends BasicSyncEntity{

    /**
     * Database primary key. It stays null until the DAO inserts the row, and then
     * updateKeyAfterInsert stores the generated row id here.
     */
    private Long id;
    /**
     * Server-side record identifier, separate from id. As a primitive it reads 0 when never set,
     * and it maps to a NOT NULL column.
     */
    private long recordId;
    private java.util.Date modificationDate;
    /**
     * Boxed so it can be null, and the DAO then writes NULL instead of 0 or 1.
     */
    private Boolean deletedLogical;
    private String appStoreApplicationURL;
    private Boolean coverflowEnabled;
    private String createAccountURL;
    private String flurryKey;
    private String httpReferer;
    private String infoXML;
    private Boolean isWhitelabeled;
    private String libraryBannerScript;
    private String loginServiceURL;
    private String magazinePopoutBannerScript;
    private String shareEmailBody;
    private Boolean subscriptionIntervalsEnabled;
    private String feedbackCustomEmail;
    private Boolean feedbackEnabled;
    private Long pianoServiceId;
    private String loginTitle;

    public ApplicationConfiguration() {
    }

    public ApplicationConfiguration(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the order in which the DAO's readEntity passes the columns, so
     * adding a column means changing both together.
     */
    public ApplicationConfiguration(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String appStoreApplicationURL, Boolean coverflowEnabled, String createAccountURL, String flurryKey, String httpReferer, String infoXML, Boolean isWhitelabeled, String libraryBannerScript, String loginServiceURL, String magazinePopoutBannerScript, String shareEmailBody, Boolean subscriptionIntervalsEnabled, String feedbackCustomEmail, Boolean feedbackEnabled, Long pianoServiceId, String loginTitle) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.appStoreApplicationURL = appStoreApplicationURL;
        this.coverflowEnabled = coverflowEnabled;
        this.createAccountURL = createAccountURL;
        this.flurryKey = flurryKey;
        this.httpReferer = httpReferer;
        this.infoXML = infoXML;
        this.isWhitelabeled = isWhitelabeled;
        this.libraryBannerScript = libraryBannerScript;
        this.loginServiceURL = loginServiceURL;
        this.magazinePopoutBannerScript = magazinePopoutBannerScript;
        this.shareEmailBody = shareEmailBody;
        this.subscriptionIntervalsEnabled = subscriptionIntervalsEnabled;
        this.feedbackCustomEmail = feedbackCustomEmail;
        this.feedbackEnabled = feedbackEnabled;
        this.pianoServiceId = pianoServiceId;
        this.loginTitle = loginTitle;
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
        // Overrides the base default of 0, so code holding this object as a BasicSyncEntity sees
        // the stored value.
        return recordId;
    }

    /**
     * Overriding the base no-op setters lets this entity store the record id, modification date
     * and deleted flag. With the base versions, these values would be discarded.
     */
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

    public String getAppStoreApplicationURL() {
        return appStoreApplicationURL;
    }

    public void setAppStoreApplicationURL(String appStoreApplicationURL) {
        this.appStoreApplicationURL = appStoreApplicationURL;
    }

    public Boolean getCoverflowEnabled() {
        return coverflowEnabled;
    }

    public void setCoverflowEnabled(Boolean coverflowEnabled) {
        this.coverflowEnabled = coverflowEnabled;
    }

    public String getCreateAccountURL() {
        return createAccountURL;
    }

    public void setCreateAccountURL(String createAccountURL) {
        this.createAccountURL = createAccountURL;
    }

    public String getFlurryKey() {
        return flurryKey;
    }

    public void setFlurryKey(String flurryKey) {
        this.flurryKey = flurryKey;
    }

    public String getHttpReferer() {
        return httpReferer;
    }

    public void setHttpReferer(String httpReferer) {
        this.httpReferer = httpReferer;
    }

    public String getInfoXML() {
        return infoXML;
    }

    public void setInfoXML(String infoXML) {
        this.infoXML = infoXML;
    }

    public Boolean getIsWhitelabeled() {
        return isWhitelabeled;
    }

    public void setIsWhitelabeled(Boolean isWhitelabeled) {
        this.isWhitelabeled = isWhitelabeled;
    }

    public String getLibraryBannerScript() {
        return libraryBannerScript;
    }

    public void setLibraryBannerScript(String libraryBannerScript) {
        this.libraryBannerScript = libraryBannerScript;
    }

    public String getLoginServiceURL() {
        return loginServiceURL;
    }

    public void setLoginServiceURL(String loginServiceURL) {
        this.loginServiceURL = loginServiceURL;
    }

    public String getMagazinePopoutBannerScript() {
        return magazinePopoutBannerScript;
    }

    public void setMagazinePopoutBannerScript(String magazinePopoutBannerScript) {
        this.magazinePopoutBannerScript = magazinePopoutBannerScript;
    }

    public String getShareEmailBody() {
        return shareEmailBody;
    }

    public void setShareEmailBody(String shareEmailBody) {
        this.shareEmailBody = shareEmailBody;
    }

    public Boolean getSubscriptionIntervalsEnabled() {
        return subscriptionIntervalsEnabled;
    }

    public void setSubscriptionIntervalsEnabled(Boolean subscriptionIntervalsEnabled) {
        this.subscriptionIntervalsEnabled = subscriptionIntervalsEnabled;
    }

    public String getFeedbackCustomEmail() {
        return feedbackCustomEmail;
    }

    public void setFeedbackCustomEmail(String feedbackCustomEmail) {
        this.feedbackCustomEmail = feedbackCustomEmail;
    }

    public Boolean getFeedbackEnabled() {
        return feedbackEnabled;
    }

    public void setFeedbackEnabled(Boolean feedbackEnabled) {
        this.feedbackEnabled = feedbackEnabled;
    }

    public Long getPianoServiceId() {
        return pianoServiceId;
    }

    public void setPianoServiceId(Long pianoServiceId) {
        this.pianoServiceId = pianoServiceId;
    }

    public String getLoginTitle() {
        return loginTitle;
    }

    public void setLoginTitle(String loginTitle) {
        this.loginTitle = loginTitle;
    }

    /**
     * Returns null, like the base class. Being static, it is chosen by the compile-time type at
     * the call site rather than by the object's runtime class.
     */
    public static String getSyncCollectionIdentifier() {
        return null;
    }

    /**
     * Returns "app", whereas the base returns null. Being static, it is bound at compile time, so
     * a call through BasicSyncEntity still gets the base null.
     */
    public static String getSyncElementIdentifier() {
        return "app";
    }

    /**
     * Does not call the base version, so the record id, modification date and deleted flag keep
     * their current values rather than being read from the JSON. Required keys are read with
     * getString or getBoolean, which throw JSONException when a key is missing. Setters that ran
     * before the failing key keep their new values, so a failure can leave the entity partly
     * updated. The session parameter is not used here.
     */
    @Override
    public Boolean updateWithJSONObject(JSONObject object, DaoSession session) throws JSONException {
        this.setFlurryKey(object.getString("flurryKey"));
        this.setHttpReferer(object.getString("httpReferer"));
        this.setShareEmailBody(object.getString("shareEmailBody"));
        this.setAppStoreApplicationURL(object.getString("appStoreApplicationURL"));
        this.setInfoXML(object.getString("infoXML"));
        this.setCoverflowEnabled(object.getBoolean("coverflowEnabled"));
        this.setLoginServiceURL(object.getString("loginServiceURL"));
        this.setCreateAccountURL(object.getString("createAccountURL"));
        this.setLibraryBannerScript(object.getString("libraryBannerScript"));
        this.setMagazinePopoutBannerScript(object.getString("magazinePopoutBannerScript"));
        this.setSubscriptionIntervalsEnabled(object.getBoolean("subscriptionIntervalsEnabled"));
        this.setFeedbackCustomEmail(object.getString("feedbackCustomEmail"));
        this.setFeedbackEnabled(object.getBoolean("feedbackEnabled"));
        // The JSON key is "whitelabeled", while the field and column are named isWhitelabeled.
        this.setIsWhitelabeled(object.getBoolean("whitelabeled"));

        // These two keys are optional. When a key is absent, the current value is kept rather than
        // cleared, so a value loaded earlier from the database survives a payload that lacks it.
        if (object.has("pianoServiceId"))
            this.setPianoServiceId(object.getLong("pianoServiceId"));

        if (object.has("loginTitle"))
            this.setLoginTitle(object.getString("loginTitle"));

        // Always returns true, unlike the base version, which returns false for a record whose
        // isDeleted is true.
        return true;
    }


    /**
     * Each call fetches the DAO from the readable session of the LibraryPersistentStore singleton.
     * Being static, it hides BasicSyncEntity.getDao, which returns null.
     */
    public static ApplicationConfigurationDao getDao() {
        return LibraryPersistentStore.getInstance().getReadableSession().getApplicationConfigurationDao();
    }
}
