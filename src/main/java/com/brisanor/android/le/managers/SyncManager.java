/*
 * Keeps the local library database in step with the server. A content-available push or a direct
 * performSync call asks the server for changes newer than the latest stored modification date. The
 * JSON response is then applied entity type by entity type, in the fixed order of
 * syncingEntityNames, through each type's class, DAO and JSON key found by reflection. A SyncEvent
 * is posted when processing ends, plus one event for each downloaded publication the server has
 * moved ahead. ApplicationManager's force-full-resync flag is consumed when the date is computed
 * and set again if the request fails.
 */
package com.brisanor.android.le.managers;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.le.events.ContentAvailableGCMEvent;
import com.brisanor.android.le.events.DownloadedPublicationUpdatedEvent;
import com.brisanor.android.le.events.SyncEvent;
import com.brisanor.android.le.models.database.BasicSyncEntity;
import com.brisanor.android.le.models.database.Publication;
import com.brisanor.android.le.models.database.PublicationDownloadState;
import com.brisanor.android.le.network.SyncNetworkRequest;
import com.brisanor.android.le.stores.LibraryPersistentStore;
import com.brisanor.android.network.requests.NetworkRequest;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.WhereCondition;
import de.greenrobot.event.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncManager {

    private static final Logger logger = LoggerFactory.getLogger(SyncManager.class);

    /**
     * Created lazily by getInstance and shared by every caller, so the event bus registration in
     * the constructor happens once.
     */
    private static SyncManager instance = null;

    /**
     * Fully qualified entity class names, resolved with Class.forName. Their order is the order in
     * which changes are applied and modification dates are scanned.
     */
    private List<String> syncingEntityNames;

    protected SyncManager() {
        syncingEntityNames = new ArrayList<String>(5);

        syncingEntityNames.add("com.brisanor.android.le.models.database.Title");
        syncingEntityNames.add("com.brisanor.android.le.models.database.Subscription");
        syncingEntityNames.add("com.brisanor.android.le.models.database.Publication");
        syncingEntityNames.add("com.brisanor.android.le.models.database.ApplicationConfiguration");
        syncingEntityNames.add("com.brisanor.android.le.models.database.Device");

        // From here on this object receives bus events, so a content-available push starts a sync
        // without further wiring.
        EventBus.getDefault().register(this);
    }

    public static SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * EventBus delivers to a method with this name on the main thread, so each push leads to one
     * performSync call.
     */
    public void onEventMainThread(ContentAvailableGCMEvent event) {
        performSync();
    }

    /**
     * The request is sent with the date worked out before it starts. Both callbacks read that same
     * date, so success and failure see the value the server was asked for.
     */
    public void performSync() {
        final Date latestModificationDate = getLatestModificationDateForSyncingEntities();
        final SyncNetworkRequest syncRequest = new SyncNetworkRequest(latestModificationDate);
        syncRequest.runWithCompletionHandler(new NetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object o) {
                logger.info("Sync request finished successfully.");

                // Only the epoch value from getLatestModificationDateForSyncingEntities counts as
                // initial. A forced full resync sends Date(1), so it is not initial, and existing
                // records are still looked up by id and updated instead of duplicated.
                Boolean isInitialSync = latestModificationDate.compareTo(new Date(0)) == 0;

                if (isInitialSync) {
                    logger.info("This is the first, initial sync.");
                } else {
                    logger.info("Syncing data since " + latestModificationDate.toGMTString());
                }

                processRemoteChanges(syncRequest.getJSONResponse(), isInitialSync, new SyncProcessCompletionHandler() {
                    @Override
                    public void onComplete(int changesCount, List<Publication> updatedPublications) {
                        logger.info("Remote changes completed succesfully, {} changes found, {} updated publications.", changesCount, updatedPublications.size());
                        syncFinished(true, changesCount, updatedPublications);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                logger.error("Sync network request failed with error.", error);
                // A forced full resync that did not reach the server stays pending for the next sync
                if (latestModificationDate.getTime() == 1) {
                    ApplicationManager.getInstance().setForceFullResync(true);
                }
                // A null list and zero changes mean syncFinished posts only the failure event.
                syncFinished(false, 0, null);
            }
        });
    }

    /**
     * The SyncEvent is posted first, then a DownloadedPublicationUpdatedEvent for each qualifying
     * publication. The list holds only publications that already existed locally.
     */
    private void syncFinished(boolean successful, int changesCount, List<Publication> updatedPublications) {
        EventBus.getDefault().post(new SyncEvent(successful, changesCount));

        if (updatedPublications != null && updatedPublications.size() > 0) {
            for (Publication publication:updatedPublications) {
                // For example, a FINISHED publication with downloaded version 3 and version 4
                // fires an event. At version 4 and 4 it does not, and neither does one still
                // downloading.
                if (publication.getDownloadStateEnum() == PublicationDownloadState.FINISHED && publication.getDownloadedVersion() < publication.getVersion()) {
                    EventBus.getDefault().post(new DownloadedPublicationUpdatedEvent(publication));
                }
            }
        }
    }

    /**
     * Runs synchronously and calls completion once at the end. A JSONException stops only the
     * entity type being parsed, and the records gathered for it before the error are still
     * written.
     */
    private void processRemoteChanges(JSONObject changes, Boolean isInitialSync, SyncProcessCompletionHandler completion) {
        int changesCount = 0;
        List<Publication> updatedPublications = new ArrayList<Publication>();

        logger.info("Going to process remote changes with JSON response:");
        logger.info(changes.toString());

        for (String entityName : syncingEntityNames) {
            logger.info("Syncing entity: " + entityName);
            // Retrieve class and dao form the entity name
            Class<BasicSyncEntity> entityClass = getClassForEntityName(entityName);
            // All DAOs come from the writable session, the same session passed to
            // updateWithJSONObject.
            AbstractDao<BasicSyncEntity, Long> entityDao = getDaoForEntityClass(entityClass);
            String collectionIdentifier = getSyncCollectionIdentifierForEntityClass(entityClass);
            ArrayList<BasicSyncEntity> insertedEntities = new ArrayList<BasicSyncEntity>();
            ArrayList<BasicSyncEntity> updatedEntities = new ArrayList<BasicSyncEntity>();
            // Only existing Publication records go into updatedPublications, which syncFinished
            // later checks for newer versions.
            boolean isPublication = entityClass.equals(Publication.class);

            try {
                // A null collection identifier, as when the class declares no
                // getSyncCollectionIdentifier, sends the type down the single-object branch.
                if (collectionIdentifier != null) {
                        // Sync collection
                    JSONArray entityChanges = changes.getJSONArray(collectionIdentifier);
                    if (entityChanges == null) continue;
                    for (int i = 0; i < entityChanges.length(); i++) {
                            JSONObject entityChange = entityChanges.getJSONObject(i);

                            BasicSyncEntity record = null;
                            // On an initial sync every change becomes a new record without a
                            // lookup. So a first sync yields no updated publications.
                            if (!isInitialSync) {
                                record = recordWithIdForEntity(entityChange.getLong("id"), entityDao);
                            }

                            // The server's id is matched against the RECORD_ID column. With no
                            // match a new instance is queued for insertion.
                            if (record == null) {
                                record = newInstanceForEntity(entityClass);
                                insertedEntities.add(record);
                            } else if (isPublication) {
                                updatedPublications.add((Publication) record);
                            }

                            Boolean updatedSuccessfully = record.updateWithJSONObject(entityChange, LibraryPersistentStore.getInstance().getWritableSession());
                            if (!updatedSuccessfully) {
                                logger.error("Failed to update {} with change {}", entityClass, entityChange);
                            }
                            // New records go into both lists, so they are inserted and then
                            // updated in the same pass as existing ones.
                            updatedEntities.add(record);

                            changesCount++;
                        }
                    if (entityChanges.length() > 0) {
                        logger.info("Sync processed {} instances of {}", entityChanges.length(), entityName);
                    }
                    } else {
                        // Sync object
                    String elementIdentifier = getSyncElementIdentifierForEntityClass(entityClass);
                    // A missing element key is caught and leaves entityChange null, which skips
                    // this type without counting a change.
                    JSONObject entityChange = null;
                    try {
                        entityChange = changes.getJSONObject(elementIdentifier);
                    } catch (Exception e) {} // not found

                    if (entityChange == null) continue;

                    // Single-object types are kept as one local row. Whichever row the query
                    // returns first is overwritten, or a new one is created if the table is empty.
                    BasicSyncEntity record = anyRecordForEntity(entityDao);
                    if (record == null) {
                        record = newInstanceForEntity(entityClass);
                        insertedEntities.add(record);
                    }

                    Boolean updatedSuccessfully = record.updateWithJSONObject(entityChange, LibraryPersistentStore.getInstance().getWritableSession());
                    if (!updatedSuccessfully) {
                        logger.error("Failed to update {} with change {}", entityClass, entityChange);
                    }
                    updatedEntities.add(record);

                    changesCount++;
                    logger.info("Sync processed single instance of {}", entityClass);
                    }
                } catch (JSONException e) {
                    // The error is logged and the loop moves on to the next entity type after the
                    // DAO writes below.
                    logger.error("Error parsing JSON object: ", e);
            }

            // Inserts run before updates, so records created in this pass are stored before
            // updateInTx touches them.
            if (insertedEntities.size() > 0) {
                entityDao.insertInTx(insertedEntities);
            }
            if (updatedEntities.size() > 0) {
                entityDao.updateInTx(updatedEntities);
            }
        }

        // changesCount counts every processed change, including those whose update reported
        // failure.
        completion.onComplete(changesCount, updatedPublications);
    }

    /**
     * Starts at the epoch, so an empty database yields Date(0) and triggers an initial sync. With
     * entity maxima of 5 and 9 milliseconds, 9 is returned.
     */
    public Date getLatestModificationDateForSyncingEntities() {
        Date date = new Date(0);

        for (String entityName : syncingEntityNames) {
            Class<BasicSyncEntity> entityClass = getClassForEntityName(entityName);
            Date lastEntityModificationDate = getLatestModificationDateForEntity(entityClass);
            if (lastEntityModificationDate != null && lastEntityModificationDate.after(date)) {
                date = lastEntityModificationDate;
            }
        }

        // The flag is cleared as it is read, so only the next request is forced. Date(1) asks for
        // everything while leaving isInitialSync false.
        if (ApplicationManager.getInstance().getForceFullResync()) {
            ApplicationManager.getInstance().setForceFullResync(false);
            date = new Date(1);
        }

        return date;
    }

    private Date getLatestModificationDateForEntity(Class<BasicSyncEntity> entityClass) {
        AbstractDao<BasicSyncEntity, Long> dao = getDaoForEntityClass(entityClass);
        // greenDAO raw queries alias the table as T. Descending order with LIMIT 1 gives the
        // newest row, or null for an empty table.
        List<BasicSyncEntity> records = dao.queryRawCreate(" ORDER BY T.'MODIFICATION_DATE' DESC LIMIT 1").list();

        return records != null && records.size() > 0 ? records.get(0).getModificationDate() : null;
    }

    /**
     * Returns null for an unknown name after printing the stack trace. The raw Class is returned
     * through an unchecked assignment.
     */
    private Class<BasicSyncEntity> getClassForEntityName(String className) {
        Class c;

        try {
            c = Class.forName(className);
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            c = null;
        }

        return c;
    }

    @SuppressWarnings("unchecked")
    private AbstractDao<BasicSyncEntity, Long> getDaoForEntityClass(Class<BasicSyncEntity> aClass) {
        return (AbstractDao<BasicSyncEntity, Long>) LibraryPersistentStore.getInstance().getWritableSession().getDao(aClass);
    }

    private BasicSyncEntity recordWithIdForEntity(Long recordId, AbstractDao<BasicSyncEntity, Long> entityDao) {
        // The numeric id is placed straight into the SQL condition. The result is the first
        // matching row or null.
        WhereCondition.StringCondition condition = new WhereCondition.StringCondition("RECORD_ID = " + recordId.toString());
        List<BasicSyncEntity> records = entityDao.queryBuilder().where(condition).limit(1).build().list();
        return records != null && records.size() > 0 ? records.get(0) : null;
    }

    private BasicSyncEntity anyRecordForEntity(AbstractDao<BasicSyncEntity, Long> entityDao) {
        List<BasicSyncEntity> records = entityDao.queryBuilder().limit(1).build().list();
        return records != null && records.size() > 0 ? records.get(0) : null;
    }

    /**
     * getDeclaredMethod finds only methods declared on the entity class itself. Any failure,
     * including a missing method, returns null.
     */
    private String getSyncCollectionIdentifierForEntityClass(Class<BasicSyncEntity> entityClass) {
        String retVal = null;

        try {
            Method getSyncCollectionIdentifierMethod = entityClass.getDeclaredMethod("getSyncCollectionIdentifier");
            // The class object is passed as the receiver, which reflection ignores for a static
            // method.
            retVal = (String) getSyncCollectionIdentifierMethod.invoke(entityClass);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    private String getSyncElementIdentifierForEntityClass(Class<BasicSyncEntity> entityClass) {
        String retVal = null;

        try {
            Method getSyncElementIdentifierMethod = entityClass.getDeclaredMethod("getSyncElementIdentifier");
            retVal = (String) getSyncElementIdentifierMethod.invoke(entityClass);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Needs an accessible no-argument constructor. Otherwise the stack trace is printed and null
     * is returned.
     */
    private BasicSyncEntity newInstanceForEntity(Class<BasicSyncEntity> entityClass) {
        BasicSyncEntity retVal = null;

        try {
            retVal = entityClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Lets processRemoteChanges hand its totals back to performSync, which forwards them to
     * syncFinished.
     */
    private interface SyncProcessCompletionHandler {
        public void onComplete(int changesCount, List<Publication> updatedPublications);
    }
}
