package com.torrotix.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic XADataSource wrapper/adapter that map a XADataSource to a DataSource.<br/>
 * <i>It assumes a transaction is or may be in progress.</i>
 */
public class XADataSourceAdapter
    implements DataSource {

    private static final Logger log = LoggerFactory.getLogger(XADataSourceAdapter.class);
    /**
     * Shared by all adapter instances. It maps each transaction to its single XAConnection, so
     * repeated getConnection calls inside one transaction reuse it. CleanupSynchronization removes
     * and closes the entry when that transaction completes.
     */
    private static final Map<Transaction,XAConnection> xaConnMap = new ConcurrentHashMap<Transaction,XAConnection>();
    private XADataSource xaDataSource;
    /**
     * Must be set before getConnection is called, because it is used there without a null check.
     */
    private TransactionManager transactionManager;
    
    /**
     * Constructor.
     */
    public XADataSourceAdapter() {
        super();
    }

    /**
     * Constructor.
     * @param xaDataSource the XADataSource to adapt/wrap
     */
    public XADataSourceAdapter(XADataSource xaDataSource) {
        super();
        this.xaDataSource = xaDataSource;
    }
    
    /**
     * Gets the real wrapped XA Datasource.
     * @return the real wrapped XA Datasource
     */
    public XADataSource getXaDataSource() {
        return xaDataSource;
    }
    /**
     * Sets the real XA datasource.
     * @param xaDataSource the XADataSource to adapt/wrap
     */
    public void setXaDataSource(XADataSource xaDataSource) {
        this.xaDataSource = xaDataSource;
    }
    /**
     * Gets the TransactionManager.
     * @return the TransactionManager
     */
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }
    /**
     * Sets the TransactionManager.
     * @param txm the TransactionManager to set
     */
    public void setTransactionManager(TransactionManager txm) {
        this.transactionManager = txm;
    }

    
    /**
     * Gets a new Connection.
     * {@inheritDoc} 
     * @see javax.sql.DataSource#getConnection()
     * @throws SQLException
     */
    public Connection getConnection() 
        throws SQLException {
        return getConnection(null, null);
    }

    /**
     * Gets a new Connection.  If a transaction is in progress, a previously bound connection within 
     * that transaction may be reused if available.
     * {@inheritDoc} 
     * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
     * @throws SQLException
     */
    public Connection getConnection(String username, String password) 
        throws SQLException {
        Connection conn = null;
        // With no transaction on the thread, one is begun here, so every connection handed out is
        // enlisted. The caller then has to commit or roll back that transaction.
        TransactionManager txm = getTransactionManager();
        
        try {
            // begin a transaction if one is not in progress
            if (txm.getStatus() == Status.STATUS_NO_TRANSACTION) {
                txm.begin();
            }
            
            Transaction tx = txm.getTransaction();
            XAConnection xaConn = xaConnMap.get(tx);
            
            if (xaConn == null) {
                // Explicit credentials are passed only when at least one is non-null.
                // getConnection() therefore uses the data source defaults.
                if (username == null && password == null) {
                    xaConn = xaDataSource.getXAConnection();
                }
                else {
                    xaConn = xaDataSource.getXAConnection(username, password);
                }
                
                if (xaConn == null) {
                    throw new SQLException("Unable to get XAConnection from Datasource!");
                }
                
                // The map entry is written only after enlistment succeeds, so later calls never
                // reuse a connection that is not enlisted; one that fails it is closed.
                try {
                    conn = enlist(tx, xaConn);
                }
                catch (SQLException e) {
                    xaConn.close();
                    throw e;
                }
                
                // make available for reuse in the same transaction
                xaConnMap.put(tx, xaConn);
            }
            else {
                // This XAConnection is already enlisted and has its cleanup registered, so it is
                // not enlisted again.
                conn = xaConn.getConnection();
            }
        }
        catch (Exception e) {
            // Transaction manager exceptions such as SystemException or NotSupportedException are
            // rethrown as SQLException with the original as cause. Existing SQLExceptions pass
            // through unchanged.
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            SQLException ex = new SQLException(e.toString());
            ex.initCause(e);
            throw ex;
        }
        
        return conn;
    }
    
    /**
     * {@inheritDoc} 
     * @see javax.sql.DataSource#getLogWriter()
     */
    public PrintWriter getLogWriter() 
        throws SQLException {
        return xaDataSource.getLogWriter();
    }

    /**
     * {@inheritDoc} 
     * @see javax.sql.DataSource#getLoginTimeout()
     */
    public int getLoginTimeout() 
        throws SQLException {
        return xaDataSource.getLoginTimeout();
    }

    /**
     * {@inheritDoc} 
     * @see javax.sql.DataSource#setLogWriter(java.io.PrintWriter)
     */
    public void setLogWriter(PrintWriter out) 
        throws SQLException {
        xaDataSource.setLogWriter(out);
    }

    /**
     * {@inheritDoc} 
     * @see javax.sql.DataSource#setLoginTimeout(int)
     */
    public void setLoginTimeout(int seconds) 
        throws SQLException {
        xaDataSource.setLoginTimeout(seconds);
    }

    /**
     * Adds the connection to the transaction and register a close on transaction complete.
     * @param xaConnection
     * @param tx
     * @return Connection
     * @throws SQLException
     */
    private Connection enlist(final Transaction tx, final XAConnection xaConnection) 
        throws SQLException {
        try {
            final CleanupSynchronization sync = new CleanupSynchronization(tx);
            final XAResource xaRes = xaConnection.getXAResource();

            // Enlistment happens before the synchronization is registered. If the resource is
            // refused, no cleanup is registered and the map is never updated.
            if (!tx.enlistResource(xaRes)) {
                throw new SQLException("XA enlistment failed");
            }

            // ask to close connection after transaction complete
            tx.registerSynchronization(sync);

            return new ConnectionWrapper(xaConnection);
        } // catch if we failed SQL catch "others"
        catch (SQLException e) {
            throw e;
        }
        catch (Exception e) {
            SQLException se = new SQLException();
            se.initCause(e);
            throw se;
        }
    }

    /**
     * {@inheritDoc} 
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    public boolean isWrapperFor(Class<?> iface) 
        throws SQLException {
        // Both the adapter and the wrapped data source count as wrapped objects. unwrap checks in
        // the same order, so the adapter wins when both match.
        if (iface.isAssignableFrom(getClass())) return true;
        if (iface.isAssignableFrom(xaDataSource.getClass())) return true;
        return false;
    }

    /**
     * {@inheritDoc} 
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) 
        throws SQLException {
        if (iface.isAssignableFrom(getClass())) return (T) this;
        if (iface.isAssignableFrom(xaDataSource.getClass())) return (T) xaDataSource;
        throw new SQLException("Unable to find a wrapped object which implements that interface.");
    }

    /**
     * {@inheritDoc}
     * @see javax.sql.DataSource#getParentLogger()
     */
    public java.util.logging.Logger getParentLogger() 
        throws SQLFeatureNotSupportedException {
        return xaDataSource.getParentLogger();
    }

    /**
     * Runs after every outcome, commit or rollback alike, since the status is ignored. Errors are
     * logged and never thrown, because the transaction result is already fixed when
     * afterCompletion runs.
     */
    private static final class CleanupSynchronization implements Synchronization {
        final Transaction tx;

        /**
         * Constructor.
         * @param tx
         * @throws SQLException
         */
        CleanupSynchronization(Transaction tx) throws SQLException {
            this.tx = tx;
        }
        
        /**
         * Remove/close the XAConnection from the lookup map when the transaction is complete.
         *
         */
        public void afterCompletion(final int status) {
            try {
                final XAConnection xaConn = xaConnMap.remove(this.tx);
                if (xaConn == null) {
                    if (log.isWarnEnabled()) {
                        log.warn("Unable to find XAConnection for Transaction.");
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Closing XAConnection");
                    }
                    xaConn.close();
                }
            }  catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString(), e);
                }
            }
        }

        /**
         * {@inheritDoc}
         * @see javax.transaction.Synchronization#beforeCompletion()
         */
         public void beforeCompletion() {
         }

     }
        
}
