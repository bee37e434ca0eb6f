package com.torrotix.transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to provide the transaction demarcation utility.
 * 
 */
public class TransactionUtilFactory {

    /**
     * Logging instance.
     */
    private static final Logger log = LoggerFactory.getLogger(TransactionUtilFactory.class);

    /**
     * The transaction utility instance.
     */
    private static TransactionUtil transactionUtil = null;

    static {
        // This is always the Hibernate implementation and nothing reassigns it. getInstance
        // therefore returns this one instance, and its hooks apply to every thread.
        transactionUtil = new HibernateTransactionUtil();
    }

    /**
     * The transaction utility instance.
     * 
     * @return the shared TransactionUtil
     */
    public static TransactionUtil getInstance() {
        return transactionUtil;
    }

    public static void addPreCommitHook(Runnable r) {
        getInstance().addPreCommitHook(r);
    }

    public static void addPostCommitHook(Runnable r) {
        getInstance().addPostCommitHook(r);
    }

    /**
     * Hidden constructor for the factory.
     */
    private TransactionUtilFactory() {
    }

}
