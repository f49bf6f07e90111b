/*
 * Builds the BillingTransactionDao for one database and registers it with greenDAO's session so
 * entity operations on BillingTransaction reach it. The constructor clones the shared DAO config,
 * so the identity scope set up here belongs to this session alone. clear empties that scope's
 * cached entities.
 */
package com.brisanor.android.le.biling.models;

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

    private final DaoConfig billingTransactionDaoConfig;

    private final BillingTransactionDao billingTransactionDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        billingTransactionDaoConfig = daoConfigMap.get(BillingTransactionDao.class).clone();
        billingTransactionDaoConfig.initIdentityScope(type);

        billingTransactionDao = new BillingTransactionDao(billingTransactionDaoConfig, this);

        registerDao(BillingTransaction.class, billingTransactionDao);
    }
    
    public void clear() {
        billingTransactionDaoConfig.getIdentityScope().clear();
    }

    public BillingTransactionDao getBillingTransactionDao() {
        return billingTransactionDao;
    }

}
