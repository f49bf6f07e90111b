/*
 * Holds one publication row, with the fields received from sync next to local download, purchase,
 * preview and reading state. PublicationDao builds it from a cursor and, through __setDaoSession,
 * hands it the session that getPrice, getTitle and update need; an instance nobody attached throws
 * DaoException from those. updateWithJSONObject copies a sync record in and marks the old price
 * dirty when the product changes, but it does not save this publication itself. Download state,
 * purchase type and previews availability are integer columns read and written through enum
 * wrappers. deleteStoredFiles removes the unpacked archive on a worker thread and finishes on the
 * main thread.
 */
package com.brisanor.android.le.models.database;

import android.os.Handler;
import android.os.Looper;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.models.PublicationDownloader;
import com.brisanor.android.le.stores.TitleStore;

import de.greenrobot.dao.DaoException;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table PUBLICATION. Received from sync in the collection "publications"; the
 * download, purchase and preview columns are kept locally.
 */
public class Publication extends BasicSyncEntity {

    /**
     * Local row key, null until the DAO inserts the row; recordId below is the sync identity, and
     * the storage paths use that instead.
     */
    private Long id;
    private long recordId;
    private java.util.Date modificationDate;
    private Boolean deletedLogical;
    private String name;
    private String productIdentifier;
    private java.util.Date releaseDate;
    private Boolean isFree;
    private Boolean isSandbox;
    /**
     * PublicationOrigin number; updateWithJSONObject sets CONTENT_SERVER on every sync.
     */
    private Integer origin;
    private Integer version;
    /**
     * Set back to null by deleteStoredFiles once the files are gone, while version keeps the
     * number received from sync.
     */
    private Integer downloadedVersion;
    /**
     * Raw PublicationDownloadState number; getDownloadStateEnum reads a null column as NONE.
     */
    private Integer downloadState;
    /**
     * Raw PurchaseType number, read through getPurchaseTypeEnum and isPurchased.
     */
    private Integer purchaseType;
    private Integer previewsAvailability;
    private Integer currentReadingPage;
    private Long sizeInBytes;
    private String coverImageURL;
    private String libraryZIPURL;
    /**
     * Primitive, so it can never be null; updateWithJSONObject reads 0 as no price linked yet.
     */
    private long fk_price_id;
    /**
     * Nullable Long, unlike the price key: a publication may have no title, and setTitle(null)
     * clears it.
     */
    private Long fk_title_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PublicationDao myDao;

    private Price price;
    /**
     * Key the cached price was loaded for; getPrice reloads whenever it differs from fk_price_id.
     */
    private Long price__resolvedKey;

    private Title title;
    /**
     * Same role for title; while both it and fk_title_id are null, getTitle goes to the DAO on
     * every call.
     */
    private Long title__resolvedKey;

    public Publication() {
    }

    public Publication(Long id) {
        this.id = id;
    }

    /**
     * Parameter order follows column positions 0 to 20, which PublicationDao.readEntity passes in
     * that order; reordering same-typed parameters would swap values with no compile error.
     */
    public Publication(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical, String name, String productIdentifier, java.util.Date releaseDate, Boolean isFree, Boolean isSandbox, Integer origin, Integer version, Integer downloadedVersion, Integer downloadState, Integer purchaseType, Integer previewsAvailability, Integer currentReadingPage, Long sizeInBytes, String coverImageURL, String libraryZIPURL, long fk_price_id, Long fk_title_id) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.name = name;
        this.productIdentifier = productIdentifier;
        this.releaseDate = releaseDate;
        this.isFree = isFree;
        this.isSandbox = isSandbox;
        this.origin = origin;
        this.version = version;
        this.downloadedVersion = downloadedVersion;
        this.downloadState = downloadState;
        this.purchaseType = purchaseType;
        this.previewsAvailability = previewsAvailability;
        this.currentReadingPage = currentReadingPage;
        this.sizeInBytes = sizeInBytes;
        this.coverImageURL = coverImageURL;
        this.libraryZIPURL = libraryZIPURL;
        this.fk_price_id = fk_price_id;
        this.fk_title_id = fk_title_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: myDao becomes null and update then throws.
        myDao = daoSession != null ? daoSession.getPublicationDao() : null;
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
        return recordId;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public java.util.Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(java.util.Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public Boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(Boolean isFree) {
        this.isFree = isFree;
    }

    public Boolean getIsSandbox() {
        return isSandbox;
    }

    public void setIsSandbox(Boolean isSandbox) {
        this.isSandbox = isSandbox;
    }

    public Integer getOrigin() {
        return origin;
    }

    public void setOrigin(Integer origin) {
        this.origin = origin;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getDownloadedVersion() {
        return downloadedVersion;
    }

    public void setDownloadedVersion(Integer downloadedVersion) {
        this.downloadedVersion = downloadedVersion;
    }

    public Integer getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(Integer downloadState) {
        this.downloadState = downloadState;
    }

    public Integer getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(Integer purchaseType) {
        this.purchaseType = purchaseType;
    }

    public Integer getPreviewsAvailability() {
        return previewsAvailability;
    }

    public void setPreviewsAvailability(Integer previewsAvailability) {
        this.previewsAvailability = previewsAvailability;
    }

    public Integer getCurrentReadingPage() {
        return currentReadingPage;
    }

    public void setCurrentReadingPage(Integer currentReadingPage) {
        this.currentReadingPage = currentReadingPage;
    }

    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(Long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public String getCoverImageURL() {
        return coverImageURL;
    }

    public void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
    }

    public String getLibraryZIPURL() {
        return libraryZIPURL;
    }

    public void setLibraryZIPURL(String libraryZIPURL) {
        this.libraryZIPURL = libraryZIPURL;
    }

    /** not-null value. */
    public long getFk_price_id() {
        return fk_price_id;
    }

    public void setFk_price_id(long fk_price_id) {
        this.fk_price_id = fk_price_id;
    }

    public Long getFk_title_id() {
        return fk_title_id;
    }

    public void setFk_title_id(Long fk_title_id) {
        this.fk_title_id = fk_title_id;
    }

    /** To-one relationship, resolved on first access. */
    public Price getPrice() {
        // The primitive key is boxed for the equals check, so a changed fk_price_id (from
        // setFk_price_id or an in-place readEntity) triggers a fresh load.
        long __key = this.fk_price_id;
        if (price__resolvedKey == null || !price__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock; only the price and its key are published under it,
            // so the two always change together.
            PriceDao targetDao = daoSession.getPriceDao();
            Price priceNew = targetDao.load(__key);
            synchronized (this) {
                price = priceNew;
                price__resolvedKey = __key;
            }
        }
        return price;
    }

    public void setPrice(Price price) {
        // fk_price_id maps to a NOT NULL column, so a null price is refused rather than turned
        // into a missing key.
        if (price == null) {
            throw new DaoException("To-one property 'fk_price_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.price = price;
            fk_price_id = price.getId();
            price__resolvedKey = fk_price_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Title getTitle() {
        Long __key = this.fk_title_id;
        // Trace: fk_title_id 7 with resolved key 7 returns the cached title; after
        // setFk_title_id(9) the keys differ and the title with key 9 is loaded.
        if (title__resolvedKey == null || !title__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TitleDao targetDao = daoSession.getTitleDao();
            Title titleNew = targetDao.load(__key);
            synchronized (this) {
                title = titleNew;
                title__resolvedKey = __key;
            }
        }
        return title;
    }

    public void setTitle(Title title) {
        synchronized (this) {
            this.title = title;
            // A null title clears the foreign key, and the resolved key follows it, so the next
            // getTitle goes to the DAO again.
            fk_title_id = title == null ? null : title.getId();
            title__resolvedKey = fk_title_id;
        }
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // A Publication made with a constructor throws here until a DAO has attached it through
        // attachEntity.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    // KEEP METHODS - put your custom methods here

    public static String getSyncCollectionIdentifier() {
        // Static, so the sync side can ask for the collection name before any Publication exists.
        return "publications";
    }

    /**
     * Keys besides those of BasicSyncEntity: titleId (record id of the title), name,
     * productIdentifier, releaseDate (unix seconds), isFree, isSandbox, version, coverImageURL,
     * libraryZIPURL. Records from sync come from the content server.
     */
    @Override
    public Boolean updateWithJSONObject(JSONObject object, DaoSession session) throws JSONException {
        // The base class fills the BasicSyncEntity keys first; its result comes back unchanged as
        // the not-deleted flag.
        Boolean notDeleted = super.updateWithJSONObject(object, session);
        String productIdentifier = object.getString("productIdentifier");
        // A price fetched for another product has to be fetched again
        if (fk_price_id != 0 && !productIdentifier.equals(this.productIdentifier)) {
            // getPrice needs an attached session. The price row is written right away, while this
            // publication's own changes stay in memory.
            Price price = getPrice();
            price.setIsDirty(true);
            price.update();
        }
        this.setProductIdentifier(productIdentifier);
        this.setName(object.getString("name"));
        // Sync sends seconds and Date wants milliseconds; the product is computed in long, e.g.
        // 1500000000 becomes 1500000000000.
        this.setReleaseDate(new Date(object.getLong("releaseDate") * 1000));
        this.setIsFree(object.getBoolean("isFree"));
        this.setIsSandbox(object.getBoolean("isSandbox"));
        this.setVersion(object.getInt("version"));
        this.setCoverImageURL(object.getString("coverImageURL"));
        this.setLibraryZIPURL(object.getString("libraryZIPURL"));
        this.setOrigin(PublicationOrigin.CONTENT_SERVER.toInt());
        // The title is found by its sync record id through TitleStore; whatever comes back, null
        // included, goes to setTitle, which also rewrites fk_title_id.
        this.setTitle(TitleStore.getInstance().getRecordWithId(object.getLong("titleId")));
        return notDeleted;
    }

    public PublicationDownloadState getDownloadStateEnum() {
        // A null column reads as NONE, and fromInt also gives NONE for any number no constant
        // carries.
        return downloadState == null ? PublicationDownloadState.NONE : PublicationDownloadState.fromInt(downloadState);
    }

    public void setDownloadStateEnum(PublicationDownloadState downloadState) {
        // A null argument throws NullPointerException on toInt; the change stays in memory until
        // update().
        this.downloadState = downloadState.toInt();
    }

    public PurchaseType getPurchaseTypeEnum() {
        // A null column reads as PurchaseType.NONE.
        return purchaseType == null ? PurchaseType.NONE : PurchaseType.fromInt(purchaseType);
    }

    public void setPurchaseTypeEnum(PurchaseType purchaseType) {
        this.purchaseType = purchaseType.toInt();
    }

    public PublicationPreviewsAvailability getPreviewsAvailabilityEnum() {
        // A null column reads as UNKNOWN, not as a known lack of previews.
        return previewsAvailability == null ? PublicationPreviewsAvailability.UNKNOWN : PublicationPreviewsAvailability.fromInt(previewsAvailability);
    }

    public void setPreviewsAvailabilityEnum(PublicationPreviewsAvailability previewsAvailability) {
        this.previewsAvailability = previewsAvailability.toInt();
    }

    /**
     * Bought as a single issue, in a store or externally; access through a subscription is looked
     * up in its intervals instead.
     */
    public boolean isPurchased() {
        // Only the three non-consumable kinds count; NONE and every other type give false.
        PurchaseType type = getPurchaseTypeEnum();
        return type == PurchaseType.MARKET_NON_CONSUMABLE || type == PurchaseType.SAMSUNG_NON_CONSUMABLE
                || type == PurchaseType.EXTERNAL_NON_CONSUMABLE;
    }

    /** Folder the downloaded archive is unpacked into, ending with '/'. */
    public String getStorageRootPath() {
        // Keyed by the sync recordId, not the local id: recordId 42 gives the publications folder
        // followed by /42/, and the trailing slash lets callers append file names directly.
        return ApplicationManager.getInstance().getPublicationsDirPath() + "/" + recordId + "/";
    }

    public File getStorageRootFolder() {
        return new File(getStorageRootPath());
    }

    /** Folder the previews archive is unpacked into, ending with '/'. */
    public String getPreviewRootPath() {
        // deleteStoredFiles removes only getStorageRootFolder, so this folder is left alone there.
        return ApplicationManager.getInstance().getPreviewsDirPath() + "/" + recordId + "/";
    }

    /**
     * Shows DELETING while the downloaded files are removed on a worker thread, then sets NONE on
     * the main thread and runs the completion (which may be null) there.
     */
    public void deleteStoredFiles(final Runnable completion) {
        // DELETING is saved before the thread starts, so other readers of the row see it while
        // files go; if the entity is detached, update() throws before anything is deleted.
        setDownloadStateEnum(PublicationDownloadState.DELETING);
        update();
        final File folder = getStorageRootFolder();
        // Bound to the main looper, so the finishing steps run there whichever thread called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread. Failed deletions are not reported, and the state still
                // becomes NONE afterwards.
                deleteRecursively(folder);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The entity is changed on the main thread only after the worker is done;
                        // clearing downloadedVersion records that no archive is on disk.
                        setDownloadStateEnum(PublicationDownloadState.NONE);
                        setDownloadedVersion(null);
                        update();
                        if (completion != null) {
                            completion.run();
                        }
                    }
                });
            }
        }).start();
    }

    private static void deleteRecursively(File file) {
        // listFiles is null for a plain file, a missing path or an I/O error, which ends the
        // recursion at that file.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children go first because File.delete fails on a folder that is not empty; its boolean
        // result is ignored.
        file.delete();
    }

    /**
     * Transient and not a column: it lives only as long as this object, and another Publication
     * instance for the same row gets a downloader of its own.
     */
    private transient PublicationDownloader downloader;

    /** The publication's one downloader, made on first use (its observers follow the download). */
    public PublicationDownloader getDownloader() {
        // Created lazily on first call; the null check is done without a lock.
        if (downloader == null) {
            downloader = new PublicationDownloader(this);
        }
        return downloader;
    }
    // KEEP METHODS END
}
