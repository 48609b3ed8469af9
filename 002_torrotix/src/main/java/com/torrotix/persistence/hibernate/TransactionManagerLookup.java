/*
 * Supplies Hibernate's JTA integration with a TransactionManager by calling
 * com.arjuna.ats.jta.TransactionManager.transactionManager() anew on every request.
 */
package com.torrotix.persistence.hibernate;

import javax.transaction.TransactionManager;

import org.hibernate.engine.transaction.jta.platform.internal.TransactionManagerAccess;

public class TransactionManagerLookup implements TransactionManagerAccess {

    /**
     * {@inheritDoc}
     */
    @Override
    public TransactionManager getTransactionManager() {
        return com.arjuna.ats.jta.TransactionManager.transactionManager();
    }
}
