package com.torrotix.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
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
 * Class which adapts a XADataSource to a DataSource.
 *
 */
public class XADataSourceAdapter implements DataSource {
    /*-------------------------------------------------------------------------
     * Fields
     *-------------------------------------------------------------------------*/

    private static final Logger log =
        LoggerFactory.getLogger(XADataSourceAdapter.class);

    /**
     * Each adapter has its own map, so adapters over different data sources never share a
     * connection. It holds one XAConnection per transaction, so repeated getConnection calls in a
     * transaction reuse one enlisted branch. Entries are removed by CleanupSynchronization after
     * completion.
     */
    private final Map<Transaction, XAConnection> xaConnMap = 
        new ConcurrentHashMap<Transaction, XAConnection>();

    private XADataSource xaDataSource;
    /**
     * This must be set before getConnection. If it is null, the call fails with a SQLException
     * that wraps a NullPointerException.
     */
    private TransactionManager transactionManager;

    /*-------------------------------------------------------------------------
     * Constructor
     *-------------------------------------------------------------------------*/
    
    /**
     * Constructor.
     */
    public XADataSourceAdapter() {
        // NOP
    }

    /**
     * Constructor.
     * @param xaDataSource The XADataSource.
     */
    public XADataSourceAdapter(XADataSource xaDataSource) {
        this.xaDataSource = xaDataSource;
    }

    /*-------------------------------------------------------------------------
     * Public methods
     *-------------------------------------------------------------------------*/

    /**
     * Gets the XADataSource.
     * @return The XADataSource.
     */
    public XADataSource getXaDataSource() {
        return xaDataSource;
    }

    /**
     * Sets the XADataSource.
     * @param xaDataSource The XADataSource.
     */
    public void setXaDataSource(XADataSource xaDataSource) {
        this.xaDataSource = xaDataSource;
    }

    /**
     * Gets the <code>TransactionManager</code>.
     * @return The transaction manager.
     */
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Sets the transaction manager.
     * @param txm the transaction manager.
     */
    public void setTransactionManager(TransactionManager txm) {
        this.transactionManager = txm;
    }

    /**
     * @return The connection.
     * @throws SQLException
     * @see javax.sql.DataSource#getConnection()
     */
    @Override
    public Connection getConnection() throws SQLException {
        
        return getConnection(null, null);
    }

    /**
     * @param username
     * @return The connection.
     * @throws SQLException
     * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {

        Connection conn = null;
        TransactionManager txm = getTransactionManager();
        try {
            // A transaction is begun when the thread has none, so every connection handed out is
            // enlisted. This adapter never ends that transaction.
            if (txm.getStatus() == Status.STATUS_NO_TRANSACTION) {                
                txm.begin();
            }
            Transaction tx = txm.getTransaction();

            XAConnection xaConn = xaConnMap.get(tx);
            if (xaConn == null) {
                // The credential overload is used only when at least one of username or password
                // is given.
                if ((username == null) && (password == null)) {
                    xaConn = xaDataSource.getXAConnection();
                } 
                else {
                    xaConn = xaDataSource.getXAConnection(username, password);
                }
                if (xaConn == null) {
                    throw new SQLException("Unable to get XAConnection from Datasource!");
                }
                // Enlistment comes before put, so a failed enlistment leaves no map entry for the
                // transaction, and its XAConnection is closed.
                try {
                    conn = enlist(tx, xaConn);
                }
                catch (SQLException e) {
                    xaConn.close();
                    throw e;
                }
                xaConnMap.put(tx, xaConn);                
            }
            else {
                // Later calls in the same transaction take a new logical connection from the
                // XAConnection already enlisted.
                conn = xaConn.getConnection();
            }
            
            return conn;
        }
        catch (Exception e) { 
            // SQLExceptions pass through unchanged. Any other exception, including transaction
            // manager failures, is wrapped with its cause kept.
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            SQLException ex = new SQLException(e.toString());
            ex.initCause(e);
            throw ex;
        }
    }


    /**
     * @return The PrintWriter.
     * @throws SQLException
     * @see javax.sql.DataSource#getLogWriter()
     */
    public PrintWriter getLogWriter() throws SQLException {
        return xaDataSource.getLogWriter();
    }

    /**
     * @return The timeout.
     * @throws SQLException
     * @see javax.sql.DataSource#getLoginTimeout()
     */
    public int getLoginTimeout() throws SQLException {
        return xaDataSource.getLoginTimeout();
    }

    /**
     * @param out
     * @throws SQLException
     * @see javax.sql.DataSource#setLogWriter(java.io.PrintWriter)
     */
    public void setLogWriter(PrintWriter out) throws SQLException {
        xaDataSource.setLogWriter(out);
    }

    /**
     * @param seconds
     * @throws SQLException
     * @see javax.sql.DataSource#setLoginTimeout(int)
     */
    public void setLoginTimeout(int seconds) throws SQLException {
        xaDataSource.setLoginTimeout(seconds);
    }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        return xaDataSource.getParentLogger();
    }

    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The adapter itself is checked before the XADataSource it wraps. If neither matches,
        // SQLException is thrown.
        if (iface.isAssignableFrom(getClass())) {
            return (T) this;
        }
        
        if (iface.isAssignableFrom(xaDataSource.getClass())) {
            return (T) xaDataSource;
        }
        
        throw new SQLException("Unable to find a wrapped object which implements that interface.");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        if (iface.isAssignableFrom(getClass())) {
            return true;
        }
        
        if (iface.isAssignableFrom(xaDataSource.getClass())) {
            return true;
        }
        
        return false;
    }

    /*-------------------------------------------------------------------------
     * Private methods
     *-------------------------------------------------------------------------*/

    /**
     * Enlists the connection with the transaction.
     * @param tx
     * @throws SQLException
     */
    private Connection enlist(Transaction tx, XAConnection xaConnection) throws SQLException {
        try {
            CleanupSynchronization sync = new CleanupSynchronization(tx);
            XAResource xaRes = xaConnection.getXAResource();
            // A false result from enlistResource is treated as failure, just like an exception.
            if (!tx.enlistResource(xaRes)) {
                throw new SQLException("XA enlistment failed");
            }
            // The synchronization is registered only after enlistment succeeds. Its
            // afterCompletion releases the map entry and closes the XAConnection.
            tx.registerSynchronization(sync);
            return new ConnectionWrapper(xaConnection);
        }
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
     * Cleans up the XA environment after completion.
     */
    private final class CleanupSynchronization implements Synchronization {
        final Transaction tx;

        CleanupSynchronization(Transaction tx) throws SQLException {
            this.tx = tx;
        }

        /**
         * This runs for commit and rollback alike, and status is not examined. Exceptions are
         * logged, not thrown, because the transaction has already completed.
         */
        public void afterCompletion(int status) {
            try { 
                // remove, not get, so a completed transaction leaves no entry in the adapter's map.
                XAConnection xaConn = xaConnMap.remove(tx);
                if (xaConn == null) {
                    if (log.isWarnEnabled()) {
                        log.warn("Unable to find XAConnection for Transaction.");
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Closing XAConnection");
                    }
                    xaConn.close();
                }
            }
            catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString(), e);
                }
            }
        }

        public void beforeCompletion() { 
            // NOP
        }
    }
}
