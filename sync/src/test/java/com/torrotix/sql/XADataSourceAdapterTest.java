/*
 * Tests XADataSourceAdapter against mocked JDBC XA objects and a LoggingTransactionManager that
 * forwards to a mocked TransactionManager. While a transaction is active, each adapter should open
 * one XAConnection from its data source and serve later connections from it. Separate adapters
 * keep separate connections, which are told apart by their mocked catalog names.
 */
package com.torrotix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.sql.Connection;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.junit.jupiter.api.Test;

class XADataSourceAdapterTest {

    private final TransactionManager delegate = mock(TransactionManager.class);
    private final LoggingTransactionManager txm = new LoggingTransactionManager();

    private XADataSource dataSource(String catalog) throws Exception {
        XADataSource ds = mock(XADataSource.class);
        XAConnection xaConn = mock(XAConnection.class);
        Connection conn = mock(Connection.class);
        when(ds.getXAConnection()).thenReturn(xaConn);
        when(xaConn.getConnection()).thenReturn(conn);
        // The catalog name reveals which data source a returned connection came from.
        when(conn.getCatalog()).thenReturn(catalog);
        return ds;
    }

    private XADataSourceAdapter adapter(XADataSource ds) {
        XADataSourceAdapter adapter = new XADataSourceAdapter(ds);
        adapter.setTransactionManager(txm);
        return adapter;
    }

    private void inTransaction() throws Exception {
        Transaction tx = mock(Transaction.class);
        // The active status and a transaction that accepts every enlisted resource are wired into
        // the delegate before the logging manager starts using it.
        when(tx.enlistResource(any())).thenReturn(true);
        when(delegate.getStatus()).thenReturn(Status.STATUS_ACTIVE);
        when(delegate.getTransaction()).thenReturn(tx);
        txm.setDelegate(delegate);
    }

    @Test
    void connectionsInOneTransactionShareTheirDataSourcesXAConnection() throws Exception {
        inTransaction();
        XADataSource a = dataSource("a");
        XADataSource b = dataSource("b");
        XADataSourceAdapter adapterA = adapter(a);
        XADataSourceAdapter adapterB = adapter(b);

        assertEquals("a", adapterA.getConnection().getCatalog());
        assertEquals("b", adapterB.getConnection().getCatalog());
        assertEquals("a", adapterA.getConnection().getCatalog());
        // There are three getConnection calls but only one getXAConnection on a, so the second
        // call on adapterA reused the first XAConnection.
        verify(a, times(1)).getXAConnection();
        verify(b, times(1)).getXAConnection();
    }

    @Test
    void noTransactionIsNoWrapper() throws Exception {
        // An unstubbed Mockito mock returns null from getTransaction, so the logging manager has
        // no transaction to wrap.
        txm.setDelegate(delegate);
        assertNull(txm.getTransaction());
    }
}
