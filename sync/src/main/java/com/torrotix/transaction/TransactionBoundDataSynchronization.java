/*
 * Keeps a map of named values for each transaction object and discards it when that transaction
 * completes. Constructing a synchronization stores a fresh empty map for its transaction, and
 * afterCompletion removes it. The static bind, unbind and get first make sure an entry exists,
 * registering a new synchronization through the factory's TransactionUtil when none does.
 */
package com.torrotix.transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Synchronization;

public class TransactionBoundDataSynchronization implements Synchronization {
    /**
     * Keyed by transaction object, so lookups rely on its equals and hashCode; the concurrent map
     * lets threads with different transactions work at once.
     */
    private static final Map<Object, Map<String, Object>> transactionMap = new ConcurrentHashMap<Object, Map<String, Object>>();

    private static Map<String, Object> initializeTransactionMapEntry(Object tx) {
        Map<String, Object> txMap = transactionMap.get(tx);
        if (txMap == null) {
            try {
                TransactionUtil txUtil = TransactionUtilFactory.getInstance();
                txUtil.registerSynchronization(new TransactionBoundDataSynchronization(tx));
                
                // Copy the data bound to all transactions into the new entry.
                if (txUtil instanceof JTATransactionUtil) {
                    Map<String, Object> txDataMap = ((JTATransactionUtil) txUtil).getTxDataMap();
                    Set<Map.Entry<String, Object>> entrySet = txDataMap.entrySet();
                    for (Map.Entry<String, Object> entry : entrySet) {
                        // Re-enters this class, which now finds the entry the constructor stored
                        // and adds to it.
                        txUtil.bind(entry.getKey(), entry.getValue());
                    }
                }
                
                // Read again because the constructor above stored the new entry.
                txMap = transactionMap.get(tx);
            }
            catch (Exception e) {
                // Drop the entry the constructor stored, so a later call registers again.
                transactionMap.remove(tx);
                RuntimeException ex = new RuntimeException();
                ex.initCause(e);
                throw ex;
            }
        }
        return txMap;
    }

    public static void bind(Object tx, String key, Object value) {
        Map<String, Object> txMap = initializeTransactionMapEntry(tx);
        txMap.put(key, value);
    }

    public static Object unbind(Object tx, String key) {
        Map<String, Object> txMap = initializeTransactionMapEntry(tx);
        return txMap.remove(key);
    }

    public static Object get(Object tx, String key) {
        Map<String, Object> txMap = initializeTransactionMapEntry(tx);
        return txMap.get(key);
    }

    private Object tx;

    public TransactionBoundDataSynchronization(Object tx) {
        if (tx == null) {
            throw new NullPointerException("The parameter tx must be non-null.");
        }

        this.tx = tx;
        // Replaces any map already kept for tx, so earlier values for it are dropped.
        transactionMap.put(tx, new HashMap<String, Object>());
    }

    public void afterCompletion(int status) {
        transactionMap.remove(tx);
    }

    public void beforeCompletion() {
    }

}
