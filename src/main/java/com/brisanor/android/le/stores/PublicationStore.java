/*
 * Lazily created singleton that answers queries over locally stored publications through greenDAO
 * query builders on the readable session of LibraryPersistentStore. It caches one record, the
 * newest non-deleted, non-sandbox content-server publication by release date; the cache is
 * computed at construction and recomputed whenever a successful sync that reported changes arrives
 * through EventBus, and isPublicationActualRelease compares against it. Every other method runs a
 * fresh query on each call: counts and lists by download state, lookups by product identifier, a
 * raw join against the price table to find rows needing a price refresh, and file cleanup for
 * logically deleted downloads.
 */
package com.brisanor.android.le.stores;

import com.brisanor.android.le.events.SyncEvent;
import com.brisanor.android.le.models.database.DaoSession;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDao;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.models.database.PublicationOrigin;
import com.brisanor.android.le.models.database.PurchaseType;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

public class PublicationStore {
    private static PublicationStore instance = null;
    /**
     * Cached result of recalculateActualReleasePublication; null when no publication matches its
     * filter.
     */
    private Publication actualReleasePublication;

    /**
     * The cache is filled before registering with EventBus, so it already reflects the database by
     * the time sync events can be delivered.
     */
    protected PublicationStore() {
        recalculateActualReleasePublication();
        EventBus.getDefault().register(this);
    }

    /**
     * Built on the first call; later calls return the same instance, so the EventBus registration
     * in the constructor happens once.
     */
    public static PublicationStore getInstance() {
        if (instance == null) {
            instance = new PublicationStore();
        }
        return instance;
    }

    /**
     * greenrobot EventBus calls methods named onEventMainThread on the main thread. A failed sync
     * or one with zero changes leaves the cached publication as it was.
     */
    public void onEventMainThread(SyncEvent event) {
        if (event.success && event.changesCount > 0) {
            recalculateActualReleasePublication();
        }
    }

    private void recalculateActualReleasePublication() {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        PublicationDao publicationDAO = session.getPublicationDao();
        QueryBuilder<Publication> queryBuilder = publicationDAO.queryBuilder();
        // Conditions passed to one where call are ANDed. No release-date cutoff is applied here,
        // unlike getAllPublicationsFromContentServer, so a future-dated record can become the
        // cached one.
        queryBuilder.where(
                PublicationDao.Properties.Origin.eq(PublicationOrigin.CONTENT_SERVER.toInt()),
                PublicationDao.Properties.DeletedLogical.eq(false),
                PublicationDao.Properties.IsSandbox.eq(false));
        // Descending order plus limit 1 yields the latest release: given an earlier-dated and a
        // later-dated matching record, only the later one is returned.
        queryBuilder.orderDesc(PublicationDao.Properties.ReleaseDate);
        queryBuilder.limit(1);
        List<Publication> publications = queryBuilder.list();
        if (publications != null & publications.size() > 0) {
            actualReleasePublication = publications.get(0);
        } else {
            actualReleasePublication = null;
        }
    }

    public boolean isPublicationActualRelease(Publication testPublication) {
        // Matches by record id rather than object identity, so a separately loaded instance of the
        // same row still counts; false when either side is null.
        return testPublication != null && actualReleasePublication != null && testPublication.getRecordId() == actualReleasePublication.getRecordId();
    }

    /**
     * Counts downloads in progress: the state must be set and be none of the five listed idle or
     * terminal values, so any other state value is counted. Full entities are loaded only to take
     * the list size.
     */
    public int getCurrentDownloadingCount() {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        PublicationDao publicationDAO = session.getPublicationDao();
        QueryBuilder<Publication> queryBuilder = publicationDAO.queryBuilder();
        queryBuilder.where(
                PublicationDao.Properties.DownloadState.isNotNull(),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.NONE.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.CANCELED.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.ERROR.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.DELETING.toInt()),
                PublicationDao.Properties.DownloadState.notEq(PublicationDownloadState.FINISHED.toInt())
        );
        List<Publication> publications = queryBuilder.list();
        return publications != null ? publications.size() : 0;
    }

    public List<Publication> getAllPublicationsFromContentServer() {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        PublicationDao publicationDAO = session.getPublicationDao();
        QueryBuilder<Publication> queryBuilder = publicationDAO.queryBuilder();
        queryBuilder.where(
                PublicationDao.Properties.Origin.eq(PublicationOrigin.CONTENT_SERVER.toInt()),
                PublicationDao.Properties.DeletedLogical.eq(false)
        );
        // Non-sandbox devices see only released, non-sandbox publications
        if (DeviceStore.getInstance().anyDevice() != null && !DeviceStore.getInstance().anyDevice().getIsSandbox()) {
            // A second where call adds conditions ANDed with the first ones. If no device is
            // found, this filter is skipped and sandbox and not-yet-released publications are
            // included too; le(new Date()) keeps releases dated at or before the current moment.
            queryBuilder.where(
                    PublicationDao.Properties.IsSandbox.eq(false),
                    PublicationDao.Properties.ReleaseDate.le(new Date())
            );
        }
        queryBuilder.orderDesc(PublicationDao.Properties.ReleaseDate);
        List<Publication> publications = queryBuilder.list();
        return publications;
    }

    /**
     * Returns array of all publications purchased externaly (subscription or non consumable) and not downloaded.
     */
    public List<Publication> getExternallyPurchasedNotDownloadedPublications() {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        PublicationDao dao = session.getPublicationDao();
        QueryBuilder<Publication> queryBuilder = dao.queryBuilder();
        WhereCondition externalPurchaseCondition = queryBuilder.or(
                PublicationDao.Properties.PurchaseType.eq(PurchaseType.EXTERNAL_NON_CONSUMABLE.toInt()),
                PublicationDao.Properties.PurchaseType.eq(PurchaseType.EXTERNAL_SUBSCRIPTION.toInt())
        );
        WhereCondition notDownloadedCondition = queryBuilder.or(
                PublicationDao.Properties.DownloadState.isNull(),
                PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.NONE.toInt())
        );
        // The two OR groups are ANDed: an EXTERNAL_SUBSCRIPTION row with a null download state
        // matches, while the same row in state FINISHED does not. Origin and logical deletion are
        // not filtered.
        queryBuilder.where(notDownloadedCondition, externalPurchaseCondition);
        return queryBuilder.list();
    }

    /**
     * Returns publications with download state FINISHED, newest release first.
     */
    public List<Publication> getDownloadedPublications() {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        PublicationDao publicationDAO = session.getPublicationDao();
        QueryBuilder<Publication> queryBuilder = publicationDAO.queryBuilder();
        List<Publication> publications = queryBuilder.
                where(PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()))
                .orderDesc(PublicationDao.Properties.ReleaseDate)
                .list();
        return publications;
    }

    /**
     * Takes the session from the caller so the lookup can run on the session the caller already
     * uses. Without ordering, which row comes back when several share the identifier is not fixed;
     * null when none match.
     */
    public Publication getPublicationWithProductIdentifier(String productIdentifier, DaoSession session) {
        PublicationDao publicationDao = session.getPublicationDao();
        QueryBuilder<Publication> queryBuilder = publicationDao.queryBuilder();
        List<Publication> publications = queryBuilder.where(PublicationDao.Properties.ProductIdentifier.eq(productIdentifier)).limit(1).list();
        return (publications.size() > 0 ? publications.get(0) : null);
    }

    public Publication getPublicationWithProductIdentifier(String productIdentifier) {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        return getPublicationWithProductIdentifier(productIdentifier, session);
    }

    public List<Publication> getAllPublicationsWithProductIdentifier(String productIdentifier) {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        return getAllPublicationsWithProductIdentifier(productIdentifier, session);
    }

    /**
     * Returns every match, an empty list when none.
     */
    public List<Publication> getAllPublicationsWithProductIdentifier(String productIdentifier, DaoSession session) {
        PublicationDao publicationDao = session.getPublicationDao();
        QueryBuilder<Publication> qb = publicationDao.queryBuilder();
        return qb.where(PublicationDao.Properties.ProductIdentifier.eq(productIdentifier)).list();
    }

    public List<Publication> getPublicationsForPriceUpdate() {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        PublicationDao dao = session.getPublicationDao();
        // Raw SQL appended after the publication table aliased T. The LEFT JOIN keeps publications
        // with no linked price row, so the result is paid publications that either have no price
        // linked (FK_PRICE_ID 0) or whose linked price is flagged dirty.
        Query<Publication> query = dao.queryRawCreate(
                "LEFT JOIN PRICE P ON T.FK_PRICE_ID = P._ID WHERE (T.IS_FREE = 0) AND ((T.FK_PRICE_ID = 0) OR (P.IS_DIRTY = 1))"
        );

        List<Publication> publications = query.list();
        return publications;
    }

    /**
     * Walks the finished, logically deleted publications in list order and asks each to delete its
     * stored files; an empty list does nothing.
     */
    public void deleteRemovedOrHiddenPublications() {
        List<Publication> publications = getRemovedOrHiddenPublications();
        for (Publication publication : publications) {
            publication.deleteStoredFiles(null);
        }
    }

    //// Private conveniency

    private List<Publication> getRemovedOrHiddenPublications() {
        DaoSession session = LibraryPersistentStore.getInstance().getReadableSession();
        PublicationDao publicationDAO = session.getPublicationDao();
        QueryBuilder<Publication> queryBuilder = publicationDAO.queryBuilder();
        // The isNotNull condition is already implied by the equality to FINISHED; together with
        // DeletedLogical true this selects downloads whose record was marked deleted.
        queryBuilder.where(
                PublicationDao.Properties.DownloadState.isNotNull(),
                PublicationDao.Properties.DownloadState.eq(PublicationDownloadState.FINISHED.toInt()),
                PublicationDao.Properties.DeletedLogical.eq(true)
        );
        List<Publication> publications = queryBuilder.list();
        return publications;
    }
}
