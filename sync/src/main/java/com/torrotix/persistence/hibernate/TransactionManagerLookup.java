package com.torrotix.persistence.hibernate;

import java.util.Properties;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.hibernate.HibernateException;

/**
 * Hibernate lookup that hands out the Arjuna JTA transaction manager.
 */
public class TransactionManagerLookup 
implements org.hibernate.transaction.TransactionManagerLookup {
    
    /**
     * Obtain the JTA TransactionManager
     */
    public TransactionManager getTransactionManager(Properties properties) 
    throws HibernateException { 
        // The properties argument is not used. The manager comes from Arjuna's static accessor.
        return com.arjuna.ats.jta.TransactionManager.transactionManager();
    } 

    /**
     * The JNDI name of the javax.transaction.UserTransaction
     */
    public String getUserTransactionName() { 
        return "java:comp/env/UserTransaction";
    } 
    
    /**
     * Get a unique key for a transaction
     */
    public Object getTransactionIdentifier(Transaction transaction) { 
        // The Transaction object itself is the key, so key equality follows its equals and
        // hashCode.
        return transaction; 
    }
}
