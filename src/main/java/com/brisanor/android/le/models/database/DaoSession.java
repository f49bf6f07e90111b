/*
 * Builds a DAO for each entity for one session: the constructor copies each registered DaoConfig,
 * gives the copy an identity scope of the requested type, creates the DAO on it and registers the
 * DAO under its entity class. Because the configs are clones, each session keeps its own entity
 * cache, and clear() empties only this session's caches. The getters return the DAOs made once in
 * the constructor.
 */
package com.brisanor.android.le.models.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configurations; they hold this session's identity scopes.
     */
    private final DaoConfig applicationConfigurationDaoConfig;
    private final DaoConfig titleDaoConfig;
    private final DaoConfig publicationDaoConfig;
    private final DaoConfig subscriptionDaoConfig;
    private final DaoConfig subscriptionIntervalDaoConfig;
    private final DaoConfig priceDaoConfig;
    private final DaoConfig deviceDaoConfig;
    private final DaoConfig publicationPreviewDaoConfig;

    private final ApplicationConfigurationDao applicationConfigurationDao;
    private final TitleDao titleDao;
    private final PublicationDao publicationDao;
    private final SubscriptionDao subscriptionDao;
    private final SubscriptionIntervalDao subscriptionIntervalDao;
    private final PriceDao priceDao;
    private final DeviceDao deviceDao;
    private final PublicationPreviewDao publicationPreviewDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map comes from DaoMaster; a class not registered there yields null and the
        // constructor fails with a NullPointerException. Cloning keeps the scope set up next out
        // of the master's shared configuration, which other sessions clone as well.
        applicationConfigurationDaoConfig = daoConfigMap.get(ApplicationConfigurationDao.class).clone();
        applicationConfigurationDaoConfig.initIdentityScope(type);

        titleDaoConfig = daoConfigMap.get(TitleDao.class).clone();
        titleDaoConfig.initIdentityScope(type);

        publicationDaoConfig = daoConfigMap.get(PublicationDao.class).clone();
        publicationDaoConfig.initIdentityScope(type);

        subscriptionDaoConfig = daoConfigMap.get(SubscriptionDao.class).clone();
        subscriptionDaoConfig.initIdentityScope(type);

        subscriptionIntervalDaoConfig = daoConfigMap.get(SubscriptionIntervalDao.class).clone();
        subscriptionIntervalDaoConfig.initIdentityScope(type);

        priceDaoConfig = daoConfigMap.get(PriceDao.class).clone();
        priceDaoConfig.initIdentityScope(type);

        deviceDaoConfig = daoConfigMap.get(DeviceDao.class).clone();
        deviceDaoConfig.initIdentityScope(type);

        publicationPreviewDaoConfig = daoConfigMap.get(PublicationPreviewDao.class).clone();
        publicationPreviewDaoConfig.initIdentityScope(type);

        // DAOs are made only after every config has its scope, since each takes its config at
        // construction. Passing this lets DAOs such as PriceDao attach loaded entities to the
        // session.
        applicationConfigurationDao = new ApplicationConfigurationDao(applicationConfigurationDaoConfig, this);
        titleDao = new TitleDao(titleDaoConfig, this);
        publicationDao = new PublicationDao(publicationDaoConfig, this);
        subscriptionDao = new SubscriptionDao(subscriptionDaoConfig, this);
        subscriptionIntervalDao = new SubscriptionIntervalDao(subscriptionIntervalDaoConfig, this);
        priceDao = new PriceDao(priceDaoConfig, this);
        deviceDao = new DeviceDao(deviceDaoConfig, this);
        publicationPreviewDao = new PublicationPreviewDao(publicationPreviewDaoConfig, this);

        // Maps entity classes to DAOs for AbstractDaoSession's generic operations, e.g. inserting
        // a Price reaches priceDao.
        registerDao(ApplicationConfiguration.class, applicationConfigurationDao);
        registerDao(Title.class, titleDao);
        registerDao(Publication.class, publicationDao);
        registerDao(Subscription.class, subscriptionDao);
        registerDao(SubscriptionInterval.class, subscriptionIntervalDao);
        registerDao(Price.class, priceDao);
        registerDao(Device.class, deviceDao);
        registerDao(PublicationPreview.class, publicationPreviewDao);
    }
    
    /**
     * Drops cached entities so later loads read fresh rows; objects already handed out and the
     * database itself are not changed.
     */
    public void clear() {
        applicationConfigurationDaoConfig.getIdentityScope().clear();
        titleDaoConfig.getIdentityScope().clear();
        publicationDaoConfig.getIdentityScope().clear();
        subscriptionDaoConfig.getIdentityScope().clear();
        subscriptionIntervalDaoConfig.getIdentityScope().clear();
        priceDaoConfig.getIdentityScope().clear();
        deviceDaoConfig.getIdentityScope().clear();
        publicationPreviewDaoConfig.getIdentityScope().clear();
    }

    public ApplicationConfigurationDao getApplicationConfigurationDao() {
        return applicationConfigurationDao;
    }

    public TitleDao getTitleDao() {
        return titleDao;
    }

    public PublicationDao getPublicationDao() {
        return publicationDao;
    }

    public SubscriptionDao getSubscriptionDao() {
        return subscriptionDao;
    }

    public SubscriptionIntervalDao getSubscriptionIntervalDao() {
        return subscriptionIntervalDao;
    }

    public PriceDao getPriceDao() {
        return priceDao;
    }

    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public PublicationPreviewDao getPublicationPreviewDao() {
        return publicationPreviewDao;
    }

}
