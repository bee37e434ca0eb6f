/*
 * Gathers a session's dirty and deleted persistents into one numbered commit and saves it through
 * the hibernate session, which must already be inside an active hibernate transaction. The
 * constructor records the repository's current commit as the base the changes were made against.
 * commit() runs write interceptors, turns each persistent into a UTF-8 string through its
 * registered helper, flushes hibernate and takes the "CommitLock" lock. It then numbers a new
 * Commit one past the current commit, has a PersistentWriter produce the objects to store, and
 * saves them in a fixed order. Whether it succeeds or fails, commit() clears the comment and calls
 * the session's unbindTransaction.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadata;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A transaction representing hibernate work that will be committed as a single item.
 */
public class Transaction {
    /**
     * Debug messages are built inside isDebugEnabled checks, so the string concatenation only
     * happens when debug logging is on.
     */
    private static final Logger log = Logger.getLogger(Transaction.class);
    
    private final Session session;
    /**
     * The repository's commit number when this transaction was created; writer.write and
     * writer.delete both receive it as the base commit.
     */
    private final long startCommit;

    
    /**
     * Never null, because the constructor sets "" and setCurrentComment ignores null.
     */
    private String comment;
    
    /**
     * Package-private; it throws before reading startCommit if the hibernate transaction manager
     * reports no active transaction.
     */
    Transaction(Session session) {
        this.session = session;
        this.comment = "";
        if (!session.getRepository().getTxManager().isActive()) {
            throw new RuntimeException("Cannot create a versioned configuration transaction when "
                    + "there is no hibernate transaction active.");
        }
        Repository repository = session.getRepository();
        startCommit = repository.getCurrentCommit();
    }
    
    /**
     * Returns null when both sets are empty, because commit is only assigned inside the if block.
     * RuntimeExceptions are rethrown unchanged and checked exceptions are wrapped with the message
     * "Failed to commit transaction".
     */
    public Commit commit(String username) {
        Repository repository = session.getRepository();
        PersistentWriter writer = new PersistentWriter(repository);
        Commit commit = null;
        Set<Persistent> dirtyPersistents = session.getDirtyPersistents();
        Set<Persistent> deletedPersistents = session.getDirtyAndDeletedPersistents();
        
        //If persistents have actually been loaded and there's something to do....
        try {
            if (!dirtyPersistents.isEmpty() || !deletedPersistents.isEmpty()) {
                
                Map<Persistent, String> dirtyPersistentToData = 
                    new HashMap<Persistent, String>();
                Map<Persistent, String> deletedPersistentToData = 
                    new HashMap<Persistent, String>();
                
                for (Persistent persistent : dirtyPersistents) {
                    if (log.isDebugEnabled()) {
                        log.debug("Running interceptors for " + persistent);
                    }
                    // Interceptors run on every dirty persistent before any of them is turned into
                    // a string, so changes they make appear in the data strings.
                    writer.runWriteInterceptors(persistent);
                }
                
                for (Persistent p : dirtyPersistents) {
                    // getDataString throws a RuntimeException when no helper matches or when
                    // writing fails, and that aborts the whole commit.
                    String data = getDataString(repository, p);
                    dirtyPersistentToData.put(p, data);
                }
                
                for (Persistent p : deletedPersistents) {
                    String data = getDataString(repository, p);
                    deletedPersistentToData.put(p, data);
                }
                
                // Pending hibernate changes are flushed before the commit lock is acquired.
                repository.getSession().getRepository().getTxManager()
                    .getSession().flush();
                
                long nextCommit;
                
                //wait for our lock
                long timeToAcquire = repository.acquireLock("CommitLock");
                if (log.isDebugEnabled()) {
                    log.debug("Time to acquireLock: " + timeToAcquire);
                }
                
                // The number is read only after the lock is held, so with a current commit of 41
                // this commit becomes 42.
                nextCommit = repository.getCurrentCommit() + 1;
                
                commit = new Commit(nextCommit, username, getCurrentComment());
                
                Map<Class, List<Object>> written = writer.write(
                    commit, dirtyPersistentToData, startCommit);
                // After writing, each dirty persistent is marked clean and its path is recorded on
                // the commit as modified.
                for (Persistent persistent : dirtyPersistents) {
                    PersistenceData persistenceData = persistent.getPersistenceData();
                    persistenceData.setDirty(false);
                    
                    commit.addPathModified(persistenceData.getPath());
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Wrote persistent " + persistent + " to " + persistenceData.getPath());
                    }
                }
                
                Map<Class, List<Object>> deleted = writer.delete(commit, deletedPersistentToData, startCommit);
                //join the two maps together for easiest processing
                Map<Class, List<Object>> toSaveMap = new HashMap<Class, List<Object>>();
                // Lists from the written map go in as they are. For a class found in both maps,
                // the deleted entries are appended to that same list in place.
                for (Class key : written.keySet()) {
                    toSaveMap.put(key, written.get(key));
                }
                
                for (Class key : deleted.keySet()) {
                    List<Object> cur = toSaveMap.get(key);
                    if (cur == null) {
                        toSaveMap.put(key, deleted.get(key));
                    }
                    else {
                        cur.addAll(deleted.get(key));
                    }
                }
                
                for (Persistent persistent : deletedPersistents) {
                    commit.addPathDeleted(persistent.getPersistenceData().getPath());
                }
                
                //Commit should be first
                repository.getTxManager().getSession().save(commit);
                //Persistent Records should be second
                for (Object obj : toSaveMap.get(PersistentRecord.class)) {
                    repository.getTxManager().getSession().save(obj);
                }
                //Metadata and LatestVersionEntry records third
                for (Object obj : toSaveMap.get(RecordMetadata.class)) {
                    repository.getTxManager().getSession().save(obj);
                }
                for (Object obj : toSaveMap.get(LatestVersionEntry.class)) {
                    repository.getTxManager().getSession().save(obj);
                }
                //And everything else last
                toSaveMap.remove(PersistentRecord.class);
                toSaveMap.remove(RecordMetadata.class);
                toSaveMap.remove(LatestVersionEntry.class);
                
                for (List<Object> objs : toSaveMap.values()) {
                    for (Object obj : objs) {
                        repository.getTxManager().getSession().save(obj);
                    }
                }
            }
        }
        catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            throw new RuntimeException("Failed to commit transaction: " + e.getMessage(), e);
        }
        finally {
            //cleanup the transaction
            setCurrentComment("");
            // Runs in finally, so the comment is reset and the transaction unbound even when
            // writing throws.
            session.unbindTransaction();
        }
        
        return commit;
    }
    
    /**
     * Finds the helper for the persistent's runtime class, writes the object into an in-memory
     * stream and decodes the bytes as UTF-8. Any write or decode failure is wrapped in a
     * RuntimeException.
     */
    private String getDataString(Repository repository, Persistent p) {
        VCHelperRegistry registry = repository.getHelperRegistry();
        VCHelper helper = registry.getHelper(p.getClass());
        if (helper == null) {
            throw new RuntimeException("No helper registered for class "
                + p.getClass());
        }
        
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            helper.write(p, output);
            output.close();
            return output.toString("UTF-8");
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to write persistent to a string", e);
        }
    }
    
    /**
     * The session is closed even if commit throws; that exception still propagates after the
     * close.
     */
    public Commit commitAndEnd(String username) {
        Commit result;
        try {
            result = commit(username);
        }
        finally {
            session.close();
        }
        return result;
    }
    
    /**
     * Reports the hibernate transaction manager's state, not anything kept by this object.
     */
    public boolean isActive() {
        return session.getRepository().getTxManager().isActive();
    }

    public String getCurrentComment() {
        return comment;
    }

    /**
     * A null argument leaves the previous comment unchanged.
     */
    public void setCurrentComment(String comment) {
        if (comment != null) {
            this.comment = comment;
        }
    }

}
